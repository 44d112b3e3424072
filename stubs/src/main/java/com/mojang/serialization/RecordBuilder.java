// Stand-in for com.mojang.serialization.RecordBuilder (DataFixerUpper): not the real class; only what tc4modern calls.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Collects the fields of one map value while a map codec encodes; {@link #build} merges them into a prefix. */
public interface RecordBuilder<T> {
    DynamicOps<T> ops();

    RecordBuilder<T> add(T key, T value);

    RecordBuilder<T> add(T key, DataResult<T> value);

    RecordBuilder<T> add(DataResult<T> key, DataResult<T> value);

    RecordBuilder<T> withErrorsFrom(DataResult<?> result);

    DataResult<T> build(T prefix);

    default RecordBuilder<T> add(String key, T value) {
        return add(ops().createString(key), value);
    }

    default RecordBuilder<T> add(String key, DataResult<T> value) {
        return add(ops().createString(key), value);
    }

    default <E> RecordBuilder<T> add(String key, E value, Encoder<E> encoder) {
        return add(key, encoder.encodeStart(ops(), value));
    }

    default DataResult<T> build(DataResult<T> prefix) {
        return prefix.flatMap(this::build);
    }

    /** The plain builder: an ordered map and the first error seen. */
    class MapBuilder<T> implements RecordBuilder<T> {
        public final DynamicOps<T> ops;
        public final Map<T, T> entries = new LinkedHashMap<>();
        public Supplier<String> error;

        public MapBuilder(DynamicOps<T> ops) {
            this.ops = ops;
        }

        @Override
        public DynamicOps<T> ops() {
            return ops;
        }

        @Override
        public RecordBuilder<T> add(T key, T value) {
            entries.put(key, value);
            return this;
        }

        @Override
        public RecordBuilder<T> add(T key, DataResult<T> value) {
            value.resultOrPartial(this::fail).ifPresent(v -> entries.put(key, v));
            return this;
        }

        @Override
        public RecordBuilder<T> add(DataResult<T> key, DataResult<T> value) {
            key.resultOrPartial(this::fail).ifPresent(k -> add(k, value));
            return this;
        }

        @Override
        public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
            result.error().ifPresent(e -> fail(e.message()));
            return this;
        }

        /**
         * Keeps only the first message and drops later failures. The real builder carries every
         * error, joined, in its result.
         */
        public void fail(String message) {
            if (error == null) {
                error = () -> message;
            }
        }

        @Override
        public DataResult<T> build(T prefix) {
            DataResult<T> merged = ops.mergeToMap(prefix == null ? ops.empty() : prefix, entries);
            return error == null ? merged : DataResult.error(error, merged.result().orElse(null));
        }
    }
}
