/*
 * Runs a scripted client-tick test that fells a log column with an elemental axe. It checks that
 * the drops become FollowingItem entities and end up in the player's inventory. It does nothing
 * unless the tc4modern.followingPickupAuditOnly system property is true, and it needs a
 * singleplayer world. A tick counter drives the steps: setup at tick 40, breaking blocks every 10
 * ticks from 60 to 120, a screenshot at 130, and the checks at 200, after which the client stops.
 * World changes go through server.execute so they run on the integrated server's thread.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/** Client-side audit of following drops and the vanilla pickup motion. */
@EventBusSubscriber(modid = "tc4modern", value = net.neoforged.api.distmarker.Dist.CLIENT)
public final class FollowingPickupAudit {
  static final BlockPos BASE = new BlockPos(440, 121, -90);
  static int ticks;
  /**
   * Written on the server thread and read on the client thread, hence volatile.
   */
  static volatile int followed;

  /**
   * A failure throws, which stops the sequence before the remaining checks and the ALL PASS line.
   */
  static void check(boolean ok, String name) {
    if (!ok) throw new IllegalStateException("TC4_PICKUP FAIL " + name);
    System.out.println("TC4_PICKUP PASS " + name);
  }

  @SubscribeEvent
  static void tick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
    // Boolean.getBoolean reads a JVM system property, not a config value.
    if (!Boolean.getBoolean("tc4modern.followingPickupAuditOnly")) return;
    var mc = net.minecraft.client.Minecraft.getInstance();
    if (mc.player == null) return;
    ticks++;
    if (ticks == 10 && mc.player.isDeadOrDying()) mc.player.respawn();
    // Null outside singleplayer. The scheduled steps depend on it.
    var server = mc.getSingleplayerServer();
    var id = mc.player.getUUID();
    if (ticks == 40) server.execute(() -> {
      var p = server.getPlayerList().getPlayer(id);
      var l = p.serverLevel();
      p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
      p.getInventory().clearContent();
      l.setDayTime(6000L);
      // Removes earlier drops and other non-player entities within 16 blocks so they cannot
      // inflate the counts.
      l.getEntitiesOfClass(net.minecraft.world.entity.Entity.class,
          new net.minecraft.world.phys.AABB(BASE).inflate(16.0)).stream()
          .filter(e -> !(e instanceof net.minecraft.world.entity.player.Player)).forEach(net.minecraft.world.entity.Entity::discard);
      // Builds an 11×11 arena around BASE: a stone floor one block below and air from y 0 to 7. A
      // 4-log column then goes 3 blocks south.
      for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++) {
        for (int y = -1; y < 8; y++) l.setBlock(BASE.offset(x, y, z),
            (y == -1 ? net.minecraft.world.level.block.Blocks.STONE : net.minecraft.world.level.block.Blocks.AIR).defaultBlockState(), 3);
      }
      for (int y = 0; y < 4; y++) l.setBlock(BASE.offset(0, y, 3),
          net.minecraft.world.level.block.Blocks.SPRUCE_LOG.defaultBlockState(), 3);
      p.connection.teleport(BASE.getX() + 0.5, BASE.getY(), BASE.getZ() + 0.5, 0, 20);
      p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
          new net.minecraft.world.item.ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.get(
              dev.dalmetec.tc4modern.AlchemyContent.id("elemental_axe"))));
    });
    // Runs seven times, at ticks 60 to 120. Each run breaks the lowest remaining log, so the four
    // logs are gone after the first four runs. followed sums the counts from every run, so the
    // same drop can be counted more than once.
    if (ticks >= 60 && ticks <= 120 && ticks % 10 == 0) server.execute(() -> {
      var p = server.getPlayerList().getPlayer(id);
      for (int y = 0; y < 4; y++) {
        var at = BASE.offset(0, y, 3);
        if (!p.level().isEmptyBlock(at)) {
          p.gameMode.destroyBlock(at);
          break;
        }
      }
      followed += p.level().getEntitiesOfClass(ElementalTools.FollowingItem.class,
          new net.minecraft.world.phys.AABB(BASE).inflate(8.0)).size();
    });
    if (ticks == 130) dev.dalmetec.tc4modern.LiquidDeathAudit.shot(mc, "following-pickup.png");
    if (ticks == 200) {
      int logs = mc.player.getInventory().countItem(net.minecraft.world.item.Items.SPRUCE_LOG);
      check(followed > 0, "elemental axe spawned following_item drops seen=" + followed);
      // The logs are counted in the client-side inventory, after 70 ticks of pickup time following
      // the last break.
      check(logs >= 4, "all following logs picked up with the vanilla pickup animation, no crash logs=" + logs);
      System.out.println("TC4_PICKUP ALL PASS");
      mc.stop();
    }
  }
}
