// Stand-in for the host (Mojang DataFixerUpper), not its code: only the decoder factory the callers use.
package com.mojang.serialization;

import java.util.function.Supplier;
import java.util.stream.Stream;

public interface Decoder<A> {
    /** Reads no field and gives the supplier's value. */
    static <A> MapDecoder<A> unit(Supplier<A> value) {
        return new MapDecoder<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                return DataResult.success(value.get());
            }

            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return Stream.empty();
            }
        };
    }
}
