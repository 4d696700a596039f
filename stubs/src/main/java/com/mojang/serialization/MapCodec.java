// Stand-in for the host (Mojang DataFixerUpper), not its code: reads and writes a value as map fields.
package com.mojang.serialization;

import java.util.stream.Stream;

public abstract class MapCodec<A> implements MapDecoder<A>, MapEncoder<A> {
    public static <A> MapCodec<A> of(MapEncoder<A> encoder, MapDecoder<A> decoder) {
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return Stream.concat(encoder.keys(ops), decoder.keys(ops));
            }

            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                return decoder.decode(ops, input);
            }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return encoder.encode(input, ops, prefix);
            }

            @Override
            public String toString() {
                return "MapCodec[" + encoder + " " + decoder + "]";
            }
        };
    }
}
