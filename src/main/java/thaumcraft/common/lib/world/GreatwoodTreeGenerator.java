package thaumcraft.common.lib.world;

import java.util.Random;

/**
 * The greatwood: a two-by-two trunk twelve to nineteen blocks tall under a wide domed crown, with
 * a few thick side branches that carry leaf clumps of their own. One tree in eight grown naturally
 * hides a spider den at its foot (the caller decides and {@link World#spiderDecorations} builds it).
 *
 * <p>The random source handed in is only asked for {@code nextInt(bound)} and {@code nextLong()}
 * (the caller routes those to the world generator's random); everything else is drawn from a
 * second random seeded from it, which is also passed on to the decorations.
 */
public class GreatwoodTreeGenerator {
    /** What a block counts as for the generator. */
    public enum Block {
        AIR, LEAVES, LOG, OTHER
    }

    /** The generator's view of the world, in whole-block coordinates. */
    public interface World {
        /** What is at the position. */
        Block func_147439_a(int x, int y, int z);

        /** Whether leaves may be put there. */
        boolean canReplaceLeaves(int x, int y, int z);

        /** Whether the tree may root in the block. */
        boolean soil(int x, int y, int z);

        /** Places leaves or a log; for logs the metadata gives the axis: 0 upright, 4 along x, 8 along z. */
        void place(int x, int y, int z, Block kind, int metadata);

        /** Builds the spider den at the foot of the tree, at (x, y, z) = the trunk's north-west base block. */
        void spiderDecorations(int x, int y, int z, Random incoming, Random tree);
    }

    /** Shortest trunk the tree is grown with; with less free space it is refused. */
    public static final int MIN_HEIGHT = 8;

    /**
     * Grows a greatwood whose trunk covers (x..x+1, z..z+1) from y up. The block below (x, y, z)
     * must be soil; the trunk is cut short at the first solid block above, and the tree is refused
     * when that leaves fewer than {@link #MIN_HEIGHT} blocks.
     */
    public boolean generate(World world, Random random, int x, int y, int z, boolean spiders) {
        if (!world.soil(x, y - 1, z)) return false;
        int height = 12 + random.nextInt(8);
        int free = 0;
        while (free < height && trunkOpen(world, x, y + free, z)) free++;
        if (free < MIN_HEIGHT) return false;
        height = free;
        Random tree = new Random(random.nextLong());

        int top = y + height;
        crown(world, tree, x, top, z);
        int branches = 3 + random.nextInt(3);
        int[][] ends = new int[branches][];
        for (int i = 0; i < branches; i++) {
            double angle = (i + tree.nextDouble() * 0.6) * Math.PI * 2.0 / branches;
            int from = y + (int) (height * (0.5 + tree.nextDouble() * 0.3));
            int reach = 3 + tree.nextInt(4);
            int ex = x + (int) Math.round(0.5 + Math.cos(angle) * reach);
            int ez = z + (int) Math.round(0.5 + Math.sin(angle) * reach);
            int ey = Math.min(top - 1, from + 1 + tree.nextInt(3));
            ends[i] = new int[]{ex, ey, ez, from};
            clump(world, tree, ex, ey, ez);
        }
        for (int dx = 0; dx < 2; dx++) {
            for (int dz = 0; dz < 2; dz++) {
                for (int i = 0; i < height; i++) world.place(x + dx, y + i, z + dz, Block.LOG, 0);
            }
        }
        for (int[] end : ends) branch(world, x, end[3], z, end[0], end[1], end[2]);
        if (spiders) world.spiderDecorations(x, y, z, random, tree);
        return true;
    }

    /** Whether all four trunk blocks at this level are free (air or leaves). */
    private static boolean trunkOpen(World world, int x, int y, int z) {
        for (int dx = 0; dx < 2; dx++) {
            for (int dz = 0; dz < 2; dz++) {
                Block block = world.func_147439_a(x + dx, y, z + dz);
                if (block != Block.AIR && block != Block.LEAVES) return false;
            }
        }
        return true;
    }

    /**
     * The dome over the trunk, centred between its four logs: from four below the top to two
     * above, radius 3, then 5 through the middle, narrowing to 2; edge blocks are thinned at
     * random so the outline is ragged.
     */
    private static void crown(World world, Random tree, int x, int top, int z) {
        for (int dy = -4; dy <= 2; dy++) {
            int radius = dy <= -3 ? 3 : dy <= 0 ? 5 : dy == 1 ? 4 : 2;
            leafDisc(world, tree, x + 1.0, top + dy, z + 1.0, radius);
        }
    }

    /** A three-high clump at a branch end: radius 2, 3, 2. */
    private static void clump(World world, Random tree, int x, int y, int z) {
        for (int dy = 0; dy < 3; dy++) leafDisc(world, tree, x + 0.5, y + dy, z + 0.5, dy == 1 ? 3 : 2);
    }

    private static void leafDisc(World world, Random tree, double cx, int y, double cz, int radius) {
        double inner = (radius - 0.5) * (radius - 0.5);
        double outer = (radius + 0.5) * (radius + 0.5);
        for (int bx = (int) Math.floor(cx - radius - 1); bx <= cx + radius + 1; bx++) {
            for (int bz = (int) Math.floor(cz - radius - 1); bz <= cz + radius + 1; bz++) {
                double ddx = bx + 0.5 - cx, ddz = bz + 0.5 - cz;
                double d = ddx * ddx + ddz * ddz;
                if (d > outer || d > inner && tree.nextFloat() < 0.35F) continue;
                if (world.canReplaceLeaves(bx, y, bz)) world.place(bx, y, bz, Block.LEAVES, 0);
            }
        }
    }

    /**
     * A log line from the trunk side nearest the end out to the end, laid along x or z by the way
     * it mostly runs, with an upright log wherever it climbs.
     */
    private static void branch(World world, int x, int from, int z, int ex, int ey, int ez) {
        int sx = ex > x ? x + 1 : x, sz = ez > z ? z + 1 : z;
        int dx = ex - sx, dy = ey - from, dz = ez - sz;
        int steps = Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz)));
        int sideways = Math.abs(dx) >= Math.abs(dz) ? 4 : 8;
        int lastY = from;
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            int bx = (int) Math.round(sx + dx * t), by = (int) Math.round(from + dy * t), bz = (int) Math.round(sz + dz * t);
            Block block = world.func_147439_a(bx, by, bz);
            if (block != Block.AIR && block != Block.LEAVES) return;
            world.place(bx, by, bz, Block.LOG, by != lastY ? 0 : sideways);
            lastY = by;
        }
    }
}
