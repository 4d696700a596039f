// Stand-in for the host (Mojang DataFixerUpper), not its code: a value or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public abstract class DataResult<R> {
    private DataResult() {
    }

    public static <R> DataResult<R> success(R result) {
        return new Success<>(result);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new Error<>(message);
    }

    public abstract Optional<R> result();

    public abstract Optional<Error<R>> error();

    /** The value passed through the function; an error stays the same error. */
    public abstract <R2> DataResult<R2> map(Function<? super R, ? extends R2> function);

    private static final class Success<R> extends DataResult<R> {
        private final R result;

        private Success(R result) {
            this.result = result;
        }

        @Override
        public Optional<R> result() {
            return Optional.of(result);
        }

        @Override
        public Optional<Error<R>> error() {
            return Optional.empty();
        }

        @Override
        public <R2> DataResult<R2> map(Function<? super R, ? extends R2> function) {
            return new Success<>(function.apply(result));
        }
    }

    public static final class Error<R> extends DataResult<R> {
        private final Supplier<String> message;

        private Error(Supplier<String> message) {
            this.message = message;
        }

        public String message() {
            return message.get();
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
        public <R2> DataResult<R2> map(Function<? super R, ? extends R2> function) {
            return new Error<>(message);
        }
    }
}
