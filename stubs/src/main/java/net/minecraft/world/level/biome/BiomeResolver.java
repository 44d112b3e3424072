// Stand-in for net.minecraft.world.level.biome.BiomeResolver (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** The biome at quart coordinates for a climate sampler. */
@FunctionalInterface
public interface BiomeResolver {
    Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);
}
