// Stand-in for the host (Mojang DataFixerUpper), not its code: writes a value as fields of a map.
package com.mojang.serialization;

import java.util.stream.Stream;

public interface MapEncoder<A> {
    <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix);

    <T> Stream<T> keys(DynamicOps<T> ops);
}
