/*
 * A harmful mob effect that ticks on an interval that halves as the amplifier rises. Each tick
 * heals tainted mobs and hurts other entities through the taintDamage hook.
 */
package thaumcraft.api.potions;

import java.util.function.Function;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import thaumcraft.api.entities.ITaintedMob;

public final class PotionFluxTaint extends MobEffect {

    /**
     * This must be assigned before a tick hurts any target, because it builds the damage source
     * for each entity.
     */
    public static Function<LivingEntity, DamageSource> taintDamage;

    public PotionFluxTaint() {
        super(MobEffectCategory.HARMFUL, 0x663377);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Amplifier 0 ticks every 40 ticks and 1 every 20. From amplifier 5 the interval is 1 or
        // 0, which means every tick.
        int interval = 40 >> amplifier;
        return interval > 0 ? duration % interval == 0 : true;
    }

    @Override
    public boolean applyEffectTick(LivingEntity target, int amplifier) {
        if (target instanceof ITaintedMob) {
            target.heal(1.0F);
        } else {
            // Overall, entities with inverted heal and harm take no damage, and every other
            // non-tainted entity, player or not, loses 1 point.
            if (!target.isInvertedHealAndHarm() && !(target instanceof Player)) {
                target.hurt(taintDamage.apply(target), 1.0F);
            } else {
                if (!target.isInvertedHealAndHarm() && (target.getMaxHealth() > 1.0F || target instanceof Player)) {
                    target.hurt(taintDamage.apply(target), 1.0F);
                }
            }
        }

        // Returning true keeps the effect active.
        return true;
    }
}
