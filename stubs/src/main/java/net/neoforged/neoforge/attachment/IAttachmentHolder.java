// Stand-in for net.neoforged.neoforge.attachment.IAttachmentHolder (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.attachment;

import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Supplier;

/**
 * Something that carries data attachments (entities, block entities, chunks, levels). The values are kept per holder
 * object; a missing value is created from the type's default on first read.
 */
public interface IAttachmentHolder {
    /** Attachment values by holder (weakly, so a removed holder's data goes with it). */
    Map<IAttachmentHolder, Map<AttachmentType<?>, Object>> STANDIN_DATA = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Values sit in the shared STANDIN_DATA map, found through the holder's equals and hashCode,
     * not in a field of the holder as in NeoForge; with create false a holder with nothing stored
     * gives null.
     */
    default Map<AttachmentType<?>, Object> standinAttachments(boolean create) {
        Map<AttachmentType<?>, Object> map = STANDIN_DATA.get(this);
        if (map == null && create) {
            map = new HashMap<>();
            STANDIN_DATA.put(this, map);
        }
        return map;
    }

    default boolean hasAttachments() {
        Map<AttachmentType<?>, Object> map = standinAttachments(false);
        return map != null && !map.isEmpty();
    }

    default boolean hasData(AttachmentType<?> type) {
        Map<AttachmentType<?>, Object> map = standinAttachments(false);
        return map != null && map.containsKey(type);
    }

    default <T> boolean hasData(Supplier<AttachmentType<T>> type) {
        return hasData(type.get());
    }

    @SuppressWarnings("unchecked")
    default <T> T getData(AttachmentType<T> type) {
        Map<AttachmentType<?>, Object> map = standinAttachments(true);
        T value = (T) map.get(type);
        if (value == null) {
            value = type.createDefault(this);
            map.put(type, value);
        }
        return value;
    }

    default <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    @SuppressWarnings("unchecked")
    default <T> Optional<T> getExistingData(AttachmentType<T> type) {
        Map<AttachmentType<?>, Object> map = standinAttachments(false);
        return map == null ? Optional.empty() : Optional.ofNullable((T) map.get(type));
    }

    default <T> Optional<T> getExistingData(Supplier<AttachmentType<T>> type) {
        return getExistingData(type.get());
    }

    @SuppressWarnings("unchecked")
    @Nullable
    default <T> T setData(AttachmentType<T> type, T data) {
        // A null value is stored here, while NeoForge rejects null data.
        return (T) standinAttachments(true).put(type, data);
    }

    @Nullable
    default <T> T setData(Supplier<AttachmentType<T>> type, T data) {
        return setData(type.get(), data);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    default <T> T removeData(AttachmentType<T> type) {
        Map<AttachmentType<?>, Object> map = standinAttachments(false);
        return map == null ? null : (T) map.remove(type);
    }

    @Nullable
    default <T> T removeData(Supplier<AttachmentType<T>> type) {
        return removeData(type.get());
    }
}
