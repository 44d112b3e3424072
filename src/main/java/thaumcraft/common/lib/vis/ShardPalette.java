/*
 * Holds shard tint colors and rolls shard drop counts.
 */
package thaumcraft.common.lib.vis;

import java.util.Random;

public final class ShardPalette {

    public static final int[] COLORS = {
            0xFFFFFF, 0xFFFF7E, 0xFF3C01, 0x90FF, 0xA000, 0xEECCFF, 0x555577
    };

    /**
     * Offset by one: variant -1 reads the first color, variant 5 the last.
     */
    public static int color(int variant) {
        return COLORS[variant + 1];
    }

    /**
     * Returns 1 to 2 + fortune inclusive.
     */
    public static int drops(Random random, int fortune) {
        return 1 + random.nextInt(2 + fortune);
    }
}
