// Stand-in for com.mojang.serialization.MapLike (DataFixerUpper): not the real class; only what tc4modern calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.List;
import java.util.stream.Stream;

/** The entries of a map value of some format, found by key. */
public interface MapLike<T> {
    T get(T key);

    T get(String key);

    Stream<Pair<T, T>> entries();

    /**
     * This takes a list of pairs, where the library's forMap takes a Map. Both get methods scan
     * the list in order, so when keys repeat, the first pair wins.
     */
    static <T> MapLike<T> forMap(List<Pair<T, T>> entries, DynamicOps<T> ops) {
        return new MapLike<>() {
            @Override
            public T get(T key) {
                for (Pair<T, T> p : entries) {
                    if (p.getFirst().equals(key)) {
                        return p.getSecond();
                    }
                }
                return null;
            }

            @Override
            public T get(String key) {
                for (Pair<T, T> p : entries) {
                    if (ops.getStringValue(p.getFirst()).result().map(key::equals).orElse(false)) {
                        return p.getSecond();
                    }
                }
                return null;
            }

            @Override
            public Stream<Pair<T, T>> entries() {
                return entries.stream();
            }

            @Override
            public String toString() {
                return "MapLike" + entries;
            }
        };
    }
}
