// Stand-in for net.minecraft.util.StringRepresentable (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.util;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.function.Supplier;

/** Something with a lowercase name used in data files and block state properties. */
public interface StringRepresentable {
    String getSerializedName();

    /** A codec for an enum by its serialized names. */
    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnum(Supplier<E[]> values) {
        return new EnumCodec<>(values.get());
    }

    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnumWithMapping(Supplier<E[]> values,
            java.util.function.Function<String, String> keyMapper) {
        return new EnumCodec<>(values.get());
    }

    /** Reads and writes enum constants by name. */
    class EnumCodec<E extends Enum<E> & StringRepresentable> implements Codec<E> {
        public final E[] values;

        public EnumCodec(E[] values) {
            this.values = values;
        }

        public E byName(String name) {
            for (E e : values) {
                if (e.getSerializedName().equals(name)) {
                    return e;
                }
            }
            return null;
        }

        public E byName(String name, E fallback) {
            E e = byName(name);
            return e == null ? fallback : e;
        }

        @Override
        public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createString(input.getSerializedName()));
        }

        @Override
        public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).flatMap(s -> {
                E e = byName(s);
                return e == null ? DataResult.error(() -> "Unknown element name: " + s) : DataResult.success(Pair.of(e, ops.empty()));
            });
        }
    }
}
