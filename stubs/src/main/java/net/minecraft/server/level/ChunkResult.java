// Stand-in for net.minecraft.server.level.ChunkResult (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.server.level;

import org.jetbrains.annotations.Nullable;

import java.util.function.Supplier;

/** A chunk, or why it could not be had. */
public interface ChunkResult<T> {
    static <T> ChunkResult<T> of(T value) {
        return new Success<>(value);
    }

    static <T> ChunkResult<T> error(String error) {
        return new Fail<>(error);
    }

    boolean isSuccess();

    @Nullable
    T orElse(@Nullable T other);

    @Nullable
    String getError();

    default <E extends Throwable> T orElseThrow(Supplier<E> exceptionSupplier) throws E {
        if (isSuccess()) {
            return orElse(null);
        }
        throw exceptionSupplier.get();
    }

    record Success<T>(T value) implements ChunkResult<T> {
        @Override
        public boolean isSuccess() {
            return true;
        }

        @Override
        public T orElse(@Nullable T other) {
            return value;
        }

        @Override
        public String getError() {
            return null;
        }
    }

    record Fail<T>(String error) implements ChunkResult<T> {
        @Override
        public boolean isSuccess() {
            return false;
        }

        @Override
        public T orElse(@Nullable T other) {
            return other;
        }

        @Override
        public String getError() {
            return error;
        }
    }
}
