// Stand-in for DataFixerUpper's Either: a value that is one of two types (written from the mod's calls).
package com.mojang.datafixers.util;

import java.util.function.Function;

public abstract sealed class Either<L, R> {
    public static <L, R> Either<L, R> left(L value) {
        return new Left<>(value);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Right<>(value);
    }

    public abstract <T> T map(Function<? super L, ? extends T> left, Function<? super R, ? extends T> right);

    /**
     * Unlike DataFixerUpper's Left and Right, which compare by value, these stub classes keep
     * Object's identity equals and hashCode.
     */
    private static final class Left<L, R> extends Either<L, R> {
        private final L value;

        Left(L value) {
            this.value = value;
        }

        @Override
        public <T> T map(Function<? super L, ? extends T> left, Function<? super R, ? extends T> right) {
            return left.apply(value);
        }

        @Override
        public String toString() {
            return "Left[" + value + "]";
        }
    }

    private static final class Right<L, R> extends Either<L, R> {
        private final R value;

        Right(R value) {
            this.value = value;
        }

        @Override
        public <T> T map(Function<? super L, ? extends T> left, Function<? super R, ? extends T> right) {
            return right.apply(value);
        }

        @Override
        public String toString() {
            return "Right[" + value + "]";
        }
    }
}
