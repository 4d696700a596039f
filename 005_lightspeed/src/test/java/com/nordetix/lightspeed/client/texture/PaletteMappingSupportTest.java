/*
 * Checks that the mapper returned by createPaletteMapping matches the plain rule in perPixel, both
 * one pixel at a time and in bulk over native memory, writing to a separate buffer and in place.
 * Seeded palettes of 8 and 60 colours each include a transparent entry and a duplicated RGB. Test
 * pixels mix fully random values, repeats of the previous pixel, and palette colours with random
 * alpha. Source and target arrays of different lengths must be rejected.
 */
package com.nordetix.lightspeed.client.texture;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.IntUnaryOperator;

import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.LoggerFactory;

class PaletteMappingSupportTest {
    @Test
    void bulkAndSingleMappingEqualAPerPixelLoop() {
        // A fixed seed makes any mismatch reproducible.
        Random random = new Random(11);
        // 8 colours take the linear mapper, 60 the hash map.
        for (int paletteSize : new int[] {8, 60}) {
            int[] source = new int[paletteSize];
            int[] target = new int[paletteSize];
            for (int index = 0; index < paletteSize; index++) {
                // Each source entry is forced opaque; the two entries after the loop are the
                // deliberate exceptions.
                source[index] = 0xFF000000 | random.nextInt(0x1000000);
                target[index] = random.nextInt();
            }
            source[1] = 0x00123456;                  // transparent: never a key
            // Alpha 0x80 is nonzero, so this entry still counts as a key before index 3 overrides
            // it.
            source[2] = 0x80000000 | source[3] & 0xFFFFFF; // same RGB twice: the later index wins
            IntUnaryOperator mapper = PaletteMappingSupport.createPaletteMapping(source, target, LoggerFactory.getLogger("test"));
            FastPaletteMapper fast = assertInstanceOf(FastPaletteMapper.class, mapper);

            int[] pixels = new int[512];
            for (int index = 0; index < pixels.length; index++) {
                // pick 0 gives a random colour, pick 1 repeats the previous pixel (index 0 falls
                // through to the palette branch), and picks 2 and 3 give a palette RGB with random
                // alpha.
                int pick = random.nextInt(4);
                pixels[index] = pick == 0 ? random.nextInt()
                        : pick == 1 && index > 0 ? pixels[index - 1]
                        : random.nextInt(256) << 24 | source[random.nextInt(paletteSize)] & 0xFFFFFF;
            }
            int[] expected = new int[pixels.length];
            for (int index = 0; index < pixels.length; index++) {
                expected[index] = perPixel(source, target, pixels[index]);
                assertEquals(expected[index], mapper.applyAsInt(pixels[index]));
            }

            // Four bytes per pixel are allocated outside the heap and freed in finally.
            long input = MemoryUtil.nmemAlloc(pixels.length * 4L);
            long output = MemoryUtil.nmemAlloc(pixels.length * 4L);
            try {
                for (int index = 0; index < pixels.length; index++) {
                    MemoryUtil.memPutInt(input + index * 4L, pixels[index]);
                }
                fast.mapPixels(input, output, pixels.length);
                assertArrayEquals(expected, read(output, pixels.length));
                // In place, as applyToAllPixels uses it.
                fast.mapPixels(input, input, pixels.length);
                assertArrayEquals(expected, read(input, pixels.length));
            } finally {
                MemoryUtil.nmemFree(input);
                MemoryUtil.nmemFree(output);
            }
        }

        assertThrows(IllegalArgumentException.class, () -> PaletteMappingSupport.createPaletteMapping(
                new int[2], new int[3], LoggerFactory.getLogger("test")));
    }

    /** The plain rule: an opaque source RGB takes its target colour, whose alpha is scaled by the pixel's. */
    private static int perPixel(int[] source, int[] target, int color) {
        Map<Integer, Integer> mapping = new HashMap<>();
        for (int index = 0; index < source.length; index++) {
            if (source[index] >>> 24 != 0) {
                mapping.put(source[index] & 0xFFFFFF, target[index]);
            }
        }
        int alpha = color >>> 24;
        // A fully transparent pixel is returned unchanged, even if its RGB is in the palette.
        if (alpha == 0) {
            return color;
        }
        int mapped = mapping.getOrDefault(color & 0xFFFFFF, color | 0xFF000000);
        return alpha * (mapped >>> 24) / 255 << 24 | mapped & 0xFFFFFF;
    }

    /**
     * Reads count ints from native memory, four bytes apart.
     */
    private static int[] read(long address, int count) {
        int[] values = new int[count];
        for (int index = 0; index < count; index++) {
            values[index] = MemoryUtil.memGetInt(address + index * 4L);
        }
        return values;
    }
}
