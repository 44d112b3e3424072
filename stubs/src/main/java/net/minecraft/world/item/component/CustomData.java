// Stand-in for net.minecraft.world.item.component.CustomData (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item.component;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import java.util.function.Consumer;

/** A free NBT compound kept on a stack; every read hands out a copy, so a change must be set back. */
public class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());

    public final CompoundTag tag;

    public CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    /** Copies the stack's compound (or an empty one), lets {@code updater} change it and stores it back; empty removes it. */
    public static void update(DataComponentType<CustomData> componentType, ItemStack stack, Consumer<CompoundTag> updater) {
        CustomData data = stack.getOrDefault(componentType, EMPTY).update(updater);
        if (data.tag.isEmpty()) {
            stack.remove(componentType);
        } else {
            stack.set(componentType, data);
        }
    }

    public static void set(DataComponentType<CustomData> componentType, ItemStack stack, CompoundTag tag) {
        if (tag.isEmpty()) {
            stack.remove(componentType);
        } else {
            stack.set(componentType, of(tag));
        }
    }

    public CustomData update(Consumer<CompoundTag> updater) {
        CompoundTag copy = tag.copy();
        updater.accept(copy);
        return new CustomData(copy);
    }

    public boolean matchedBy(CompoundTag other) {
        for (String key : other.getAllKeys()) {
            if (!other.get(key).equals(tag.get(key))) {
                return false;
            }
        }
        return true;
    }

    public boolean contains(String key) {
        return tag.contains(key);
    }

    public int size() {
        return tag.size();
    }

    public boolean isEmpty() {
        return tag.isEmpty();
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }

    /** The stored compound itself: callers must not change it. */
    public CompoundTag getUnsafe() {
        return tag;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof CustomData d && tag.equals(d.tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }

    @Override
    public String toString() {
        return tag.toString();
    }
}
