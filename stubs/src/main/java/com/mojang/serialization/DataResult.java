// Stand-in for com.mojang.serialization.DataResult (DataFixerUpper): not the real class; only what tc4modern calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The outcome of encoding or decoding: a value, or an error message with perhaps a partial value. */
public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {
    static <R> DataResult<R> success(R value) {
        return new Success<>(value);
    }

    /**
     * The lifecycle argument is ignored, so the result is the same as success(value).
     * DataFixerUpper stores the lifecycle in the result; here, error(message, partial, lifecycle)
     * and setLifecycle drop it the same way.
     */
    static <R> DataResult<R> success(R value, Lifecycle lifecycle) {
        return new Success<>(value);
    }

    static <R> DataResult<R> error(Supplier<String> message) {
        return new Error<>(message, Optional.empty());
    }

    static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new Error<>(message, Optional.ofNullable(partial));
    }

    static <R> DataResult<R> error(Supplier<String> message, R partial, Lifecycle lifecycle) {
        return error(message, partial);
    }

    Optional<R> result();

    Optional<Error<R>> error();

    Optional<R> partialOrResult();

    <T> DataResult<T> map(Function<? super R, ? extends T> f);

    <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f);

    DataResult<R> mapError(java.util.function.UnaryOperator<String> f);

    default boolean isSuccess() {
        return this instanceof Success;
    }

    default boolean isError() {
        return this instanceof Error;
    }

    default R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    default <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (this instanceof Error<R> e) {
            throw exception.apply(e.message());
        }
        return ((Success<R>) this).value();
    }

    default <E extends Throwable> R getPartialOrThrow(Function<String, E> exception) throws E {
        if (this instanceof Error<R> e) {
            if (e.partialValue().isPresent()) {
                return e.partialValue().get();
            }
            throw exception.apply(e.message());
        }
        return ((Success<R>) this).value();
    }

    default R getPartialOrThrow() {
        return getPartialOrThrow(IllegalStateException::new);
    }

    default Optional<R> resultOrPartial(Consumer<String> onError) {
        error().ifPresent(e -> onError.accept(e.message()));
        return partialOrResult();
    }

    default Optional<R> resultOrPartial() {
        return partialOrResult();
    }

    default DataResult<R> ifSuccess(Consumer<? super R> c) {
        result().ifPresent(c);
        return this;
    }

    default DataResult<R> ifError(Consumer<? super Error<R>> c) {
        error().ifPresent(c);
        return this;
    }

    /**
     * Always returns this unchanged, since no result in this stub records a lifecycle. In
     * DataFixerUpper this call returns a result carrying the new Lifecycle.
     */
    default DataResult<R> setLifecycle(Lifecycle lifecycle) {
        return this;
    }

    default DataResult<R> setPartial(R partial) {
        return this instanceof Error<R> e ? new Error<>(e.messageSupplier(), Optional.ofNullable(partial)) : this;
    }

    default <R2, S> DataResult<S> apply2(java.util.function.BiFunction<R, R2, S> f, DataResult<R2> other) {
        return flatMap(a -> other.map(b -> f.apply(a, b)));
    }

    default R orElse(R other) {
        return result().orElse(other);
    }

    default R orElseGet(Supplier<? extends R> other) {
        return result().orElseGet(other);
    }

    record Success<R>(R value) implements DataResult<R> {
        @Override
        public Optional<R> result() {
            return Optional.ofNullable(value);
        }

        @Override
        public Optional<Error<R>> error() {
            return Optional.empty();
        }

        @Override
        public Optional<R> partialOrResult() {
            return Optional.ofNullable(value);
        }

        @Override
        public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
            return new Success<>(f.apply(value));
        }

        @Override
        public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) {
            return f.apply(value);
        }

        @Override
        public DataResult<R> mapError(java.util.function.UnaryOperator<String> f) {
            return this;
        }

        @Override
        public String toString() {
            return "DataResult.Success[" + value + "]";
        }
    }

    record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) implements DataResult<R> {
        public String message() {
            return messageSupplier.get();
        }

        @Override
        public Optional<R> result() {
            return Optional.empty();
        }

        @Override
        public Optional<Error<R>> error() {
            return Optional.of(this);
        }

        @Override
        public Optional<R> partialOrResult() {
            return partialValue;
        }

        @Override
        public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
            return new Error<>(messageSupplier, partialValue.map(f));
        }

        @Override
        public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) {
            if (partialValue.isPresent()) {
                DataResult<T> next = f.apply(partialValue.get());
                Optional<T> partial = next.partialOrResult();
                Supplier<String> msg = next instanceof Error<T> e ? () -> message() + "; " + e.message() : messageSupplier;
                return new Error<>(msg, partial);
            }
            return new Error<>(messageSupplier, Optional.empty());
        }

        @Override
        public DataResult<R> mapError(java.util.function.UnaryOperator<String> f) {
            return new Error<>(() -> f.apply(message()), partialValue);
        }

        @Override
        public String toString() {
            return "DataResult.Error['" + message() + "'" + partialValue.map(p -> ": " + p).orElse("") + "]";
        }
    }
}
