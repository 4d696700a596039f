/*
 * Builds a colour remapping from a pair of parallel palettes, keyed by the source RGB while
 * ignoring alpha. Fully transparent source entries are dropped, and for a duplicate RGB the last
 * index wins. Up to 24 distinct colours use paired arrays with a linear search. Beyond that the
 * mapping is rebuilt as a fastutil hash map. Both mappers keep transparent pixels as they are,
 * leave unmapped colours unchanged, and scale the mapped alpha by the pixel's own alpha.
 */
package com.nordetix.lightspeed.client.texture;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.util.Arrays;
import java.util.function.IntUnaryOperator;

import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

public final class PaletteMappingSupport {
    /**
     * Largest number of distinct RGB keys kept in the linear-scan mapper; the 25th distinct key
     * switches to the hash map.
     */
    private static final int LINEAR_CUTOFF = 24;

    private PaletteMappingSupport() {
    }

    /**
     * Fails with IllegalArgumentException after a warning when the palette lengths differ. The key
     * arrays are sized to the palette length, and count only grows for non-transparent entries, so
     * it can never overflow them.
     */
    public static IntUnaryOperator createPaletteMapping(int[] sourcePalette, int[] targetPalette, Logger logger) {
        if (targetPalette.length != sourcePalette.length) {
            logger.warn("Palette mapping has different sizes: {} and {}", sourcePalette.length, targetPalette.length);
            throw new IllegalArgumentException();
        }

        int capacity = sourcePalette.length;
        int[] keys = new int[capacity];
        int[] values = new int[capacity];
        int count = 0;

        for (int index = 0; index < capacity; index++) {
            int sourceColor = sourcePalette[index];
            // Source entries with alpha 0 are never added as keys, and transparent pixels bypass
            // lookup anyway.
            if (sourceColor >>> 24 == 0) {
                continue;
            }

            int rgb = sourceColor & 0x00FFFFFF;
            int targetColor = targetPalette[index];
            boolean updated = false;
            // A repeated RGB overwrites its earlier target instead of adding a key, matching the
            // last-wins behaviour of map.put in buildMapMapper.
            for (int entry = 0; entry < count; entry++) {
                if (keys[entry] == rgb) {
                    values[entry] = targetColor;
                    updated = true;
                    break;
                }
            }
            if (updated) {
                continue;
            }

            keys[count] = rgb;
            values[count] = targetColor;
            count++;

            // The work done so far is discarded, and the hash map is built from the whole palette
            // again.
            if (count > LINEAR_CUTOFF) {
                return buildMapMapper(sourcePalette, targetPalette);
            }
        }

        // The arrays are trimmed to count so the lookup loops can use their length as the entry
        // count.
        return new SmallPaletteMapper(Arrays.copyOf(keys, count), Arrays.copyOf(values, count));
    }

    private static FastPaletteMapper buildMapMapper(int[] sourcePalette, int[] targetPalette) {
        Int2IntOpenHashMap map = new Int2IntOpenHashMap(targetPalette.length);
        for (int index = 0; index < sourcePalette.length; index++) {
            int sourceColor = sourcePalette[index];
            if (sourceColor >>> 24 == 0) {
                continue;
            }
            map.put(sourceColor & 0x00FFFFFF, targetPalette[index]);
        }
        return new MapPaletteMapper(map);
    }

    /**
     * Multiplies the two alphas on a 0–255 scale and keeps the mapped RGB; for alpha 128 and
     * mapped 0xFF336699 this gives 128*255/255 = 128, so 0x80336699, while a mapped alpha of 128
     * gives 128*128/255 = 64.
     */
    private static int blendAlpha(int alpha, int color) {
        return alpha * (color >>> 24) / 255 << 24 | color & 0x00FFFFFF;
    }

    private static final class SmallPaletteMapper implements FastPaletteMapper {
        private final int[] keys;
        private final int[] values;

        private SmallPaletteMapper(int[] keys, int[] values) {
            this.keys = keys;
            this.values = values;
        }

        @Override
        public int applyAsInt(int color) {
            int alpha = color >>> 24;
            if (alpha == 0) {
                return color;
            }

            int rgb = color & 0x00FFFFFF;
            // An unmapped colour defaults to its own RGB at full alpha, so after blending it keeps
            // the pixel's alpha and comes back unchanged, e.g. 0x80112233 stays 0x80112233.
            int mapped = rgb | 0xFF000000;
            int[] cachedKeys = keys;
            int size = cachedKeys.length;
            for (int index = 0; index < size; index++) {
                if (cachedKeys[index] == rgb) {
                    mapped = values[index];
                    break;
                }
            }
            return blendAlpha(alpha, mapped);
        }

        @Override
        public void mapPixels(long sourcePointer, long targetPointer, int pixels) {
            int[] cachedKeys = keys;
            int[] cachedValues = values;
            int mappingCount = cachedKeys.length;

            // Caches the last source pixel and its result so runs of equal pixels skip lookup; the
            // initial 0/0 pair is correct because a zero pixel is transparent and maps to itself.
            int previousSource = 0;
            int previousMapped = 0;
            for (int index = 0; index < pixels; index++) {
                // Each pixel is four bytes; the shift is done in long so large pixel counts cannot
                // overflow the offset.
                long offset = (long) index << 2;
                int sourceColor = MemoryUtil.memGetInt(sourcePointer + offset);
                if (sourceColor == previousSource) {
                    MemoryUtil.memPutInt(targetPointer + offset, previousMapped);
                    continue;
                }

                int mappedColor;
                int alpha = sourceColor >>> 24;
                if (alpha == 0) {
                    mappedColor = sourceColor;
                } else {
                    int rgb = sourceColor & 0x00FFFFFF;
                    int color = rgb | 0xFF000000;
                    for (int entry = 0; entry < mappingCount; entry++) {
                        if (cachedKeys[entry] == rgb) {
                            color = cachedValues[entry];
                            break;
                        }
                    }
                    mappedColor = blendAlpha(alpha, color);
                }

                previousSource = sourceColor;
                previousMapped = mappedColor;
                MemoryUtil.memPutInt(targetPointer + offset, mappedColor);
            }
        }
    }

    /**
     * Hash-map variant for palettes with more than 24 distinct colours; it uses the same
     * transparent-passthrough, unmapped-default and alpha-blend rules as the linear mapper.
     */
    private static final class MapPaletteMapper implements FastPaletteMapper {
        private final Int2IntMap map;

        private MapPaletteMapper(Int2IntMap map) {
            this.map = map;
        }

        @Override
        public int applyAsInt(int color) {
            int alpha = color >>> 24;
            if (alpha == 0) {
                return color;
            }

            int rgb = color & 0x00FFFFFF;
            return blendAlpha(alpha, this.map.getOrDefault(rgb, rgb | 0xFF000000));
        }

        @Override
        public void mapPixels(long sourcePointer, long targetPointer, int pixels) {
            Int2IntMap paletteMap = this.map;
            int previousSource = 0;
            int previousMapped = 0;
            for (int index = 0; index < pixels; index++) {
                long offset = (long) index << 2;
                int sourceColor = MemoryUtil.memGetInt(sourcePointer + offset);
                if (sourceColor == previousSource) {
                    MemoryUtil.memPutInt(targetPointer + offset, previousMapped);
                    continue;
                }

                int alpha = sourceColor >>> 24;
                int mappedColor = alpha == 0
                        ? sourceColor
                        : blendAlpha(alpha, paletteMap.getOrDefault(sourceColor & 0x00FFFFFF, sourceColor & 0x00FFFFFF | 0xFF000000));
                previousSource = sourceColor;
                previousMapped = mappedColor;
                MemoryUtil.memPutInt(targetPointer + offset, mappedColor);
            }
        }
    }
}
