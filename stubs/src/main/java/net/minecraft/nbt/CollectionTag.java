// Stand-in for net.minecraft.nbt.CollectionTag (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.nbt;

import java.util.AbstractList;

/** A list-like NBT value: a list of tags or a numeric array. */
public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
    public abstract boolean setTag(int index, Tag tag);

    public abstract boolean addTag(int index, Tag tag);

    public abstract byte getElementType();

    @Override
    public abstract T set(int index, T tag);

    @Override
    public abstract void add(int index, T tag);

    @Override
    public abstract T remove(int index);
}
