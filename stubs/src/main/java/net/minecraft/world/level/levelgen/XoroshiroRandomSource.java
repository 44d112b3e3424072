// Stand-in for net.minecraft.world.level.levelgen.XoroshiroRandomSource (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** Xoroshiro128++ seeded from a 64-bit seed through the Stafford mix, as the game's worldgen random. */
public class XoroshiroRandomSource implements RandomSource {
    public long seedLo;
    public long seedHi;
    public double nextNextGaussian;
    public boolean haveNextNextGaussian;

    public XoroshiroRandomSource(long seed) {
        setSeed(seed);
    }

    public XoroshiroRandomSource(long seedLo, long seedHi) {
        init(seedLo, seedHi);
    }

    private void init(long lo, long hi) {
        if ((lo | hi) == 0L) {
            lo = -7046029254386353131L;
            hi = 7640891576956012809L;
        }
        seedLo = lo;
        seedHi = hi;
        haveNextNextGaussian = false;
    }

    private static long mixStafford13(long z) {
        z = (z ^ z >>> 30) * -4658895280553007687L;
        z = (z ^ z >>> 27) * -7723592293110705685L;
        return z ^ z >>> 31;
    }

    @Override
    public RandomSource fork() {
        return new XoroshiroRandomSource(nextLong(), nextLong());
    }

    @Override
    public void setSeed(long seed) {
        long lo = seed ^ 7640891576956012809L;
        long hi = lo + -7046029254386353131L;
        init(mixStafford13(lo), mixStafford13(hi));
    }

    @Override
    public long nextLong() {
        long l = seedLo, m = seedHi;
        long n = Long.rotateLeft(l + m, 17) + l;
        m ^= l;
        seedLo = Long.rotateLeft(l, 49) ^ m ^ m << 21;
        seedHi = Long.rotateLeft(m, 28);
        return n;
    }

    @Override
    public int nextInt() {
        return (int) nextLong();
    }

    @Override
    public int nextInt(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
        long l = Integer.toUnsignedLong(nextInt());
        long m = l * (long) bound;
        long n = m & 4294967295L;
        if (n < (long) bound) {
            for (int i = Integer.remainderUnsigned(~bound + 1, bound); n < (long) i; n = m & 4294967295L) {
                l = Integer.toUnsignedLong(nextInt());
                m = l * (long) bound;
            }
        }
        return (int) (m >> 32);
    }

    @Override
    public boolean nextBoolean() {
        return (nextLong() & 1L) != 0L;
    }

    @Override
    public float nextFloat() {
        return nextBits(24) * 5.9604645E-8F;
    }

    @Override
    public double nextDouble() {
        return nextBits(53) * 1.110223E-16F;
    }

    @Override
    public double nextGaussian() {
        if (haveNextNextGaussian) {
            haveNextNextGaussian = false;
            return nextNextGaussian;
        }
        double v1, v2, s;
        do {
            v1 = 2.0 * nextDouble() - 1.0;
            v2 = 2.0 * nextDouble() - 1.0;
            s = v1 * v1 + v2 * v2;
        } while (s >= 1.0 || s == 0.0);
        double multiplier = Math.sqrt(-2.0 * Math.log(s) / s);
        nextNextGaussian = v2 * multiplier;
        haveNextNextGaussian = true;
        return v1 * multiplier;
    }

    private long nextBits(int bits) {
        return nextLong() >>> 64 - bits;
    }
}
