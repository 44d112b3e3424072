/*
 * Server-side destroyBlock runs the addon break hooks first. If none of them handles the break, an
 * elemental shovel records the position, and an elemental axe may take over the break.
 */
package dev.dalmetec.tc4modern.mixin;

import dev.dalmetec.tc4modern.ElementalShovel;
import dev.dalmetec.tc4modern.ElementalTools;
import dev.dalmetec.tc4modern.api.TC4Addons;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Server-side block breaking: addon hooks first, then the elemental shovel and axe. */
@Mixin(ServerPlayerGameMode.class)
public abstract class ElementalAxeBreakMixin {
    @Shadow protected ServerPlayer player;

    @Inject(method = "destroyBlock", at = @At("HEAD"), cancellable = true)
    private void tc4modern$axe(BlockPos pos, CallbackInfoReturnable<Boolean> callback) {
        ItemStack held = player.getMainHandItem();
        if (TC4Addons.beginBlockBreak(held, pos, player)) {
            // Returning false reports that the block was not destroyed and skips vanilla breaking
            // entirely. The shovel and axe steps below are not reached.
            callback.setReturnValue(false);
            return;
        }
        // capture runs before vanilla destroys the block, whatever happens next.
        if (held.getItem() instanceof ElementalShovel shovel) shovel.capture(player, pos);
        if (held.getItem() instanceof ElementalTools.Axe axe
                && axe.onBlockStartBreak(held, pos, player)) {
            // When the axe returns false, the method returns normally and vanilla breaking
            // proceeds.
            callback.setReturnValue(false);
        }
    }
}
