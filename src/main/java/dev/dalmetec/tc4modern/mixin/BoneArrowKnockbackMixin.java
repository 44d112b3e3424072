/*
 * Replaces vanilla arrow knockback with a push along the arrow's horizontal direction for arrows
 * whose persistent data holds TC4BonePunch. The push has horizontal length k × 0.6 and a fixed 0.1
 * upward component.
 */
package dev.dalmetec.tc4modern.mixin;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Arrows carrying a {@code TC4BonePunch} value replace vanilla knockback with a
 * push along the arrow's own horizontal movement, scaled by 0.6 per level.
 */
@Mixin(AbstractArrow.class)
public abstract class BoneArrowKnockbackMixin {
    @Inject(method = "doKnockback", at = @At("HEAD"), cancellable = true)
    private void tc4modern$bonePunch(LivingEntity entity, DamageSource source,
                                     CallbackInfo ci) {
        AbstractArrow arrow = (AbstractArrow) (Object) this;
        CompoundTag tag = arrow.getPersistentData();
        // Arrows without the tag fall through to vanilla doKnockback.
        if (!tag.contains("TC4BonePunch")) return;
        int k = tag.getInt("TC4BonePunch");
        Vec3 v = arrow.getDeltaMovement();
        double horizontal = v.horizontalDistance();
        if (k > 0 && horizontal > 0.0) {
            // Dividing by the horizontal speed normalises the direction. For example, velocity x
            // 0.3 and z 0.4 give horizontal 0.5; with k = 2 the push is (0.72, 0.1, 0.96), a
            // horizontal length of 1.2.
            entity.push(v.x * k * 0.6 / horizontal, 0.1,
                    v.z * k * 0.6 / horizontal);
        }
        // The cancel is reached even when k ≤ 0 or the arrow has no horizontal motion. A tagged
        // arrow therefore never gets vanilla knockback.
        ci.cancel();
    }
}
