// Stand-in for net.minecraft.world.level.levelgen.WorldgenRandom (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** The random of world generation: wraps another source and derives the per-chunk and per-feature seeds. */
public class WorldgenRandom extends LegacyRandomSource {
    public final RandomSource randomSource;
    public int count;

    public WorldgenRandom(RandomSource randomSource) {
        super(0L);
        this.randomSource = randomSource;
    }

    public int getCount() {
        return count;
    }

    @Override
    public RandomSource fork() {
        return randomSource.fork();
    }

    @Override
    public int next(int bits) {
        ++count;
        return randomSource instanceof LegacyRandomSource legacy ? legacy.next(bits) : (int) (randomSource.nextLong() >>> 64 - bits);
    }

    @Override
    public void setSeed(long seed) {
        if (randomSource != null) randomSource.setSeed(seed);
    }

    public long setDecorationSeed(long levelSeed, int minChunkBlockX, int minChunkBlockZ) {
        setSeed(levelSeed);
        long a = nextLong() | 1L;
        long b = nextLong() | 1L;
        long seed = (long) minChunkBlockX * a + (long) minChunkBlockZ * b ^ levelSeed;
        setSeed(seed);
        return seed;
    }

    public void setFeatureSeed(long decorationSeed, int index, int decorationStep) {
        setSeed(decorationSeed + (long) index + (long) (10000 * decorationStep));
    }

    public void setLargeFeatureSeed(long baseSeed, int chunkX, int chunkZ) {
        setSeed(baseSeed);
        long a = nextLong(), b = nextLong();
        setSeed((long) chunkX * a ^ (long) chunkZ * b ^ baseSeed);
    }

    public static RandomSource seedSlimeChunk(int chunkX, int chunkZ, long levelSeed, long salt) {
        return RandomSource.create(levelSeed + (long) (chunkX * chunkX * 4987142) + (long) (chunkX * 5947611)
                + (long) (chunkZ * chunkZ) * 4392871L + (long) (chunkZ * 389711) ^ salt);
    }
}
