/*
 * Runs a scripted client-side check that a gather golem delivering to a chest opens the chest lid,
 * closes it again, and leaves its items inside. The static `tick` handler runs only when the
 * `tc4modern.golemChestAuditOnly` system property is true. It schedules server work through
 * `server.execute` at ticks 10, 45, 60 and 200. Between ticks 61 and 199 it samples the client
 * chest's openness, and at ticks 200 and 220 it runs its checks. State passes between threads
 * through volatile statics, so each check reads values that the server task set earlier.
 */
package dev.dalmetec.tc4modern;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class GolemChestAudit {
  static final BlockPos BASE = new BlockPos(144, 200, 144);
  /**
   * `openTick` stays -1 until the lid first opens further; `maxOpen` keeps the widest lid opening
   * seen.
   */
  static int ticks, openTick = -1;
  static float maxOpen;
  static volatile boolean ready, restored;
  /**
   * Stays -1 until the tick-200 server task records the log count, so the final message shows -1
   * if that task never ran.
   */
  static volatile int chestLogs = -1;
  static volatile GameType previousMode;

  static void check(boolean good, String text) {
    if (!good) throw new IllegalStateException("TC4_GOLEM_CHEST FAIL " + text);
    System.out.println("TC4_GOLEM_CHEST PASS " + text);
  }

  @SubscribeEvent
  static void tick(ClientTickEvent.Post event) {
    if (!Boolean.getBoolean("tc4modern.golemChestAuditOnly")) return;
    var mc = Minecraft.getInstance();
    if (mc.player == null || mc.level == null) return;
    ticks++;
    var server = mc.getSingleplayerServer();
    var id = mc.player.getUUID();
    if (ticks == 10) {
      if (mc.player.isDeadOrDying()) mc.player.respawn();
      // A render distance of 3 keeps chunk loading light around the fixture.
      mc.options.renderDistance().set(3);
      server.execute(() -> {
        var p = server.getPlayerList().getPlayer(id);
        p.setInvulnerable(true);
        // Remembered so the tick-200 task can put the player back in their old game mode.
        previousMode = p.gameMode.getGameModeForPlayer();
        p.setGameMode(GameType.CREATIVE);
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        p.connection.teleport(BASE.getX() + 0.5, BASE.getY() + 1, BASE.getZ() + 4.5, 180, 20);
      });
    }
    if (ticks == 45) server.execute(() -> server.getPlayerList().getPlayer(id)
        .serverLevel().getEntitiesOfClass(StrawGolem.class, new AABB(BASE).inflate(32)).forEach(e -> e.discard()));
    if (ticks == 60) server.execute(() -> {
      var p = server.getPlayerList().getPlayer(id);
      var l = p.serverLevel();
      l.setDayTime(6000L);
      // Builds a 13x13 stone floor and clears the five layers above it.
      for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) {
        l.setBlock(BASE.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
        for (int y = 0; y < 5; y++) l.setBlock(BASE.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
      }
      // Clear leftover golems near the fixture.
      l.getEntitiesOfClass(StrawGolem.class, new AABB(BASE).inflate(16)).forEach(e -> e.discard());
      l.setBlock(BASE, Blocks.CHEST.defaultBlockState(), 3);
      ((ChestBlockEntity) l.getBlockEntity(BASE)).clearContent();
      var g = new StrawGolem(Golemancy.ENTITY.get(), l);
      g.material(GolemMaterial.WOOD, true);
      g.home = BASE.above();
      g.homeFace = Direction.UP;
      g.getEntityData().set(StrawGolem.CORE, (byte) 2);
      g.moveTo(BASE.getX() + 0.5, BASE.getY() + 1, BASE.getZ() + 1.5, 0, 0);
      // The golem carries exactly 4 logs, which is the count the tick-220 check expects in the
      // chest.
      g.carried(new ItemStack(Items.OAK_LOG, 4));
      l.addFreshEntity(g);
      p.connection.teleport(BASE.getX() + 0.5, BASE.getY() + 1, BASE.getZ() + 4.5, 180, 20);
      ready = true;
    });
    // Samples the client's view of the lid; openness with partial tick 1 is the value as of the
    // end of this tick.
    if (ready && ticks > 60 && ticks < 200 && mc.level.getBlockEntity(BASE) instanceof ChestBlockEntity chest) {
      float open = chest.getOpenNess(1);
      if (open > maxOpen) {
        maxOpen = open;
        if (openTick < 0) openTick = ticks;
      }
      // Takes a screenshot 4 ticks after the lid first starts opening, while the lid is still
      // moving.
      if (openTick > 0 && ticks == openTick + 4) LiquidDeathAudit.shot(mc, "golem-chest-open.png");
    }
    if (ticks == 200) {
      var chest = (ChestBlockEntity) mc.level.getBlockEntity(BASE);
      // The client thread reads the counter that the integrated server sets, since both run in the
      // same JVM.
      check(ready && GolemChests.opened >= 1, "real gather golem deposit triggered the original chest interaction");
      // The lid must reach at least 0.3 openness before the timer closes it.
      check(maxOpen >= 0.3F, "client chest lid swings open during the five-tick task like the original 0.1-per-tick lid " +
          "(max openness " + maxOpen + ")");
      check(chest.getOpenNess(1) == 0, "client chest lid closed again after the task reset");
      server.execute(() -> {
        var p = server.getPlayerList().getPlayer(id);
        var c = (ChestBlockEntity) p.serverLevel().getBlockEntity(BASE);
        int logs = 0;
        for (int i = 0; i < c.getContainerSize(); i++) if (c.getItem(i).is(Items.OAK_LOG)) logs += c.getItem(i).getCount();
        p.serverLevel().getEntitiesOfClass(StrawGolem.class, new AABB(BASE).inflate(32)).forEach(e -> e.discard());
        c.clearContent();
        // The count is taken on the server thread before clearing and checked later on the client thread.
        chestLogs = logs;
        p.setInvulnerable(false);
        if (previousMode != null) p.setGameMode(previousMode);
        p.getAbilities().flying = false;
        p.onUpdateAbilities();
        restored = true;
      });
    }
    if (ticks == 220) {
      check(restored, "fixture removed and flags restored");
      check(chestLogs == 4, "logs really arrived in the chest (" + chestLogs + ")");
      System.out.println("TC4_GOLEM_CHEST ALL PASS original golem chest open animation and close");
      mc.stop();
    }
  }
}
