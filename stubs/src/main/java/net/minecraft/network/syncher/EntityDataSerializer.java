// Stand-in for net.minecraft.network.syncher.EntityDataSerializer (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.network.syncher;

import java.util.function.UnaryOperator;

public interface EntityDataSerializer<T> {
    /** A copy of the value that the other side may keep (mutable values such as stacks and tags are copied). */
    T copy(T value);

    default EntityDataAccessor<T> createAccessor(int id) {
        return new EntityDataAccessor<>(id, this);
    }

    static <T> EntityDataSerializer<T> forValueType() {
        return value -> value;
    }

    static <T> EntityDataSerializer<T> copying(UnaryOperator<T> copier) {
        return copier::apply;
    }
}
