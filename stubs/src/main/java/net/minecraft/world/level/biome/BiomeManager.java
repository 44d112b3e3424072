// Stand-in for net.minecraft.world.level.biome.BiomeManager (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;

/** The biome at a block: the noise biome of the block's own quart cell (no fuzzy zoom in the stand-in). */
public class BiomeManager {
    public final NoiseBiomeSource noiseBiomeSource;
    public final long biomeZoomSeed;

    public BiomeManager(NoiseBiomeSource noiseBiomeSource, long biomeZoomSeed) {
        this.noiseBiomeSource = noiseBiomeSource;
        this.biomeZoomSeed = biomeZoomSeed;
    }

    public static long obfuscateSeed(long seed) {
        return seed * 6364136223846793005L + 1442695040888963407L;
    }

    public BiomeManager withDifferentSource(NoiseBiomeSource source) {
        return new BiomeManager(source, biomeZoomSeed);
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return noiseBiomeSource.getNoiseBiome(QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()),
                QuartPos.fromBlock(pos.getZ()));
    }

    public Holder<Biome> getNoiseBiomeAtPosition(double x, double y, double z) {
        return noiseBiomeSource.getNoiseBiome(QuartPos.fromBlock((int) Math.floor(x)), QuartPos.fromBlock((int) Math.floor(y)),
                QuartPos.fromBlock((int) Math.floor(z)));
    }

    public Holder<Biome> getNoiseBiomeAtQuart(int x, int y, int z) {
        return noiseBiomeSource.getNoiseBiome(x, y, z);
    }

    @FunctionalInterface
    public interface NoiseBiomeSource {
        Holder<Biome> getNoiseBiome(int x, int y, int z);
    }
}
