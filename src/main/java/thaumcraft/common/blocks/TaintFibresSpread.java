/*
 * Decides how taint fibres grow, harden nearby blocks and spread tainted biome, reading and
 * changing the world only through the World callbacks. tick drives the other two methods: it tries
 * biomeSpread, then either removes the block or picks a random nearby target and passes it to
 * spread. If that target cannot take fibres, tick falls back to solid tainting and the spore step.
 * Every fibre placement in spread, every biome change and every solid taint is followed by a
 * schedule call.
 */
package thaumcraft.common.blocks;

import java.util.random.RandomGenerator;

/**
 * Fibre and biome spread rules for taint. The world is reached only through
 * {@link World}.
 */
public final class TaintFibresSpread {

    public interface World {
        // biome + neighbour queries
        boolean taintedBiome(int x, int z);
        void taintBiome(int x, int z);
        int adjacentTaint(int x, int y, int z);
        boolean onlyAdjacentToTaint(int x, int y, int z);
        boolean adjacentSolid(int x, int y, int z);
        boolean liquid(int x, int y, int z);
        boolean fibreReplaceable(int x, int y, int z);
        boolean air(int x, int y, int z);
        boolean solidTop(int x, int y, int z);
        boolean woodOrCactusOrGourd(int x, int y, int z);
        boolean groundOrSandOrClayOrPlant(int x, int y, int z);

        // effects
        void fibres(int x, int y, int z, int kind);
        void solidTaint(int x, int y, int z, int kind);
        void remove(int x, int y, int z);
        void schedule(int x, int y, int z);
        void spore(int x, int y, int z);
        boolean hasSpore(int x, int y, int z);
    }

    /** Places fibres at the given spot if it can hold them; returns whether it did. */
    public static boolean spread(World w, int x, int y, int z, RandomGenerator r) {
        if (w.adjacentSolid(x, y, z) && !w.onlyAdjacentToTaint(x, y, z) && !w.liquid(x, y, z)
                && w.fibreReplaceable(x, y, z)) {
            int kind = 0;
            // Only about one placement in ten can grow past kind 0, and only with air above and a
            // solid top below; then kind 1 has odds 9/10, kind 2 1/10 × 10/12 ≈ 8.3% and kind 3
            // 1/10 × 2/12 ≈ 1.7%.
            if (r.nextInt(10) == 0 && w.air(x, y + 1, z) && w.solidTop(x, y - 1, z)) {
                kind = r.nextInt(10) < 9 ? 1 : (r.nextInt(12) < 10 ? 2 : 3);
            }
            w.fibres(x, y, z, kind);
            w.schedule(x, y, z);
            return true;
        }
        return false;
    }

    /** Chance (1 in tx * 5) to taint the biome of a neighbouring column once at least 2 tainted neighbours. */
    public static void biomeSpread(World w, int x, int y, int z, int tx, RandomGenerator r) {
        // The guard stops nextInt from getting a bound of zero or less, which would throw; tx of
        // 200 gives a 1-in-1000 roll.
        if (tx > 0) {
            // Offsets run from -1 to 1 on both axes, so the chosen column can be this block's own.
            int xx = r.nextInt(3) - 1;
            int zz = r.nextInt(3) - 1;
            // The random roll is drawn only when the biome check passes, so how many random
            // numbers are used depends on world state.
            if (!w.taintedBiome(x + xx, z + zz)
                    && r.nextInt(tx * 5) == 0
                    && w.adjacentTaint(x, y, z) >= 2) {
                w.taintBiome(x + xx, z + zz);
                w.schedule(x, y, z);
            }
        }
    }

    /** One scheduled tick: biome spread, self-clear, growth, solid-block tainting and spores. */
    public static void tick(World w, int x, int y, int z, int size, int tx, boolean spores, RandomGenerator r) {
        biomeSpread(w, x, y, z, tx, r);
        // Because biomeSpread runs first, an offset of 0,0 can taint this column and keep the
        // block from being removed on the same tick.
        if ((size == 0 && w.onlyAdjacentToTaint(x, y, z)) || !w.taintedBiome(x, z)) {
            w.remove(x, y, z);
        } else {
            int xx = x + r.nextInt(3) - 1;
            // nextInt(5) - 3 gives -3..1, so targets lean downward: for y=64 the height is 61 to
            // 65.
            int yy = y + r.nextInt(5) - 3;
            int zz = z + r.nextInt(3) - 1;
            if (w.taintedBiome(xx, zz) && !spread(w, xx, yy, zz, r)) {
                int near = w.adjacentTaint(xx, yy, zz);
                boolean wood = w.woodOrCactusOrGourd(xx, yy, zz);
                boolean dirt = !w.air(xx, yy, zz) && w.groundOrSandOrClayOrPlant(xx, yy, zz);
                if (near >= 2 && wood) {
                    w.solidTaint(xx, yy, zz, 0);
                    w.schedule(xx, yy, zz);
                }
                // The two checks are independent, so a target that is both wood-like and
                // ground-like with three or more tainted neighbours gets kind 0 and then kind 1.
                if (near >= 3 && dirt) {
                    w.solidTaint(xx, yy, zz, 1);
                    w.schedule(xx, yy, zz);
                }
                // This step changes this block, not the target: size 3 may become kind 4 with a
                // spore above, and size 4 without a spore above goes back to kind 3.
                if (size == 3 && spores && r.nextInt(10) == 0 && w.air(x, y + 1, z)) {
                    w.fibres(x, y, z, 4);
                    w.spore(x, y + 1, z);
                } else if (size == 4 && !w.hasSpore(x, y + 1, z)) {
                    w.fibres(x, y, z, 3);
                }
            }
        }
    }

    private TaintFibresSpread() {}
}
