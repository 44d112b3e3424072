/*
 * Makes taint blocks fall. tryFall spawns a falling entity at the start cell when the area within
 * 32 blocks is loaded. Otherwise it removes the block and places it directly at the lowest cell it
 * can fall to. crustFall tries the block's own column first; if that fails and air is above, it
 * tries one random horizontal neighbour column.
 */
package thaumcraft.common.blocks;

import java.util.random.RandomGenerator;

public final class TaintFallingRules {

    public interface World {
        boolean canFallBelow(int x, int y, int z);

        /**
         * Unless a World overrides air and taint, these defaults make crustFall stop after its
         * first tryFall.
         */
        default boolean air(int x, int y, int z) {
            return false;
        }

        default boolean taint(int x, int y, int z) {
            return false;
        }

        boolean loadedArea(int x, int y, int z, int radius);

        void spawn(int spawnX, int spawnY, int spawnZ, int metadata, int sourceX, int sourceY, int sourceZ);

        void remove(int x, int y, int z);

        void place(int x, int y, int z, int metadata);
    }

    public static boolean tryFall(World world, int x, int y, int z, int sx, int sy, int sz, int meta) {
        if (world.canFallBelow(sx, sy - 1, sz) && sy >= 0) {
            if (world.loadedArea(sx, sy, sz, 32)) {
                // spawn gets the fall start and the original position; the original block is not
                // removed here.
                world.spawn(sx, sy, sz, meta, x, y, z);
                return true;
            }

            world.remove(x, y, z);
            // A start of sy 10 that can fall through 9 to 6 ends at 6; a column that reaches 0
            // removes the block with no placement.
            while (world.canFallBelow(sx, sy - 1, sz) && sy > 0) {
                sy--;
            }
            if (sy > 0) {
                world.place(sx, sy, sz, meta);
            }
        }
        // Only the entity path returns true; the direct placement returns false even though the
        // block moved.
        return false;
    }

    public static boolean crustFall(World world, int x, int y, int z, RandomGenerator random) {
        if (tryFall(world, x, y, z, x, y, z, 0)) {
            return true;
        }
        if (!world.air(x, y + 1, z)) {
            return false;
        }

        // dir 2 to 5 selects -z, +z, -x or +x.
        int dir = 2 + random.nextInt(4);
        int dx = dir == 4 ? -1 : dir == 5 ? 1 : 0;
        int dz = dir == 2 ? -1 : dir == 3 ? 1 : 0;
        boolean all = true;
        for (int i = 0; i < 4; i++) {
            // For heights y down to y - 3, the neighbour column must be air and the block's own
            // column must be taint.
            if (!world.air(x + dx, y - i, z + dz) || !world.taint(x, y - i, z)) {
                all = false;
                break;
            }
        }
        // tryFall removes the original block and places metadata 0 in the neighbour column.
        return all && tryFall(world, x, y, z, x + dx, y, z + dz, 0);
    }

    private TaintFallingRules() {
    }
}
