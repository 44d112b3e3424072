// Stand-in for net.minecraft.network.syncher.SynchedEntityData (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The values an entity shares with its client copy. Ids are given per class as in the game: one past the highest id of the nearest
 * superclass that defined any. A {@code set} of a different value marks the item dirty; {@link #packDirty} collects those for
 * the client copy, which takes them with {@link #assignValues}.
 */
public class SynchedEntityData {
    public static final Map<Class<?>, Integer> ID_POOL = new HashMap<>();

    public final SyncedDataHolder entity;
    public final DataItem<?>[] itemsById;
    public boolean isDirty;

    public SynchedEntityData(SyncedDataHolder entity, DataItem<?>[] itemsById) {
        this.entity = entity;
        this.itemsById = itemsById;
    }

    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz, EntityDataSerializer<T> serializer) {
        int id;
        if (ID_POOL.containsKey(clazz)) {
            id = ID_POOL.get(clazz) + 1;
        } else {
            int parent = 0;
            for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ID_POOL.containsKey(c)) {
                    parent = ID_POOL.get(c) + 1;
                    break;
                }
            }
            id = parent;
        }
        if (id > 254) {
            throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        }
        ID_POOL.put(clazz, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    public <T> DataItem<T> getItem(EntityDataAccessor<T> accessor) {
        DataItem<?> item = accessor.id() < itemsById.length ? itemsById[accessor.id()] : null;
        if (item == null) {
            throw new IllegalArgumentException("Unknown data item " + accessor.id() + " for " + entity);
        }
        return (DataItem<T>) item;
    }

    public boolean hasItem(EntityDataAccessor<?> accessor) {
        return accessor.id() < itemsById.length && itemsById[accessor.id()] != null;
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        return getItem(accessor).value;
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = getItem(accessor);
        if (force || !java.util.Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            isDirty = true;
            entity.onSyncedDataUpdated(accessor);
        }
    }

    public boolean isDirty() {
        return isDirty;
    }

    /** The changed items since the last call (for the client copy), or null when nothing changed. */
    public List<DataValue<?>> packDirty() {
        if (!isDirty) {
            return null;
        }
        isDirty = false;
        List<DataValue<?>> list = new ArrayList<>();
        for (DataItem<?> item : itemsById) {
            if (item != null && item.dirty) {
                item.dirty = false;
                list.add(item.value());
            }
        }
        return list.isEmpty() ? null : list;
    }

    /** The items whose value differs from the defined default, or null when none does. */
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> list = new ArrayList<>();
        for (DataItem<?> item : itemsById) {
            if (item != null && !item.isSetToDefault()) {
                list.add(item.value());
            }
        }
        return list.isEmpty() ? null : list;
    }

    /** Takes values from the other side, then tells the holder about each changed item and the whole list. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> value : values) {
            // An id beyond the table, or one with no item, is skipped here. The value's serializer
            // is also not compared with the item's, whereas the game throws IllegalStateException
            // when the two serializers differ.
            DataItem item = value.id() < itemsById.length ? itemsById[value.id()] : null;
            if (item == null) {
                continue;
            }
            item.value = item.accessor.serializer().copy(value.value());
            entity.onSyncedDataUpdated(item.accessor);
        }
        entity.onSyncedDataUpdated(values);
    }

    public static class DataItem<T> {
        public final EntityDataAccessor<T> accessor;
        public final T initialValue;
        public T value;
        public boolean dirty;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initialValue = value;
            this.value = value;
        }

        public EntityDataAccessor<T> getAccessor() {
            return accessor;
        }

        public T getValue() {
            return value;
        }

        public void setValue(T value) {
            this.value = value;
        }

        public boolean isSetToDefault() {
            return java.util.Objects.equals(initialValue, value);
        }

        public DataValue<T> value() {
            return DataValue.create(accessor, value);
        }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        public static <T> DataValue<T> create(EntityDataAccessor<T> accessor, T value) {
            EntityDataSerializer<T> serializer = accessor.serializer();
            return new DataValue<>(accessor.id(), serializer, serializer.copy(value));
        }
    }

    public static class Builder {
        public final SyncedDataHolder entity;
        public final Map<Integer, DataItem<?>> items = new HashMap<>();

        public Builder(SyncedDataHolder entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (items.containsKey(accessor.id())) {
                throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            }
            items.put(accessor.id(), new DataItem<>(accessor, value));
            return this;
        }

        /**
         * A gap in the ids stays null here and fails only later, when getItem meets it. The game's
         * build throws IllegalStateException for any id the class registered but never defined.
         */
        public SynchedEntityData build() {
            int max = -1;
            for (int id : items.keySet()) {
                max = Math.max(max, id);
            }
            DataItem<?>[] array = new DataItem<?>[max + 1];
            items.forEach((id, item) -> array[id] = item);
            return new SynchedEntityData(entity, array);
        }
    }
}
