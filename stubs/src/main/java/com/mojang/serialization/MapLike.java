// Stand-in for the host (Mojang DataFixerUpper), not its code: read access to a map value.
package com.mojang.serialization;

import java.util.Map;

public interface MapLike<T> {
    /** The value under the key, or null. */
    T get(String key);

    static <T> MapLike<T> forMap(Map<T, T> map, DynamicOps<T> ops) {
        return key -> map.get(ops.createString(key));
    }
}
