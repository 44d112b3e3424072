// Stand-in for net.minecraft.world.level.saveddata.SavedData (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.saveddata;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.datafix.DataFixTypes;

import java.util.function.BiFunction;
import java.util.function.Supplier;

/** Data kept with a level under a name, written when dirty. */
public abstract class SavedData {
    public boolean dirty;

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    /** How a saved data is made new and read back. */
    public static class Factory<T extends SavedData> {
        public Supplier<T> constructor;
        public BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer;
        public DataFixTypes type;

        public Factory(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer, DataFixTypes type) {
            this.constructor = constructor;
            this.deserializer = deserializer;
            this.type = type;
        }

        public Supplier<T> constructor() {
            return constructor;
        }

        public BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer() {
            return deserializer;
        }

        public DataFixTypes type() {
            return type;
        }
    }
}
