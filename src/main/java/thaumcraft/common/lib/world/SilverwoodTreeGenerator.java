package thaumcraft.common.lib.world;

import java.util.Random;

/**
 * The silverwood: a tall, straight pale trunk braced by four root logs at its foot, a knot
 * halfway up that holds an aura node, and a round crown. Shimmerleaf may sprout around its base.
 *
 * <p>The random source is only asked for {@code nextInt(bound)}, {@code nextBoolean()} and
 * {@code nextLong()}, the calls the caller routes to the world generator's random.
 */
public class SilverwoodTreeGenerator {
    /** Log metadata: the axis in bits 2 and 3 (0 upright, 4 along x, 8 along z), the kind in bits 0 and 1. */
    public static final int UPRIGHT = 0, ALONG_X = 4, ALONG_Z = 8, KNOT = 2;

    /** The generator's view of the world, in whole-block coordinates. */
    public interface World {
        /** Whether a trunk log may go there (air, leaves or a replaceable plant). */
        boolean passable(int x, int y, int z);

        /** Whether the tree may root in the block. */
        boolean soil(int x, int y, int z);

        boolean canBeReplacedByLeaves(int x, int y, int z);

        /** Places a log of the given metadata (see {@link #UPRIGHT}, {@link #KNOT}...). */
        void log(int x, int y, int z, int metadata);

        void leaves(int x, int y, int z);

        /** Rolls and stores the aura node of the knot just placed there. */
        void knotNode(int x, int y, int z, Random random);

        /** Tries to grow a shimmerleaf there; the world checks the spot. */
        void shimmerleaf(int x, int y, int z, Random random);
    }

    public final int minimumHeight;
    public final int randomHeight;

    /**
     * @param notifyBlocks whether the tree is grown by a player (true) rather than by world
     *                     generation; the caller's {@link World} already applies the matching
     *                     block update flags, so the generator needs nothing more from it
     */
    public SilverwoodTreeGenerator(boolean notifyBlocks, int minimumHeight, int randomHeight) {
        this.minimumHeight = minimumHeight;
        this.randomHeight = randomHeight;
    }

    /**
     * Grows a silverwood on the block at (x, y, z): {@code minimumHeight} plus up to
     * {@code randomHeight - 1} blocks tall. Refused unless it stands on soil, fits between the
     * build limits and has a free trunk column.
     */
    public boolean generate(World world, Random random, int x, int y, int z, int minBuildHeight, int maxBuildHeight) {
        int height = minimumHeight + random.nextInt(Math.max(1, randomHeight));
        if (y <= minBuildHeight || y + height + 2 >= maxBuildHeight) return false;
        if (!world.soil(x, y - 1, z)) return false;
        for (int i = 0; i < height; i++) if (!world.passable(x, y + i, z)) return false;

        int top = y + height;
        for (int dy = -3; dy <= 1; dy++) {
            int radius = dy == -3 || dy == 1 ? 2 : 3;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    int d = dx * dx + dz * dz;
                    if (d > radius * radius + 1) continue;
                    // Corners of the wider layers are thinned at random.
                    if (d == radius * radius + 1 && random.nextBoolean()) continue;
                    if (world.canBeReplacedByLeaves(x + dx, top + dy, z + dz)) world.leaves(x + dx, top + dy, z + dz);
                }
            }
        }

        int knot = y + height / 2;
        for (int i = 0; i < height; i++) world.log(x, y + i, z, y + i == knot ? KNOT : UPRIGHT);
        world.knotNode(x, knot, z, random);

        int roots = 1 + random.nextInt(2);
        int[][] sides = {{1, 0, ALONG_X}, {-1, 0, ALONG_X}, {0, 1, ALONG_Z}, {0, -1, ALONG_Z}};
        for (int[] side : sides) {
            int rx = x + side[0], rz = z + side[1];
            for (int i = 0; i < roots; i++) {
                if (world.passable(rx, y + i, rz)) world.log(rx, y + i, rz, i == 0 ? side[2] : UPRIGHT);
            }
        }

        for (int i = 0; i < 4; i++) {
            world.shimmerleaf(x + random.nextInt(9) - 4, y, z + random.nextInt(9) - 4, random);
        }
        return true;
    }
}
