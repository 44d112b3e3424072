package thaumcraft.common.lib.world;

import java.util.ArrayDeque;

/**
 * Decides whether a leaf of a magical tree still hangs on its tree: it does while a sustaining
 * block (a log) can be reached from it by stepping through touching leaves, at most
 * {@link #RANGE} steps and never more than {@link #RANGE} blocks from the leaf on any axis. The
 * callers check that the 11 x 11 x 11 cube around the leaf is loaded before asking.
 */
public final class GreatwoodLeafDecay {
    /** Longest path of leaves a log still holds up. */
    public static final int RANGE = 4;

    /** The blocks around the leaf, by offset from it. */
    public interface View {
        /** Whether the block at the offset holds leaves up (a log). */
        boolean sustains(int x, int y, int z);

        /** Whether the block at the offset is a leaf, through which support carries. */
        boolean leaves(int x, int y, int z);
    }

    /** Breadth-first search from the leaf at offset (0, 0, 0) through face-touching leaves. */
    public static boolean supported(View view) {
        int size = 2 * RANGE + 1;
        int[][][] steps = new int[size][size][size];
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        steps[RANGE][RANGE][RANGE] = 1;
        queue.add(new int[]{0, 0, 0});
        while (!queue.isEmpty()) {
            int[] at = queue.poll();
            int walked = steps[at[0] + RANGE][at[1] + RANGE][at[2] + RANGE];
            for (int[] d : FACES) {
                int x = at[0] + d[0], y = at[1] + d[1], z = at[2] + d[2];
                if (Math.abs(x) > RANGE || Math.abs(y) > RANGE || Math.abs(z) > RANGE) continue;
                if (steps[x + RANGE][y + RANGE][z + RANGE] != 0) continue;
                if (view.sustains(x, y, z)) return true;
                steps[x + RANGE][y + RANGE][z + RANGE] = walked + 1;
                if (walked < RANGE && view.leaves(x, y, z)) queue.add(new int[]{x, y, z});
            }
        }
        return false;
    }

    private static final int[][] FACES = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    private GreatwoodLeafDecay() {
    }
}
