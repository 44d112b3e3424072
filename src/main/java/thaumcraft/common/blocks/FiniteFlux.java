/*
 * Moves a finite amount of flux between cells. tick first tries to move it one step along flow,
 * which is added to y: into a cell with room, into a displaceable cell, or through swapVertical.
 * Whatever remains is shared with the four horizontal neighbours that hold clearly less. Each
 * neighbour or target cell whose content changes is scheduled, so spreading goes on over later
 * ticks.
 */
package thaumcraft.common.blocks;

import java.util.random.RandomGenerator;

public final class FiniteFlux {

    public interface World {
        int quantity(int x, int y, int z);

        boolean displace(int x, int y, int z);

        boolean outside(int y);

        void set(int x, int y, int z, int quantity);

        void schedule(int x, int y, int z);

        boolean swapVertical(int x, int y, int z, int flow, int quantity);
    }

    /**
     * Returns the quantity if it is below free, or -1 to mark a cell that takes no more.
     */
    private static int below(World world, int x, int y, int z, int free) {
        int quantity = world.quantity(x, y, z);
        return quantity >= free ? -1 : quantity;
    }

    public static void tick(World world, int x, int y, int z, int flow, RandomGenerator random) {
        tick(world, x, y, z, flow, 8, random);
    }

    public static void tick(World world, int x, int y, int z, int flow, int maxPerBlock,
                            RandomGenerator random) {
        if (maxPerBlock < 1) throw new IllegalArgumentException("capacity");
        int quantity = world.quantity(x, y, z);
        if (quantity <= 0) return;
        int degenerate = quantity;

        int by = y + flow;
        if (world.outside(by)) {
            world.set(x, y, z, 0);
            return;
        }

        // With a maximum of 8, 5 below and 6 here, the cell below gets 8 and 3 stay here for the
        // sideways step.
        int down = below(world, x, by, z, maxPerBlock);
        if (down >= 0) {
            int fill = down + quantity;
            world.set(x, by, z, Math.min(maxPerBlock, fill));
            world.schedule(x, by, z);
            quantity = Math.max(0, fill - maxPerBlock);
            if (quantity == 0) {
                world.set(x, y, z, 0);
                return;
            }
        } else if (world.displace(x, by, z)) {
            world.set(x, by, z, quantity);
            world.schedule(x, by, z);
            world.set(x, y, z, 0);
            return;
        } else if (world.swapVertical(x, y, z, flow, quantity)) {
            return;
        }

        // changed is true only if the downward step took some flux, so the cell is rewritten only
        // then.
        boolean changed = quantity != degenerate;
        // A single unit never spreads sideways.
        if (quantity == 1) {
            if (changed) world.set(x, y, z, 1);
            return;
        }

        final int[][] directions = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        final int[] quantities = new int[4];
        int total = quantity;
        int count = 1;
        for (int i = 0; i < 4; i++) {
            int side_x = x + directions[i][0];
            int side_z = z + directions[i][1];
            // A displaceable neighbour is cleared to 0 first so that it can join the share.
            if (world.displace(side_x, y, side_z))
                world.set(side_x, y, side_z, 0);
            // A neighbour joins only if it holds at most quantity - 2, so two cells that differ by
            // one stay as they are.
            quantities[i] = below(world, side_x, y, side_z, quantity - 1);
            if (quantities[i] >= 0) {
                total += quantities[i];
                count++;
            }
        }

        if (count == 1) {
            if (changed) world.set(x, y, z, quantity);
            return;
        }

        // With 8 here and two empty neighbours joining, the total is 8, count is 3, each is 2 and
        // rem is 2.
        int each = total / count;
        int rem = total % count;
        for (int i = 0; i < 4; i++) {
            if (quantities[i] >= 0) {
                int fill = each;
                // When rem equals the shares left, every one must take an extra unit; otherwise an
                // extra unit goes at random while more than one is left. A final leftover of one
                // goes to the centre below, so the total is kept; the example ends 2, 3 and 3.
                if (rem == count || rem > 1 && random.nextInt(count - rem) != 0) {
                    fill++;
                    rem--;
                }
                // A neighbour whose share is unchanged is neither rewritten nor scheduled.
                if (fill != quantities[i]) {
                    int side_x = x + directions[i][0];
                    int side_z = z + directions[i][1];
                    world.set(side_x, y, side_z, fill);
                    world.schedule(side_x, y, side_z);
                }
                count--;
            }
        }

        if (rem > 0) each++;
        world.set(x, y, z, each);
    }

    private FiniteFlux() {
    }
}
