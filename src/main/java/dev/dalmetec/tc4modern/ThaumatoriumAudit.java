/*
 * Drives a scripted end-to-end check of the thaumatorium in a single-player world, but only while
 * the system property is set. Each stage fires at a fixed client tick count. World changes and
 * server-side checks are queued onto the integrated server with srv.execute, while the menu checks
 * at tick 90 run directly on the client thread. Stages depend on one another through the shared
 * ticks counter and the prepared and finished flags: setup at 40, menu open at 70, recipe click at
 * 90, then heat, redstone, crafting, upgrade, save and teardown checks. The game stops at 410 only
 * if the last stage finished, and any failed check or passing 600 ticks throws.
 */
package dev.dalmetec.tc4modern;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;

import net.minecraft.world.item.context.UseOnContext;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class ThaumatoriumAudit {
  /**
   * Lower machine block: crucible directly below, top half above, output chest to the south,
   * redstone and matrix placed west and east.
   */
  static final BlockPos BASE = new BlockPos(-190, 121, -190);
  /**
   * Counts client ticks only after the property check and once a player exists, so every stage is
   * timed from joining the world.
   */
  static int ticks;
  /**
   * Written inside server-thread tasks and read on the client thread; volatile makes those writes
   * visible across the two threads.
   */
  static volatile boolean prepared;
  static volatile boolean finished;

  /**
   * Prints a PASS line for each passing check; a failing one throws IllegalStateException with a
   * FAIL prefix instead of printing.
   */
  static void check(boolean ok, String what) {
    if (!ok) throw new IllegalStateException("TC4_THAUMATORIUM FAIL " + what);
    System.out.println("TC4_THAUMATORIUM PASS " + what);
  }

  /**
   * Cast of whatever block entity is at BASE; a null lookup passes through as null.
   */
  static ThaumatoriumEntity tile(ServerLevel level) {
    return (ThaumatoriumEntity) level.getBlockEntity(BASE);
  }

  /**
   * Sums Nitor counts over every chest slot, so one crafted item anywhere gives 1; other items
   * count 0.
   */
  static int output(ServerLevel level) {
    var chest = (ChestBlockEntity) level.getBlockEntity(BASE.south());
    return IntStream.range(0, chest.getContainerSize())
        .map(i -> chest.getItem(i).is(TC4Modern.NITOR.get()) ? chest.getItem(i).getCount() : 0)
        .sum();
  }

  @SubscribeEvent
  static void tick(ClientTickEvent.Post event) {
    // Boolean.getBoolean is false when the property is absent, so the handler does nothing in
    // normal play.
    if (!Boolean.getBoolean("tc4modern.thaumatoriumAuditOnly")) return;
    var mc = Minecraft.getInstance();
    if (mc.player == null) return;
    // Null on a pure multiplayer client; the stages assume an integrated server.
    var srv = mc.getSingleplayerServer();
    var id = mc.player.getUUID();
    ticks++;

    if (ticks == 40) srv.execute(() -> {
      var player = srv.getPlayerList().getPlayer(id);
      var level = player.serverLevel();
      level.setDayTime(6000);
      for (var item : level.getEntitiesOfClass(ItemEntity.class, new AABB(BASE).inflate(10))) item.discard();
      // Resets a 9x9x8 box around BASE (648 blocks): stone floor at y-3, air everywhere above it.
      for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) for (int y = -3; y <= 4; y++)
          level.setBlock(BASE.offset(x, y, z), (y == -3 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
      player.setGameMode(GameType.SURVIVAL);
      // Putting the wand in slot 0 and selecting that slot makes getMainHandItem return the wand
      // for every later call.
      player.getInventory().setItem(0, FociClientAudit.wand(ItemStack.EMPTY));
      player.getInventory().selected = 0;
      level.setBlock(BASE.below(), TC4Modern.CRUCIBLE.get().defaultBlockState(), 3);
      level.setBlock(BASE, AlchemyMachines.CONSTRUCT.get().defaultBlockState(), 3);
      level.setBlock(BASE.above(), AlchemyMachines.CONSTRUCT.get().defaultBlockState(), 3);
      // Simulates a click on the south face of BASE with the wand.
      var context = new UseOnContext(level, player, InteractionHand.MAIN_HAND, player.getMainHandItem(),
          new BlockHitResult(Vec3.atCenterOf(BASE), Direction.SOUTH, BASE, false));
      // Tag type 8 is string; dropping THAUMATORIUM from known research makes the first create
      // call fail.
      player.getPersistentData().getCompound("tc4modern_knowledge").getList("Research", 8)
          .removeIf(tag -> tag.getAsString().equals("THAUMATORIUM"));
      check(!Thaumatorium.create(context, player.getMainHandItem()), "construction gated by research");
      DevCommands.grant(player.getPersistentData(), "THAUMATORIUM", new HashSet<>());
      DevCommands.grant(player.getPersistentData(), "NITOR", new HashSet<>());
      // Vis snapshot per primal aspect, compared after construction to prove Ignis, Ordo and Aqua
      // were spent.
      var before = new HashMap<Aspect, Integer>();
      for (var aspect : Aspect.getPrimalAspects())
        before.put(aspect, WandData.get(player.getMainHandItem(), aspect));
      check(Thaumatorium.create(context, player.getMainHandItem()), "wand forms lower/top from two constructs above crucible");
      check(level.getBlockState(BASE).is(Thaumatorium.BODY.get())
              && level.getBlockState(BASE.above()).getValue(Thaumatorium.TOP),
          "two native multiblock halves");
      check(WandData.get(player.getMainHandItem(), Aspect.FIRE) < before.get(Aspect.FIRE)
              && WandData.get(player.getMainHandItem(), Aspect.ORDER) < before.get(Aspect.ORDER)
              && WandData.get(player.getMainHandItem(), Aspect.WATER) < before.get(Aspect.WATER),
          "construction consumes original Ignis/Ordo/Aqua vis");

      level.setBlock(BASE.south(), Blocks.CHEST.defaultBlockState(), 3);
      var required = CrucibleRecipes.byKey().get("Nitor").aspects;
      int sourceIndex = 0;
      for (var aspect : required.getAspects()) {
        // One source buffer per required aspect, on the north, west and east sides of the top
        // half; the three-entry array means the recipe may need at most three aspects.
        var at = BASE.above().relative(new Direction[] { Direction.NORTH, Direction.WEST, Direction.EAST }[sourceIndex++]);
        level.setBlock(at, EssentiaTubes.BUFFER.get().defaultBlockState(), 3);
        var buffer = (EssentiaBufferEntity) level.getBlockEntity(at);
        buffer.state.aspects.add(aspect, required.getAmount(aspect));
        buffer.sync();
        check(buffer.state.aspects.visSize() <= 8, "source buffer respects capacity8");
      }
      // Two glowstone dust as catalyst: the craft consumes one, and teardown must drop the other.
      tile(level).setItem(0, new ItemStack(Items.GLOWSTONE_DUST, 2));
      check(tile(level).addEssentia(Aspect.FIRE, 1, Direction.WEST) == 0,
          "safe refusal before recipe selected");
      check(tile(level).toggle("Nitor", player), "select known recipe");
      check(tile(level).state.maxRecipes == 1 && !tile(level).toggle("Alumentum", player),
          "base recipe capacity1 and catalyst/research validation");
      // Toggles Nitor off again, so the selection checked at tick 120 can only come from the
      // client's button packet.
      tile(level).toggle("Nitor", player);
      player.setGameMode(GameType.CREATIVE);
      player.getAbilities().flying = true;
      player.onUpdateAbilities();
      // Places the flying creative player 3 blocks south, yaw 180, facing the machine for the menu
      // screenshot.
      player.connection.teleport(BASE.getX() + .5, BASE.getY(), BASE.getZ() + 3.5, 180, 0);
      prepared = true;
    });

    // Opening happens server-side; the client receives the real menu.
    if (ticks == 70) srv.execute(() ->
        Thaumatorium.open(srv.getPlayerList().getPlayer(id), tile(srv.overworld())));
    if (ticks == 90) {
      check(prepared && mc.player.containerMenu instanceof ThaumatoriumMenu, "real menu opens");
      var menu = (ThaumatoriumMenu) mc.player.containerMenu;
      var list = menu.recipes();
      check(list.contains("Nitor"), "client recipe list contains studied Nitor");
      ((ThaumatoriumClient.Screen) mc.screen).index = list.indexOf("Nitor");
      // The button id is the recipe index, the same id Screen.mouseClicked sends.
      mc.gameMode.handleInventoryButtonClick(menu.containerId, list.indexOf("Nitor"));
    }
    if (ticks == 120) srv.execute(() -> {
      var level = srv.overworld();
      check(tile(level).state.selected.equals(List.of("Nitor")), "actual client selection packet updates authoritative tile");
      check(output(level) == 0 && tile(level).state.essentia.visSize() == 0, "unheated machine does not draw or craft");
      // Nitor block two below BASE, under the crucible, is the heat source.
      level.setBlock(BASE.below(2), TC4Modern.NITOR_BLOCK.get().defaultBlockState(), 3);
      // Redstone block adjacent on the west, checked 30 ticks later to keep the heated machine
      // idle.
      level.setBlock(BASE.west(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
    });
    if (ticks == 150) srv.execute(() -> {
      var level = srv.overworld();
      check(output(level) == 0, "redstone stops heated machine");
      level.removeBlock(BASE.west(), false);
    });
    if (ticks == 280) srv.execute(() -> {
      var level = srv.overworld();
      // Checked 130 ticks after the redstone is removed, enough for suction from the buffers and
      // one craft.
      check(output(level) == 1 && tile(level).getItem(0).getCount() == 1,
          "real buffer->top suction crafts Nitor into chest, consumes one catalyst");
      check(tile(level).state.essentia.visSize() == 0, "craft resets essentia reservoir");
      // Matrix east of BASE, facing west toward the machine.
      level.setBlock(BASE.east(), Thaumatorium.BRAIN.get().defaultBlockState().setValue(Thaumatorium.FACING, Direction.WEST), 3);
    });
    if (ticks == 330) srv.execute(() -> {
      var level = srv.overworld();
      var entity = tile(level);
      check(entity.state.maxRecipes == 3, "one correctly oriented mnemonic matrix adds two slots");
      // Save and load into a fresh entity that is not placed in the world, then compare fields.
      var saved = entity.saveWithoutMetadata(level.registryAccess());
      var reload = new ThaumatoriumEntity(BASE, entity.getBlockState());
      reload.setLevel(level);
      reload.loadWithComponents(saved, level.registryAccess());
      check(reload.getItem(0).getCount() == 1 && reload.state.selected.equals(entity.state.selected)
              && reload.state.maxRecipes == 3 && reload.state.players.equals(entity.state.players),
          "inventory/selected recipes/player/upgrade save roundtrip");
      // Turning the matrix to face east, away from the machine, should drop the bonus slots
      // checked at 360.
      level.setBlock(BASE.east(), Thaumatorium.BRAIN.get().defaultBlockState().setValue(Thaumatorium.FACING, Direction.EAST), 3);
    });
    if (ticks == 340) LiquidDeathAudit.shot(mc, "thaumatorium-menu.png");
    if (ticks == 350) mc.player.closeContainer();
    if (ticks == 360) srv.execute(() -> {
      var level = srv.overworld();
      check(tile(level).state.maxRecipes == 1, "reversing matrix removes bonus slots");
      var player = srv.getPlayerList().getPlayer(id);
      player.connection.teleport(BASE.getX() + 3, BASE.getY() + .5, BASE.getZ() + 4, 145, 10);
    });
    if (ticks == 380) LiquidDeathAudit.shot(mc, "thaumatorium-model.png");
    if (ticks == 390) srv.execute(() -> {
      var level = srv.overworld();
      // Drops enabled so the catalyst item entity can be found afterwards.
      level.destroyBlock(BASE.above(), true);
      check(level.getBlockState(BASE).is(AlchemyMachines.CONSTRUCT.get()), "breaking top restores remaining construct");
      check(level.getEntitiesOfClass(ItemEntity.class, new AABB(BASE).inflate(3))
              .stream().anyMatch(item -> item.getItem().is(Items.GLOWSTONE_DUST)),
          "multiblock teardown drops input inventory");
      finished = true;
      System.out.println("TC4_THAUMATORIUM ALL PASS");
    });
    // Stops only if the final stage set finished; otherwise the timeout below fires.
    if (ticks == 410 && finished) mc.stop();
    if (ticks > 600) throw new IllegalStateException("Thaumatorium audit timeout");
  }
}
