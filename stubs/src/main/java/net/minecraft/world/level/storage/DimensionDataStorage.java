// Stand-in for net.minecraft.world.level.storage.DimensionDataStorage (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.storage;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

import java.util.HashMap;
import java.util.Map;

/**
 * The saved data of one level by name. Nothing goes to disk: {@link #save()} writes each dirty entry to its tag in
 * {@link #savedTags}, from which a later {@code computeIfAbsent} after {@link #clearCache()} reads it back.
 */
public class DimensionDataStorage {
    public Map<String, SavedData> cache = new HashMap<>();
    public Map<String, CompoundTag> savedTags = new HashMap<>();
    public HolderLookup.Provider registries;

    public DimensionDataStorage(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            set(name, data);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null && savedTags.containsKey(name)) {
            data = factory.deserializer().apply(savedTags.get(name).copy(), registries);
            cache.put(name, data);
        }
        return (T) data;
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
    }

    public void save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (e.getValue().isDirty()) {
                savedTags.put(e.getKey(), e.getValue().save(new CompoundTag(), registries));
                e.getValue().setDirty(false);
            }
        }
    }

    /** Forgets the live objects (as a restart would) so that the next read loads the saved tags. */
    public void clearCache() {
        save();
        cache.clear();
    }
}
