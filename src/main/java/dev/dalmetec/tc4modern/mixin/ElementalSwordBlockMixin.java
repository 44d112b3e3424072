/*
 * Makes isDamageSourceBlocked return false for any entity that ElementalSword.blocking reports as
 * blocking, overriding the vanilla shield check.
 */
package dev.dalmetec.tc4modern.mixin;

import dev.dalmetec.tc4modern.ElementalSword;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** An entity blocking with the elemental sword does not block damage the vanilla way. */
@Mixin(LivingEntity.class)
public abstract class ElementalSwordBlockMixin {
    @Inject(method = "isDamageSourceBlocked", at = @At("HEAD"), cancellable = true)
    private void tc4modern$sword(DamageSource source, CallbackInfoReturnable<Boolean> callback) {
        // When blocking() is false, nothing is set and vanilla decides.
        if (ElementalSword.blocking((LivingEntity) (Object) this)) callback.setReturnValue(false);
    }
}
