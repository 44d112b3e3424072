// Stand-in for net.minecraft.core.QuartPos (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.core;

/** Biome ("quart") coordinates: a block coordinate divided by 4. */
public class QuartPos {
    public static final int BITS = 2;
    public static final int SIZE = 4;
    public static final int MASK = 3;

    public static int fromBlock(int block) {
        return block >> BITS;
    }

    public static int quartLocal(int block) {
        return block & MASK;
    }

    public static int toBlock(int quart) {
        return quart << BITS;
    }

    public static int fromSection(int section) {
        return section << 2;
    }

    public static int toSection(int quart) {
        return quart >> 2;
    }
}
