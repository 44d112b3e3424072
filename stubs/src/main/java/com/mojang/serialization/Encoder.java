// Stand-in for com.mojang.serialization.Encoder (DataFixerUpper): not the real class; only what tc4modern calls.
package com.mojang.serialization;

/** Turns a value into data of some format. */
public interface Encoder<A> {
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }
}
