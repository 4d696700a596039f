// Stand-in for the host (Minecraft), not its code: recolours textures by mapping one palette onto another.
package net.minecraft.client.renderer.texture.atlas.sources;

import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.util.function.IntUnaryOperator;

import org.slf4j.Logger;

public class PalettedPermutations {
    static final Logger LOGGER = LogUtils.getLogger();

    /** Each opaque source colour's RGB maps to the target colour at the same index. */
    private static IntUnaryOperator createPaletteMapping(int[] source, int[] target) {
        if (source.length != target.length) {
            LOGGER.warn("Palette mapping has different sizes: {} and {}", source.length, target.length);
            throw new IllegalArgumentException();
        }
        Int2IntOpenHashMap map = new Int2IntOpenHashMap();
        for (int index = 0; index < source.length; index++) {
            if (source[index] >>> 24 != 0) {
                map.put(source[index] & 0xFFFFFF, target[index]);
            }
        }
        return color -> {
            int alpha = color >>> 24;
            if (alpha == 0) {
                return color;
            }
            int mapped = map.getOrDefault(color & 0xFFFFFF, color | 0xFF000000);
            return alpha * (mapped >>> 24) / 255 << 24 | mapped & 0xFFFFFF;
        };
    }
}
