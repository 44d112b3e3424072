// Stand-in for net.minecraft.world.level.biome.BiomeSource (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.biome;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;

/** Decides the biome of every quart position of a dimension. */
public abstract class BiomeSource implements BiomeResolver {
    public static final Codec<BiomeSource> CODEC = BuiltInRegistries.BIOME_SOURCE.byNameCodec()
            .dispatch(BiomeSource::codec, c -> c);
    public Set<Holder<Biome>> possibleBiomes;

    public abstract MapCodec<? extends BiomeSource> codec();

    public abstract Stream<Holder<Biome>> collectPossibleBiomes();

    public Set<Holder<Biome>> possibleBiomes() {
        if (possibleBiomes == null) possibleBiomes = new LinkedHashSet<>(collectPossibleBiomes().toList());
        return possibleBiomes;
    }

    @Override
    public abstract Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);
}
