// Stand-in for net.minecraft.nbt.EndTag (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.nbt;

import java.io.DataOutput;

/** The end marker of a compound in binary NBT; also the element type of an empty list. */
public class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    @Override
    public byte getId() {
        return TAG_END;
    }

    @Override
    public EndTag copy() {
        return this;
    }

    @Override
    public void write(DataOutput out) {
    }

    @Override
    public String toString() {
        return "END";
    }
}
