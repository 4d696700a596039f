// Stand-in for the host (Mojang DataFixerUpper), not its code: the common type of DFU's map codecs.
package com.mojang.serialization.codecs;

public interface BaseMapCodec<K, V> {
}
