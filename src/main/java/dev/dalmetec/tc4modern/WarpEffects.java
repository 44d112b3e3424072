/*
 * Registers seven mob effects through TC4Modern.EFFECTS. Three carry only a category and colour
 * and act through other code, such as Death Gaze in WarpDeathGaze. The other four are subclasses
 * that choose how often they tick and act only on the server. The empty bootstrap exists so that
 * calling it initialises this class, which runs every register call below.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredHolder;

/// Thaumcraft's warp and utility potion-effect objects.
public final class WarpEffects {
  private WarpEffects() {}

  public static final DeferredHolder<MobEffect, MobEffect> UNNATURAL_HUNGER = TC4Modern.EFFECTS.register(
      "unnatural_hunger", UnnaturalHunger::new);
  public static final DeferredHolder<MobEffect, MobEffect> INFECTIOUS_VIS_EXHAUST =
      TC4Modern.EFFECTS.register("infectious_vis_exhaust", InfectiousVisExhaust::new);
  public static final DeferredHolder<MobEffect, MobEffect> SUN_SCORNED =
      TC4Modern.EFFECTS.register("sun_scorned", SunScorned::new);
  public static final DeferredHolder<MobEffect, MobEffect> THAUMARHIA =
      TC4Modern.EFFECTS.register("thaumarhia", Thaumarhia::new);
  public static final DeferredHolder<MobEffect, MobEffect> DEATH_GAZE = TC4Modern.EFFECTS.register(
      "death_gaze", () -> new MobEffect(MobEffectCategory.HARMFUL, 0x664433) {});
  public static final DeferredHolder<MobEffect, MobEffect> BLURRED_VISION =
      TC4Modern.EFFECTS.register("blurred_vision",
          () -> new MobEffect(MobEffectCategory.HARMFUL, 0x808080) {});
  public static final DeferredHolder<MobEffect, MobEffect> WARP_WARD =
      TC4Modern.EFFECTS.register("warp_ward",
          () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0xe0f2f7) {});

  /**
   * A static call runs the class's static initialisers, which is all this needs to do.
   */
  public static void bootstrap() {}

  private static final class UnnaturalHunger extends MobEffect {
    private UnnaturalHunger() { super(MobEffectCategory.HARMFUL, 0x446633); }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
      // Runs every tick, unlike the other subclasses here.
      return true;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
      if (!entity.level().isClientSide && entity instanceof Player player)
        player.causeFoodExhaustion(0.025f * (amplifier + 1));
      return true;
    }
  }

  private static final class InfectiousVisExhaust extends MobEffect {
    private InfectiousVisExhaust() { super(MobEffectCategory.HARMFUL, 0x665577); }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
      // Fires when the remaining duration is a multiple of 40, about every two seconds.
      return duration % 40 == 0;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
      if (entity.level().isClientSide) return true;
      // The four-block box includes the carrier, which the next check skips because it already has
      // the effect.
      var nearby = entity.level().getEntitiesOfClass(
          LivingEntity.class, entity.getBoundingBox().inflate(4d));
      for (var candidate : nearby) {
        if (candidate.hasEffect(INFECTIOUS_VIS_EXHAUST)) continue;
        // Each hop lowers the amplifier by one: 2 passes on 1, 1 passes on 0, and 0 passes on
        // plain vis exhaust. Each new infection lasts 6000 ticks.
        candidate.addEffect(amplifier > 0
            ? new MobEffectInstance(INFECTIOUS_VIS_EXHAUST, 6000, amplifier - 1, false, true)
            : new MobEffectInstance(TC4Modern.VIS_EXHAUST, 6000, 0, false, true));
      }
      return true;
    }
  }

  private static final class SunScorned extends MobEffect {
    private SunScorned() { super(MobEffectCategory.HARMFUL, 0xf8d86a); }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
      return duration % 40 == 0;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
      if (entity.level().isClientSide) return true;
      float light = entity.getLightLevelDependentMagicValue();
      // In bright light the chance per check is (light - 0.4) × 2 / 30, 4% at full light, and the
      // sky test runs only after the roll. In darkness below 0.25, healing happens with chance 1 -
      // 2 × light, e.g. 60% at 0.2.
      if (light > 0.5f && entity.level().random.nextFloat() * 30f
          < (light - 0.4f) * 2f && entity.level().canSeeSky(entity.blockPosition())) {
        entity.igniteForSeconds(4f);
      } else if (light < 0.25f && entity.level().random.nextFloat() > light * 2f) {
        entity.heal(1f);
      }
      return true;
    }
  }

  private static final class Thaumarhia extends MobEffect {
    private Thaumarhia() { super(MobEffectCategory.HARMFUL, 0x664477); }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
      return duration % 20 == 0;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
      // Every 20 ticks there is a 1-in-15 chance to fill the entity's own block with flux goo, but
      // only if that block is empty.
      if (!entity.level().isClientSide && entity.level().random.nextInt(15) == 0
          && entity.level().isEmptyBlock(entity.blockPosition()))
        entity.level().setBlock(entity.blockPosition(),
            TC4Modern.FLUX_GOO.get().defaultBlockState(), Block.UPDATE_ALL);
      return true;
    }
  }
}
