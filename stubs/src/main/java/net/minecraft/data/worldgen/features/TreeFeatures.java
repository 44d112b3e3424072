// Stand-in for net.minecraft.data.worldgen.features.TreeFeatures (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.data.worldgen.features;

import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

public class TreeFeatures {
    public static final ResourceKey<ConfiguredFeature<?, ?>> OAK = ResourceKey.create(Registries.CONFIGURED_FEATURE,
            ResourceLocation.withDefaultNamespace("oak"));

    /** Registers the vanilla configured trees the mod names (the game ships them in its own datapack). */
    public static void bootstrap(BootstrapContext<ConfiguredFeature<?, ?>> context) {
        context.register(OAK, new ConfiguredFeature<>(Feature.TREE, new TreeConfiguration(Blocks.OAK_LOG.defaultBlockState(),
                Blocks.OAK_LEAVES.defaultBlockState(), 4, 2, 2)));
    }
}
