// Stand-in for the host (Mojang DataFixerUpper), not its code: reads and writes values of one data format.
package com.mojang.serialization;

public interface DynamicOps<T> {
    T createString(String value);

    DataResult<String> getStringValue(T input);

    /** A builder of a map value in this format. */
    RecordBuilder<T> mapBuilder();
}
