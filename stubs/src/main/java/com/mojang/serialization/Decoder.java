// Stand-in for com.mojang.serialization.Decoder (DataFixerUpper): not the real class; only what tc4modern calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

/** Reads a value from data of some format; the pair's second part is what was left of the input. */
public interface Decoder<A> {
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default <T> DataResult<A> parse(Dynamic<T> input) {
        return parse(input.getOps(), input.getValue());
    }
}
