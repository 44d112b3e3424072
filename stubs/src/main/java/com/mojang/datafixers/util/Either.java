// Stand-in for com.mojang.datafixers.util.Either (DataFixerUpper): not the real class; only what tc4modern calls.
package com.mojang.datafixers.util;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

/** One of two values: a left or a right. */
public abstract class Either<L, R> {
    public Either() {
    }

    public abstract <T> T map(Function<? super L, ? extends T> l, Function<? super R, ? extends T> r);

    public abstract Optional<L> left();

    public abstract Optional<R> right();

    public static <L, R> Either<L, R> left(L value) {
        return new Left<>(value);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Right<>(value);
    }

    public <C> Either<C, R> mapLeft(Function<? super L, ? extends C> f) {
        return map(l -> left(f.apply(l)), Either::right);
    }

    public <C> Either<L, C> mapRight(Function<? super R, ? extends C> f) {
        return map(Either::left, r -> right(f.apply(r)));
    }

    public <C, D> Either<C, D> mapBoth(Function<? super L, ? extends C> f1, Function<? super R, ? extends D> f2) {
        return map(l -> left(f1.apply(l)), r -> right(f2.apply(r)));
    }

    public Either<L, R> ifLeft(Consumer<? super L> c) {
        left().ifPresent(c);
        return this;
    }

    public Either<L, R> ifRight(Consumer<? super R> c) {
        right().ifPresent(c);
        return this;
    }

    public Either<R, L> swap() {
        return map(Either::right, Either::left);
    }

    /**
     * On a right, DataFixerUpper throws a RuntimeException, wrapping the value if it is a
     * Throwable, whereas this stub throws IllegalStateException instead.
     */
    public L orThrow() {
        return left().orElseThrow(() -> new IllegalStateException("Not a left: " + this));
    }

    /** Both sides of one type: the value, whichever side it is. */
    public static <U> U unwrap(Either<? extends U, ? extends U> either) {
        return either.map(Function.identity(), Function.identity());
    }

    static final class Left<L, R> extends Either<L, R> {
        /**
         * Public and non-final here, unlike the private final field in DataFixerUpper, so
         * reassigning it changes equals and hashCode; Right.value below is the same.
         */
        public L value;

        Left(L value) {
            this.value = value;
        }

        @Override
        public <T> T map(Function<? super L, ? extends T> l, Function<? super R, ? extends T> r) {
            return l.apply(value);
        }

        @Override
        public Optional<L> left() {
            return Optional.of(value);
        }

        @Override
        public Optional<R> right() {
            return Optional.empty();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Left<?, ?> other && Objects.equals(value, other.value);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(value);
        }

        @Override
        public String toString() {
            return "Left[" + value + "]";
        }
    }

    static final class Right<L, R> extends Either<L, R> {
        public R value;

        Right(R value) {
            this.value = value;
        }

        @Override
        public <T> T map(Function<? super L, ? extends T> l, Function<? super R, ? extends T> r) {
            return r.apply(value);
        }

        @Override
        public Optional<L> left() {
            return Optional.empty();
        }

        @Override
        public Optional<R> right() {
            return Optional.of(value);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Right<?, ?> other && Objects.equals(value, other.value);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(value);
        }

        @Override
        public String toString() {
            return "Right[" + value + "]";
        }
    }
}
