/*
 * Int operator that can also map a run of packed 32-bit pixels between two native memory
 * addresses.
 */
package com.nordetix.lightspeed.client.texture;

import java.util.function.IntUnaryOperator;

public interface FastPaletteMapper extends IntUnaryOperator {
    void mapPixels(long sourcePointer, long targetPointer, int pixels);
}
