/*
 * Stages a golem bell scene on the integrated server and checks that the client draws the bell's
 * overlay for it. The static `tick` handler runs only when the `tc4modern.golemBellShowOnly`
 * system property is true, and it counts client ticks while a player exists. At tick 40 it queues
 * `setup` on the server thread to build the arena, golem, markers and item drops. From tick 60 to
 * 660 it teleports the player around the chest, and it takes screenshots at four fixed ticks. It
 * snapshots the `GolemBellClient` counters at tick 100, requires them to have grown by tick 660,
 * and then stops the game.
 */
package dev.dalmetec.tc4modern;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Builds a golem bell scene and orbits the camera around it, taking screenshots. */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class GolemBellShowcase {
  /**
   * Centre of the scene: the chest sits here, the floor is one block below, and the camera orbit
   * is centred on this block's middle.
   */
  static final BlockPos BASE = new BlockPos(420, 121, -90);
  static int ticks;
  /**
   * Written by `setup` on the server thread and read by the tick-100 check on the client thread,
   * hence volatile.
   */
  static volatile boolean ready;
  /**
   * Counter values taken at tick 100, so the final check only counts rendering done during the
   * orbit.
   */
  static long homes, marks, links;

  /**
   * A failed check throws out of the tick handler, so no later step of that tick runs; a passing
   * check prints one line.
   */
  static void check(boolean good, String text) {
    if (!good) throw new IllegalStateException("TC4_BELL_SHOW FAIL " + text);
    System.out.println("TC4_BELL_SHOW PASS " + text);
  }

  static void setup(ServerPlayer p) {
    var l = p.serverLevel();
    p.removeAllEffects();
    p.setHealth(p.getMaxHealth());
    p.setGameMode(GameType.CREATIVE);
    p.getAbilities().flying = true;
    p.onUpdateAbilities();
    p.getInventory().clearContent();
    l.setDayTime(13000L);
    l.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, l.getServer());
    // Removes every non-player entity within 24 blocks, which includes the golem and item drops
    // left over from an earlier run.
    l.getEntitiesOfClass(Entity.class, new AABB(BASE).inflate(24.0)).stream()
        .filter(e -> !(e instanceof Player)).forEach(Entity::discard);
    // Covers a 21x21 area: layer -1 becomes a checkerboard (andesite where x+z is even, stone
    // bricks otherwise) and layers 0 to 5 become air.
    for (int x = -10; x <= 10; x++) for (int z = -10; z <= 10; z++) for (int y = -1; y < 6; y++)
      l.setBlock(BASE.offset(x, y, z), (y == -1 ? (Math.floorMod(x + z, 2) == 0 ? Blocks.POLISHED_ANDESITE : Blocks.STONE_BRICKS) : Blocks.AIR).defaultBlockState(), 3);
    l.setBlock(BASE, Blocks.CHEST.defaultBlockState(), 3);
    BlockPos[] targets = {BASE.offset(5, 0, 3), BASE.offset(-5, 0, 4), BASE.offset(4, 0, -5), BASE.offset(-4, 1, -4)};
    Direction[] sides = {Direction.UP, Direction.EAST, Direction.NORTH, Direction.SOUTH};
    // One dye byte per marker, at the same index as `targets` and `sides`; the first marker stores
    // -1.
    int[] dyes = {-1, 14, 11, 10};
    for (var t : targets) {
      l.setBlock(t, Blocks.BARREL.defaultBlockState(), 3);
      // Only the fourth barrel is raised, and it gets a stone-brick block underneath so it does
      // not float.
      if (t.getY() > BASE.getY()) l.setBlock(t.below(), Blocks.STONE_BRICKS.defaultBlockState(), 3);
    }
    var g = GolemHarvestAudit.golem(p, GolemMaterial.THAUMIUM, BASE.above(), 2);
    g.moveTo(BASE.getX() + 1.5, BASE.getY(), BASE.getZ() + 0.5, 0, 0);
    for (int i = 0; i < targets.length; i++) {
      var m = new CompoundTag();
      m.putLong("pos", targets[i].asLong());
      m.putByte("side", (byte) sides[i].get3DDataValue());
      m.putByte("color", (byte) dyes[i]);
      g.markers.add(m);
    }
    var bell = new ItemStack(Golemancy.BELL.get());
    p.setItemInHand(InteractionHand.MAIN_HAND, bell);
    ((Golemancy.Bell) bell.getItem()).interactLivingEntity(bell, p, g, InteractionHand.MAIN_HAND);
    p.containerMenu.broadcastChanges();
    for (int i = 0; i < 6; i++) {
      // Six stacks of 3 are placed with x running from -6.5 to +5.5 in steps of 2.4; z is +7.5 for
      // even i and 7.5-14 = -6.5 for odd i, which puts them on both sides of the chest.
      var item = new net.minecraft.world.entity.item.ItemEntity(l, BASE.getX() - 6.5 + i * 2.4, BASE.getY(), BASE.getZ() + 7.5 - i % 2 * 14,
          new ItemStack(i % 2 == 0 ? Items.COBBLESTONE : Items.OAK_LOG, 3));
      item.setNoPickUpDelay();
      l.addFreshEntity(item);
    }
    ready = true;
  }

  @SubscribeEvent
  static void tick(ClientTickEvent.Post event) {
    if (!Boolean.getBoolean("tc4modern.golemBellShowOnly")) return;
    var mc = Minecraft.getInstance();
    if (mc.player == null) return;
    ticks++;
    if (ticks == 10 && mc.player.isDeadOrDying()) mc.player.respawn();
    var server = mc.getSingleplayerServer();
    var id = mc.player.getUUID();
    // World changes must happen on the server thread, so the player is looked up there by UUID.
    if (ticks == 40) server.execute(() -> setup(server.getPlayerList().getPlayer(id)));
    if (ticks >= 60 && ticks <= 660 && ticks % 2 == 0) {
      // Advances 0.6 degrees per tick, so the 600 ticks from 60 to 660 make one full 360-degree
      // circle of radius 8.5, with a teleport every second tick.
      double a = Math.toRadians((ticks - 60) * 0.6), r = 8.5;
      double x = BASE.getX() + 0.5 + Math.sin(a) * r, z = BASE.getZ() + 0.5 - Math.cos(a) * r;
      // At tick 60, a = 0 and the camera sits 8.5 blocks north of the centre; `atan2(0, 8.5)`
      // gives yaw 0, which faces south toward the chest.
      float yaw = (float) Math.toDegrees(Math.atan2(-(BASE.getX() + 0.5 - x), BASE.getZ() + 0.5 - z));
      server.execute(() -> {
        var p = server.getPlayerList().getPlayer(id);
        p.connection.teleport(x, BASE.getY() + 4, z, yaw, 28);
      });
    }
    if (ticks == 100) {
      check(ready && GolemBellClient.selected(mc.player.getMainHandItem(), mc) != null, "client bell holds the bound golem");
      homes = GolemBellClient.homes;
      marks = GolemBellClient.marks;
      links = GolemBellClient.links;
    }
    if (ticks == 200 || ticks == 350 || ticks == 500 || ticks == 640)
      LiquidDeathAudit.shot(mc, "golem-bell-show-" + ticks + ".png");
    // By the last orbit step, all three counters must have risen since the tick-100 snapshot.
    if (ticks == 660) {
      check(GolemBellClient.homes > homes && GolemBellClient.marks > marks && GolemBellClient.links > links,
          "home marker, 4 dyed markers and flowing script rendered for 30 s " + "homes=" + (GolemBellClient.homes - homes) +
              " marks=" + (GolemBellClient.marks - marks) + " links=" + (GolemBellClient.links - links));
      System.out.println("TC4_BELL_SHOW ALL PASS");
      mc.stop();
    }
  }
}
