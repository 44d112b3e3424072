/*
 * Mirrors the server break hook on the client. The elemental shovel captures the position, and the
 * client's predictive break of logs is cancelled while an elemental axe is held and the player is
 * not sneaking.
 */
package dev.dalmetec.tc4modern.mixin;

import dev.dalmetec.tc4modern.ElementalShovel;
import dev.dalmetec.tc4modern.ElementalTools;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Client side of the elemental shovel and axe block breaking; logs are left to the server. */
@Mixin(MultiPlayerGameMode.class)
public abstract class ElementalAxeClientBreakMixin {
    @Inject(method = "destroyBlock", at = @At("HEAD"), cancellable = true)
    private void tc4modern$axe(BlockPos pos, CallbackInfoReturnable<Boolean> callback) {
        var mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.getMainHandItem().getItem() instanceof ElementalShovel shovel) {
            shovel.capture(mc.player, pos);
        }
        // Logs broken this way are left in place on the client and are settled by the server.
        // Sneaking, or any block outside the LOGS tag, gets the normal client break.
        if (mc.player != null && mc.level != null
                && mc.player.getMainHandItem().getItem() instanceof ElementalTools.Axe
                && !mc.player.isShiftKeyDown()
                && mc.level.getBlockState(pos).is(BlockTags.LOGS)) {
            callback.setReturnValue(false);
        }
    }
}
