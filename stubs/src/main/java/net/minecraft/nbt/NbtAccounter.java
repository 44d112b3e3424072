// Stand-in for net.minecraft.nbt.NbtAccounter (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.nbt;

/** A size quota for reading NBT; the stand-in only keeps the limit. */
public class NbtAccounter {
    public long quota;

    public NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE, 512);
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota, 512);
    }
}
