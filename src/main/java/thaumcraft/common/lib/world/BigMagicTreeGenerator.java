package thaumcraft.common.lib.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The big branching oak of the magical forest: a tall trunk with sloping branches that each end
 * in a round clump of leaves, plus a clump on the trunk top. The method names are the legacy ones
 * the forest feature calls: {@link #func_76487_a} sets the scale and {@link #func_76484_a} grows
 * the tree. Block access goes through {@link World}, in whole-block coordinates.
 */
public class BigMagicTreeGenerator {
    /** What a block counts as for the generator. */
    public enum Block {
        AIR, LEAVES, LOG, OTHER
    }

    /** The generator's view of the world. */
    public interface World {
        /** What is at the position. */
        Block func_147439_a(int x, int y, int z);

        /** Whether a tree may root in the block (the block below the trunk). */
        boolean soil(int x, int y, int z);

        /**
         * Places leaves or a log; for logs the metadata gives the axis: 0 upright, 4 along x,
         * 8 along z.
         */
        void place(int x, int y, int z, Block kind, int metadata);
    }

    /** Multiplies the trunk height. */
    public double heightScale = 1.0;
    /** Multiplies how far branches reach. */
    public double widthScale = 1.0;
    /** Multiplies the number of branches. */
    public double leafDensity = 1.0;

    /** Sets the height, width and branch-count scales (1, 1, 1 for a normal tree). */
    public void func_76487_a(double heightScale, double widthScale, double leafDensity) {
        this.heightScale = heightScale;
        this.widthScale = widthScale;
        this.leafDensity = leafDensity;
    }

    /**
     * Grows a tree on the block at (x, y, z), which must stand on soil. The trunk is cut short
     * where something solid is in the way, and the tree is refused if fewer than six blocks are
     * free; branches that would hit something are left out.
     */
    public boolean func_76484_a(World world, Random random, int x, int y, int z) {
        if (!world.soil(x, y - 1, z)) return false;
        int height = (int) ((8 + random.nextInt(8)) * heightScale);
        int free = 0;
        while (free < height && open(world, x, y + free, z)) free++;
        if (free < 6) return false;
        height = free;

        List<int[]> nodes = new ArrayList<>();
        int top = y + height - 1;
        nodes.add(new int[]{x, top, z, top});
        int count = (int) Math.max(1, (height - 4) * 1.2 * leafDensity);
        for (int i = 0; i < count; i++) {
            int ny = y + (int) (height * (0.4 + random.nextDouble() * 0.5));
            // Branches reach furthest at mid-crown and little near the top.
            double shape = 1.0 - Math.abs((ny - y) / (double) height - 0.6) * 1.5;
            double reach = widthScale * (1.5 + random.nextDouble() * height * 0.35) * Math.max(0.4, shape);
            double angle = random.nextDouble() * Math.PI * 2.0;
            int nx = x + (int) Math.round(Math.cos(angle) * reach);
            int nz = z + (int) Math.round(Math.sin(angle) * reach);
            int base = Math.max(y + 2, ny - (int) (reach * 0.5));
            if (base > top) base = top;
            if (clearLine(world, x, base, z, nx, ny, nz) && open(world, nx, ny + 2, nz)) nodes.add(new int[]{nx, ny, nz, base});
        }

        for (int[] node : nodes) clump(world, node[0], node[1], node[2]);
        for (int i = 0; i < height; i++) world.place(x, y + i, z, Block.LOG, 0);
        for (int i = 1; i < nodes.size(); i++) {
            int[] node = nodes.get(i);
            line(world, x, node[3], z, node[0], node[1], node[2]);
        }
        return true;
    }

    /** Whether a log may go there: air or leaves. */
    private static boolean open(World world, int x, int y, int z) {
        Block block = world.func_147439_a(x, y, z);
        return block == Block.AIR || block == Block.LEAVES;
    }

    /** Whether every block on the straight line between the two points, start excluded, is open. */
    private static boolean clearLine(World world, int x0, int y0, int z0, int x1, int y1, int z1) {
        int steps = Math.max(Math.abs(x1 - x0), Math.max(Math.abs(y1 - y0), Math.abs(z1 - z0)));
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            if (!open(world, (int) Math.round(x0 + (x1 - x0) * t), (int) Math.round(y0 + (y1 - y0) * t),
                    (int) Math.round(z0 + (z1 - z0) * t))) return false;
        }
        return true;
    }

    /** Lays logs along the line, turned along x or z where the branch runs mostly sideways. */
    private static void line(World world, int x0, int y0, int z0, int x1, int y1, int z1) {
        int dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        int steps = Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz)));
        int metadata = Math.abs(dy) >= Math.max(Math.abs(dx), Math.abs(dz)) ? 0 : Math.abs(dx) >= Math.abs(dz) ? 4 : 8;
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            int x = (int) Math.round(x0 + dx * t), y = (int) Math.round(y0 + dy * t), z = (int) Math.round(z0 + dz * t);
            if (open(world, x, y, z)) world.place(x, y, z, Block.LOG, metadata);
        }
    }

    /** A five-high ball of leaves resting on the node: radius 2 at the ends, 3 between. */
    private static void clump(World world, int x, int y, int z) {
        for (int dy = 0; dy < 5; dy++) {
            int radius = dy == 0 || dy == 4 ? 2 : 3;
            double limit = (radius + 0.5) * (radius + 0.5);
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (dx * dx + dz * dz <= limit && world.func_147439_a(x + dx, y + dy, z + dz) == Block.AIR) {
                        world.place(x + dx, y + dy, z + dz, Block.LEAVES, 0);
                    }
                }
            }
        }
    }
}
