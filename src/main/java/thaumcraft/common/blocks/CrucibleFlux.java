/*
 * Spills flux from a crucible on one call in four. It places flux above if that cell is air, or
 * else raises the level of flux already above while it is below 7. Failing both, it tries one
 * random cell of the 3×3×3 cube around the crucible and places flux only if that cell is air.
 */
package thaumcraft.common.blocks;

import java.util.random.RandomGenerator;

public final class CrucibleFlux {

    public interface World {
        boolean air(int x, int y, int z);

        int fluxMetadata(int x, int y, int z);

        void increment(int x, int y, int z, int metadata);

        void place(int x, int y, int z, boolean fluxGas);

    }

    public static void spill(World world, int x, int y, int z, RandomGenerator random) {
        if (random.nextInt(4) != 0)
            return;

        if (world.air(x, y + 1, z)) {
            // fluxGas is chosen at even odds.
            world.place(x, y + 1, z, random.nextBoolean());
            return;
        }

        // Metadata of 7 or more, or a negative value, falls through to the random neighbour.
        int meta = world.fluxMetadata(x, y + 1, z);
        if (meta >= 0 && meta < 7) {
            world.increment(x, y + 1, z, meta + 1);
            return;
        }

        int rx = x - 1 + random.nextInt(3);
        int ry = y - 1 + random.nextInt(3);
        int rz = z - 1 + random.nextInt(3);
        if (world.air(rx, ry, rz)) {
            world.place(rx, ry, rz, random.nextBoolean());
        }
    }

    private CrucibleFlux() {
    }
}
