/*
 * Maps a warp event plan's kind to a mob effect and adds it to the entity, only on the server.
 * Kinds with no mapping return false without changing anything. The instance uses the plan's
 * duration and amplifier and is visible. The six custom warp effects have their cures emptied,
 * while mining fatigue, blindness and night vision keep their defaults.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/// Turns a warp event plan into a mob effect on the target; returns whether one was applied.
public final class WarpEffectApplication {
  private WarpEffectApplication() {}

  public static boolean apply(LivingEntity entity, WarpEventPlan.Plan plan) {
    // The client never applies anything and reports false.
    if (entity.level().isClientSide) return false;
    Holder<MobEffect> holder = switch (plan.kind()) {
      case VIS_EXHAUST -> TC4Modern.VIS_EXHAUST;
      case INFECTIOUS_VIS_EXHAUST -> WarpEffects.INFECTIOUS_VIS_EXHAUST;
      case THAUMARHIA -> WarpEffects.THAUMARHIA;
      case UNNATURAL_HUNGER -> WarpEffects.UNNATURAL_HUNGER;
      case BLURRED_VISION -> WarpEffects.BLURRED_VISION;
      case SUN_SCORNED -> WarpEffects.SUN_SCORNED;
      case DEATH_GAZE -> WarpEffects.DEATH_GAZE;
      case MINING_FATIGUE -> MobEffects.DIG_SLOWDOWN;
      case BLINDNESS -> MobEffects.BLINDNESS;
      case NIGHT_VISION -> MobEffects.NIGHT_VISION;
      // Any other kind yields null, so the method returns false below.
      default -> null;
    };
    if (holder == null) return false;
    // The ambient flag is true for every mapped kind except infectious vis exhaust.
    var instance = new MobEffectInstance(holder, plan.duration(), plan.amplifier(),
        plan.kind() != WarpEventPlan.Kind.INFECTIOUS_VIS_EXHAUST, true);
    switch (plan.kind()) {
      case VIS_EXHAUST, INFECTIOUS_VIS_EXHAUST, THAUMARHIA, UNNATURAL_HUNGER, SUN_SCORNED, DEATH_GAZE ->
          instance.getCures().clear();
      default -> {}
    }
    entity.addEffect(instance);
    return true;
  }
}
