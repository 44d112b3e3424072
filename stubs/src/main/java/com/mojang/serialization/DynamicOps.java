// Stand-in for com.mojang.serialization.DynamicOps (DataFixerUpper): not the real class; only what tc4modern calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

/** A data format (JSON, NBT...) as seen by codecs: how to build and take apart numbers, strings, lists and maps. */
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createString(String value);

    T createList(Stream<T> values);

    T createMap(Stream<Pair<T, T>> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    T remove(T input, String key);

    default T emptyMap() {
        return createMap(Stream.empty());
    }

    default T emptyList() {
        return createList(Stream.empty());
    }

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    default T createBoolean(boolean value) {
        return createByte((byte) (value ? 1 : 0));
    }

    default T createMap(Map<T, T> map) {
        return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())));
    }

    default Number getNumberValue(T input, Number defaultValue) {
        return getNumberValue(input).result().orElse(defaultValue);
    }

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    default DataResult<Consumer<Consumer<T>>> getList(T input) {
        return getStream(input).map(s -> {
            List<T> list = s.toList();
            return c -> list.forEach(c);
        });
    }

    default DataResult<MapLike<T>> getMap(T input) {
        return getMapValues(input).map(entries -> MapLike.forMap(entries.toList(), this));
    }

    default DataResult<T> get(T input, String key) {
        return getMap(input).flatMap(m -> {
            T v = m.get(key);
            return v == null ? DataResult.error(() -> "No key " + key + " in " + input) : DataResult.success(v);
        });
    }

    default DataResult<T> mergeToList(T list, T value) {
        if (list == null || list.equals(empty())) {
            return DataResult.success(createList(Stream.of(value)));
        }
        return getStream(list).map(s -> createList(Stream.concat(s, Stream.of(value))));
    }

    default DataResult<T> mergeToList(T list, List<T> values) {
        if (list == null || list.equals(empty())) {
            return DataResult.success(createList(values.stream()));
        }
        return getStream(list).map(s -> createList(Stream.concat(s, values.stream())));
    }

    default DataResult<T> mergeToMap(T map, T key, T value) {
        return mergeToMap(map, Map.of(key, value));
    }

    default DataResult<T> mergeToMap(T map, Map<T, T> values) {
        Map<T, T> out = new LinkedHashMap<>();
        if (map != null && !map.equals(empty())) {
            DataResult<Stream<Pair<T, T>>> old = getMapValues(map);
            if (old.isError()) {
                return DataResult.error(() -> "Not a map: " + map, map);
            }
            old.getOrThrow().forEach(p -> out.put(p.getFirst(), p.getSecond()));
        }
        out.putAll(values);
        return DataResult.success(createMap(out));
    }

    default RecordBuilder<T> mapBuilder() {
        return new RecordBuilder.MapBuilder<>(this);
    }

    /** Converts one value to another format, by its shape. */
    default <U> U convertTo(DynamicOps<U> outOps, T input) {
        // In DataFixerUpper every format implements convertTo itself. This stub's default instead
        // tests the input's shape in a fixed order: map, then list, then string, then number.
        // Booleans have no branch of their own, input equal to empty() becomes outOps.empty(), and
        // input matching no shape also becomes outOps.empty().
        if (input == null || input.equals(empty())) {
            return outOps.empty();
        }
        Optional<Stream<Pair<T, T>>> map = getMapValues(input).result();
        if (map.isPresent()) {
            return outOps.createMap(map.get().map(p -> Pair.of(convertTo(outOps, p.getFirst()), convertTo(outOps, p.getSecond()))));
        }
        Optional<Stream<T>> list = getStream(input).result();
        if (list.isPresent()) {
            List<U> out = new ArrayList<>();
            list.get().forEach(v -> out.add(convertTo(outOps, v)));
            return outOps.createList(out.stream());
        }
        Optional<String> s = getStringValue(input).result();
        if (s.isPresent()) {
            return outOps.createString(s.get());
        }
        Optional<Number> n = getNumberValue(input).result();
        if (n.isPresent()) {
            return outOps.createNumeric(n.get());
        }
        return outOps.empty();
    }

    default boolean compressMaps() {
        return false;
    }
}
