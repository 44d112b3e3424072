// Stand-in for net.minecraft.nbt.NumericTag (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.nbt;

/** An NBT number; each kind converts to the others as Java casts do (floats round down). */
public abstract class NumericTag implements Tag {
    public abstract long getAsLong();

    public abstract int getAsInt();

    public abstract short getAsShort();

    public abstract byte getAsByte();

    public abstract double getAsDouble();

    public abstract float getAsFloat();

    public abstract Number getAsNumber();

    @Override
    public String getAsString() {
        return toString();
    }
}
