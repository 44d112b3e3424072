/*
 * Runs a scripted end-to-end check of golem bell use in a singleplayer client, only when the
 * system property tc4modern.bellInteractionAuditOnly is true. tick counts client ticks and fires
 * each step at a fixed tick number. World changes and server-side checks run through
 * server.execute and set volatile flags, and a later tick reads those flags through check. The
 * script covers creative selection and marking, then the same in survival, then knocking the golem
 * back into an item. It also reads GolemBellClient's counters to confirm that the overlays were
 * drawn.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

// Scripted bell interaction test, driven by client tick counts when its system property is set
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class GolemBellInteractionAudit {
  /**
   * The chest is placed at BASE and the barrel at TARGET, two blocks toward +X, which is the block
   * that gets marked.
   */
  static final BlockPos BASE = new BlockPos(420, 121, -90);
  static final BlockPos TARGET = BASE.offset(2, 0, 0);
  /**
   * ticks advances only while a player and level exist; golemId is set on the server thread at
   * tick 60 and read on the client.
   */
  static int ticks, golemId;
  /**
   * These flags are volatile because the server thread writes them and the client thread reads
   * them.
   */
  static volatile boolean ready, creativeMarker, survivalMarker, retrieved;

  static void check(boolean ok, String text) {
    // A failure throws, ending the run at that step; each pass is printed with the same prefix as
    // the failure text.
    if (!ok) throw new IllegalStateException("TC4_BELL_INTERACT FAIL " + text);
    System.out.println("TC4_BELL_INTERACT PASS " + text);
  }

  static StrawGolem golem(Minecraft mc) {
    // Returns null if the id is not loaded on the client; select checks for that before
    // interacting.
    return (StrawGolem) mc.level.getEntity(golemId);
  }

  static void select(Minecraft mc) {
    check(golem(mc) != null, "tracked live golem before right-click");
    // Goes through the client game mode, so the interaction follows the normal client-to-server
    // path.
    mc.gameMode.interact(mc.player, golem(mc), InteractionHand.MAIN_HAND);
  }

  static void mark(Minecraft mc) {
    // Hits the north face of TARGET at that face's centre.
    mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND,
        new BlockHitResult(TARGET.getCenter().add(0, 0, -.5), Direction.NORTH,
            TARGET, false));
  }

  @SubscribeEvent
  static void tick(ClientTickEvent.Post event) {
    if (!Boolean.getBoolean("tc4modern.bellInteractionAuditOnly")) return;
    Minecraft mc = Minecraft.getInstance();
    if (mc.player == null || mc.level == null) return;
    ticks++;
    // Every server.execute step uses the integrated server, so the script relies on running in
    // singleplayer.
    var server = mc.getSingleplayerServer();
    var uuid = mc.player.getUUID();
    // Switches to creative and places the player two blocks north of BASE, looking down 20
    // degrees.
    if (ticks == 10) server.execute(() -> {
      var p = server.getPlayerList().getPlayer(uuid);
      p.setGameMode(GameType.CREATIVE);
      p.connection.teleport(BASE.getX() + .5, BASE.getY(), BASE.getZ() - 2, 0, 20);
    });
    // Builds a clean fixture at midday with mob spawning off. Non-players within 12 blocks are
    // discarded, and an 11×11 area is cleared with a stone floor under four layers of air.
    if (ticks == 60) server.execute(() -> {
      var p = server.getPlayerList().getPlayer(uuid);
      var l = p.serverLevel();
      p.removeAllEffects();
      p.setHealth(p.getMaxHealth());
      l.setDayTime(6000);
      l.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, server);
      l.getEntitiesOfClass(Entity.class, new AABB(BASE).inflate(12)).stream()
          .filter(e -> !(e instanceof Player)).forEach(Entity::discard);
      for (int x = -5; x <= 5; x++)
        for (int z = -5; z <= 5; z++)
          for (int y = -1; y <= 3; y++)
            l.setBlock(BASE.offset(x, y, z),
                (y < 0 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
      l.setBlock(BASE, Blocks.CHEST.defaultBlockState(), 3);
      l.setBlock(TARGET, Blocks.BARREL.defaultBlockState(), 3);
      // setNoAi keeps the golem still at its set position so the later clicks can reach it.
      var g = GolemHarvestAudit.golem(p, GolemMaterial.STRAW, BASE.above(), 2);
      g.setNoAi(true);
      g.moveTo(BASE.getX() + .5, BASE.getY(), BASE.getZ() + 1.5, 0, 0);
      golemId = g.getId();
      // The player gets an empty inventory and a fresh bell in slot 0, and broadcastChanges pushes
      // that to the client.
      p.getInventory().clearContent();
      p.getInventory().selected = 0;
      p.setItemInHand(InteractionHand.MAIN_HAND,
          new ItemStack(Golemancy.BELL.get()));
      p.containerMenu.broadcastChanges();
      ready = true;
    });
    // The client also selects slot 0 and tells the server, so both sides agree the bell is held.
    if (ticks == 100) {
      mc.player.getInventory().selected = 0;
      mc.getConnection().send(new ServerboundSetCarriedItemPacket(0));
    }
    if (ticks == 120) {
      check(ready && mc.player.getMainHandItem().is(Golemancy.BELL.get()),
          "creative fixture ready with unbound bell");
      select(mc);
    }
    // Compares references: selected must resolve, from the held bell, to the same client entity
    // that golemId names.
    if (ticks == 160)
      check(GolemBellClient.selected(mc.player.getMainHandItem(), mc) == golem(mc),
          "creative right-click preserves selection in actual held bell");
    if (ticks == 180) mark(mc);
    // Requires exactly one marker on both the golem and the server's copy of the bell.
    if (ticks == 220)
      server.execute(() -> {
        var p = server.getPlayerList().getPlayer(uuid);
        var g = (StrawGolem) p.serverLevel().getEntity(golemId);
        creativeMarker = g.markers.size() == 1
            && NoteData.tag(p.getMainHandItem()).getList("markers", 10).size() == 1;
      });
    if (ticks == 240) {
      check(
          creativeMarker && NoteData.tag(mc.player.getMainHandItem()).getList("markers", 10).size()
              == 1,
          "creative block right-click adds authoritative marker and syncs bell");
      // The counters are cumulative, so any home, marker or link drawn so far counts.
      check(GolemBellClient.homes > 0 && GolemBellClient.marks > 0 && GolemBellClient.links > 0,
          "home, marker and flowing link rendered");
      LiquidDeathAudit.shot(mc, "bell-interact-creative.png");
      // Switches to survival with a new bell and clears the golem's markers, so the survival step
      // starts again from zero markers.
      server.execute(() -> {
        var p = server.getPlayerList().getPlayer(uuid);
        p.setGameMode(GameType.SURVIVAL);
        p.connection.teleport(BASE.getX() + .5, BASE.getY(), BASE.getZ() - 1.5, 0, 20);
        p.setItemInHand(InteractionHand.MAIN_HAND,
            new ItemStack(Golemancy.BELL.get()));
        ((StrawGolem) p.serverLevel().getEntity(golemId)).markers.clear();
        p.containerMenu.broadcastChanges();
      });
    }
    if (ticks == 280) select(mc);
    if (ticks == 320) {
      check(GolemBellClient.selected(mc.player.getMainHandItem(), mc) == golem(mc),
          "survival right-click selects live golem");
      mark(mc);
    }
    if (ticks == 360)
      server.execute(() -> {
        var p = server.getPlayerList().getPlayer(uuid);
        var g = (StrawGolem) p.serverLevel().getEntity(golemId);
        survivalMarker = g.markers.size() == 1
            && NoteData.tag(p.getMainHandItem()).getList("markers", 10).size() == 1;
      });
    if (ticks == 380) {
      check(survivalMarker, "survival block right-click adds marker");
      LiquidDeathAudit.shot(mc, "bell-interact-survival.png");
    }
    // A left-click attack on the golem.
    if (ticks == 400) mc.gameMode.attack(mc.player, golem(mc));
    if (ticks == 440)
      server.execute(() -> {
        var p = server.getPlayerList().getPlayer(uuid);
        // Passes only if the golem is gone and a straw golem placer item lies within 6 blocks of
        // BASE.
        retrieved = p.serverLevel().getEntity(golemId) == null
            && p.serverLevel()
                .getEntitiesOfClass(ItemEntity.class,
                    new AABB(BASE).inflate(6))
                .stream().anyMatch(
                    e -> e.getItem().is(Golemancy.placer(GolemMaterial.STRAW).get()));
      });
    if (ticks == 470) {
      check(retrieved, "left-click retrieval still drops golem item");
      System.out.println("TC4_BELL_INTERACT ALL PASS");
      // After the final pass the client shuts down.
      mc.stop();
    }
  }
}
