// Stand-in for the host (Mojang DataFixerUpper), not its code: collects the fields of a map value.
package com.mojang.serialization;

public interface RecordBuilder<T> {
    RecordBuilder<T> add(String key, T value);

    /** The fields collected so far, added to the prefix map. */
    DataResult<T> build(T prefix);
}
