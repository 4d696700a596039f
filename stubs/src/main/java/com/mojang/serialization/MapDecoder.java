// Stand-in for the host (Mojang DataFixerUpper), not its code: reads a value from the fields of a map.
package com.mojang.serialization;

import java.util.stream.Stream;

public interface MapDecoder<A> {
    <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input);

    <T> Stream<T> keys(DynamicOps<T> ops);
}
