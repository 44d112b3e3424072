/*
 * While TravellerBoots.moving is true for a player, getFlyingSpeed returns the boots' airSpeed
 * instead of the vanilla value.
 */
package dev.dalmetec.tc4modern.mixin;

import dev.dalmetec.tc4modern.TravellerBoots;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Traveller's boots replace the player's flying speed while they are in effect. */
@Mixin(Player.class)
abstract class TravellerAirSpeedMixin {
    /**
     * Injecting at RETURN lets vanilla compute its value first, and that value is then overwritten
     * only while moving() holds.
     */
    @Inject(method = "getFlyingSpeed", at = @At("RETURN"), cancellable = true)
    private void tc4modern$travellerAirSpeed(CallbackInfoReturnable<Float> ci) {
        Player p = (Player) (Object) this;
        if (TravellerBoots.moving(p)) {
            ci.setReturnValue(TravellerBoots.airSpeed(p));
        }
    }
}
