/*
 * Gives biomes that MagicalForestColors.blue accepts fixed grass and foliage colours. All other
 * biomes keep vanilla colouring.
 */
package dev.dalmetec.tc4modern.mixin;

import dev.dalmetec.tc4modern.MagicalForestColors;

import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Fixed blue-tinted grass and foliage colours for magical forest biomes. */
@Mixin(Biome.class)
public abstract class MagicalForestColorMixin {
    @Inject(method = "getGrassColor", at = @At("HEAD"), cancellable = true)
    private void tc4modern$blueGrass(double x, double z, CallbackInfoReturnable<Integer> callback) {
        // The fixed value ignores x and z, so the per-position grass colour variation is lost in
        // these biomes.
        if (MagicalForestColors.blue((Biome) (Object) this)) callback.setReturnValue(6728396);
    }

    @Inject(method = "getFoliageColor", at = @At("HEAD"), cancellable = true)
    private void tc4modern$blueFoliage(CallbackInfoReturnable<Integer> callback) {
        // Foliage uses its own constant, separate from the grass value.
        if (MagicalForestColors.blue((Biome) (Object) this)) callback.setReturnValue(7851246);
    }
}
