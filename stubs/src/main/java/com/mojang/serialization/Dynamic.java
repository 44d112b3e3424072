// Stand-in for com.mojang.serialization.Dynamic (DataFixerUpper): not the real class; only what tc4modern calls.
package com.mojang.serialization;

/** A value together with the format it is in. */
public class Dynamic<T> {
    public DynamicOps<T> ops;
    public T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public DynamicOps<T> getOps() {
        return ops;
    }

    public T getValue() {
        return value;
    }

    public <U> Dynamic<U> convert(DynamicOps<U> outOps) {
        return new Dynamic<>(outOps, ops.convertTo(outOps, value));
    }
}
