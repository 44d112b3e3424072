/*
 * For entities wearing fortress armor, vanilla armor absorption is replaced by
 * FortressArmor.absorb. Everyone else keeps vanilla.
 */
package dev.dalmetec.tc4modern.mixin;

import dev.dalmetec.tc4modern.FortressArmor;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Entities wearing fortress armor get its own armor damage calculation. */
@Mixin(LivingEntity.class)
public abstract class FortressArmorMixin {
    @Inject(method = "getDamageAfterArmorAbsorb", at = @At("HEAD"), cancellable = true)
    private void tc4modern$fortress(DamageSource source, float damage,
                                    CallbackInfoReturnable<Float> callback) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (FortressArmor.equipped(self)) {
            // Setting a return value at HEAD cancels the vanilla calculation, so absorb's result
            // is the full damage-after-armor value.
            callback.setReturnValue(FortressArmor.absorb(self, source, damage));
        }
    }
}
