// Stand-in for net.minecraft.world.level.levelgen.feature.ConfiguredFeature (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/** A feature with its configuration, as a datapack's {@code worldgen/configured_feature} entry gives it. */
public class ConfiguredFeature<FC extends FeatureConfiguration, F extends Feature<FC>> {
    public static final Codec<ConfiguredFeature<?, ?>> DIRECT_CODEC = BuiltInRegistries.FEATURE.byNameCodec()
            .dispatch(cf -> cf.feature(), Feature::configuredCodec);
    public static final Codec<Holder<ConfiguredFeature<?, ?>>> CODEC = RegistryFileCodec.create(Registries.CONFIGURED_FEATURE, DIRECT_CODEC);

    public final F feature;
    public final FC config;

    public ConfiguredFeature(F feature, FC config) {
        this.feature = feature;
        this.config = config;
    }

    public F feature() {
        return feature;
    }

    public FC config() {
        return config;
    }

    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // Places the feature straight away, while the game's ConfiguredFeature first calls
        // level.ensureCanWrite(origin) and returns false without placing when that fails. This
        // stub skips that check.
        return feature.place(config, level, generator, random, origin);
    }

    @Override
    public String toString() {
        return "Configured: " + feature + ": " + config;
    }
}
