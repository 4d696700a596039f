/*
 * Builds 64 small sprites, has ParallelMipmapSupport add four mip levels to all of them at once,
 * and prints the first sprite's level count, smallest level size and colour, with the time taken.
 * It then maps a grey palette onto a red one over a native pixel buffer in one in-place pass and
 * prints a pixel before and after.
 */
package com.nordetix.lightspeed.example;

import com.mojang.blaze3d.platform.NativeImage;
import com.nordetix.lightspeed.client.texture.FastPaletteMapper;
import com.nordetix.lightspeed.client.texture.PaletteMappingSupport;
import com.nordetix.lightspeed.client.texture.ParallelMipmapSupport;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntUnaryOperator;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.system.MemoryUtil;
import org.slf4j.LoggerFactory;

/**
 * The texture work the client mixins hand to the mod's support classes: an atlas's mipmaps built in
 * parallel, and a paletted texture recoloured in one pass over its pixel memory.
 */
final class ClientTexturesRun {
    private ClientTexturesRun() {
    }

    static void run() {
        Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();
        for (int index = 0; index < 64; index++) {
            NativeImage image = new NativeImage(32, 32, false);
            for (int y = 0; y < 32; y++) {
                for (int x = 0; x < 32; x++) {
                    // Each channel value stays below 256, so the three never overlap: at x = 31, y
                    // = 31, index = 63 the bytes are 248, 248 and 252.
                    image.setPixelRGBA(x, y, 0xFF000000 | (x * 8) << 16 | (y * 8) << 8 | index * 4);
                }
            }
            ResourceLocation name = ResourceLocation.fromNamespaceAndPath("example", "block/sprite_" + index);
            // Sprites sit side by side at x = index * 32 on row 0, so the 64 of them span 2048
            // pixels.
            sprites.put(name, new TextureAtlasSprite(new SpriteContents(name, image), index * 32, 0));
        }
        long started = System.nanoTime();
        // The call returns a future; join blocks until every sprite has its levels, so reading
        // byMipLevel afterwards sees finished images.
        ParallelMipmapSupport.increaseMipLevelsAsync(sprites, 4).join();
        // The LinkedHashMap keeps insertion order, so this is sprite_0.
        SpriteContents first = sprites.values().iterator().next().contents();
        NativeImage smallest = first.byMipLevel()[4];
        System.out.printf("Textures: mipmaps of %d sprites built in parallel (%s) in %.1f ms: %d levels, "
                        + "level 4 is %dx%d, colour %08x%n",
                sprites.size(), ParallelMipmapSupport.enabled() ? "-Dlightspeed.parallelMipmaps on" : "off",
                (System.nanoTime() - started) / 1e6, first.byMipLevel().length,
                smallest.getWidth(), smallest.getHeight(), smallest.getPixelRGBA(0, 0));

        int[] grey = {0xFF202020, 0xFF606060, 0xFFA0A0A0, 0xFFE0E0E0};
        int[] red = {0xFF200000, 0xFF600000, 0xFFA00000, 0xFFE00000};
        IntUnaryOperator mapper = PaletteMappingSupport.createPaletteMapping(grey, red, LoggerFactory.getLogger("example"));
        int pixels = 64 * 64;
        // 64 × 64 = 4096 pixels at 4 bytes each is 16384 bytes of native memory, outside the Java
        // heap, so it must be freed by hand in the finally block below.
        long image = MemoryUtil.nmemAlloc(pixels * 4L);
        try {
            for (int index = 0; index < pixels; index++) {
                // Every seventh pixel (0, 7, 14, …) is zero and the rest cycle through the grey
                // palette, so pixel 1 holds grey[1]. The next step passes the same address as
                // source and target, and its cast throws ClassCastException if the mapper is not a
                // FastPaletteMapper.
                MemoryUtil.memPutInt(image + index * 4L, index % 7 == 0 ? 0 : grey[index % 4]);
            }
            ((FastPaletteMapper) mapper).mapPixels(image, image, pixels);
            System.out.printf("Textures: palette of %d colours mapped over %d pixels in place: %08x -> %08x, "
                            + "transparent stays %08x%n",
                    grey.length, pixels, grey[1], MemoryUtil.memGetInt(image + 4L), MemoryUtil.memGetInt(image));
        } finally {
            // Runs even if mapping or printing throws, so the 16384 bytes are always released.
            MemoryUtil.nmemFree(image);
        }
    }
}
