/*
 * On the server, every tenth tick of each player with Death Gaze, scans nearby entities within a
 * range that grows with the effect amplifier. Living, pickable targets in a narrow cone ahead of
 * the eyes and in line of sight get 80 ticks of Wither, and the player is recorded as their
 * attacker. Players are skipped when PvP is off, and anything already withering is left alone.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/// Players under Death Gaze wither visible living targets inside a cone in front of them.
@EventBusSubscriber(modid = "tc4modern")
public final class WarpDeathGaze {
  private WarpDeathGaze() {}

  @SubscribeEvent
  public static void tick(PlayerTickEvent.Post event) {
    // The ServerPlayer check drops client ticks, and the modulo limits the scan to twice a second.
    if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 10 != 0) return;
    var effect = player.getEffect(WarpEffects.DEATH_GAZE);
    if (effect == null) return;
    // Amplifier 0 gives 8 blocks, 2 gives 14, and 5 gives 23; 6 or more is capped at 24.
    int range = Math.min(8 + effect.getAmplifier() * 3, 24);
    var candidates = player.level().getEntities(player, player.getBoundingBox().inflate(range));
    for (Entity entity : candidates) {
      // Skipping targets that already have Wither keeps each pass from refreshing the effect.
      if (!entity.isPickable() || !(entity instanceof LivingEntity living)
          || !living.isAlive() || !inCone(player, living, range)
          || !player.hasLineOfSight(living)
          || living instanceof Player && !player.server.isPvpAllowed()
          || living.hasEffect(MobEffects.WITHER)) continue;
      // Credits the player for the damage, and pathfinding mobs turn to attack them.
      living.setLastHurtByMob(player);
      living.setLastHurtByPlayer(player);
      if (living instanceof PathfinderMob pathfinder) pathfinder.setTarget(player);
      living.addEffect(new MobEffectInstance(MobEffects.WITHER, 80));
    }
  }

  private static boolean inCone(Player viewer, LivingEntity living, int range) {
    // Aims at the vertical middle of the target's box, measured from the viewer's eyes.
    var target = new Vec3(living.getX(), living.getBoundingBox().minY + living.getBbHeight() / 2f,
        living.getZ()).subtract(viewer.getEyePosition());
    // Scaling the look vector to range lets its length serve as the distance limit in the check
    // below.
    return inCone(target, viewer.getLookAngle().scale(range));
  }

  static boolean inCone(Vec3 targetDirection, Vec3 look) {
    double dot = targetDirection.dot(look);
    // The first test keeps targets within 0.375 radians of the look direction; the second requires
    // their projection onto it to be shorter than range. A target straight ahead at 5 blocks with
    // range 8 passes both. A zero-length direction gives NaN and fails.
    return dot / targetDirection.length() / look.length() > Math.cos(0.375d)
        && dot / look.length() < look.length();
  }
}
