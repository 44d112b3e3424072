// Stand-in for net.minecraft.data.worldgen.features.FeatureUtils (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.data.worldgen.features;

import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public class FeatureUtils {
    /** Registers the vanilla configured features the stand-in provides (the game ships them in its own datapack). */
    public static void bootstrap(BootstrapContext<ConfiguredFeature<?, ?>> context) {
        TreeFeatures.bootstrap(context);
    }
}
