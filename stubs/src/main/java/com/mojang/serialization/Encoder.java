// Stand-in for the host (Mojang DataFixerUpper), not its code: only the encoder factory the callers use.
package com.mojang.serialization;

import java.util.stream.Stream;

public interface Encoder<A> {
    /** Writes no field. */
    static <A> MapEncoder<A> empty() {
        return new MapEncoder<>() {
            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return prefix;
            }

            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return Stream.empty();
            }
        };
    }
}
