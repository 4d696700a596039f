/*
 * Builds the missing mipmap levels of an RGBA image by reading and writing native pixel memory
 * directly and averaging each 2x2 block with Vanilla's alphaBlend. Levels supplied by the caller
 * are reused, and each new level is made from the level above it. Whenever a precondition fails,
 * or a pixel buffer has no address, the method returns without a value and Vanilla generates the
 * levels instead.
 */
package com.nordetix.lightspeed.mixin.client;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.MipmapGenerator;

import org.lwjgl.system.MemoryUtil;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Cancel Vanilla {@code MipmapGenerator} and replace its per-pixel path with a
 * direct-memory downsampler that uses Vanilla's {@code alphaBlend}.
 *
 * <p>Mipmap levels already supplied by the caller are passed through untouched.
 */
@Mixin(value = MipmapGenerator.class, priority = 1500)
public abstract class MipmapFastPathMixin {

    /**
     * Read once when the class loads; the property defaults to "true", and any other value turns
     * the fast path off.
     */
    @Unique
    private static final boolean LIGHTSPEED_FAST_MIPMAP =
            java.lang.Boolean.parseBoolean(System.getProperty("lightspeed.fastMipmap", "true"));

    @Shadow
    private static int alphaBlend(int colorA, int colorB, int colorC, int colorD, boolean blendAlpha) {
        throw new AssertionError();
    }

    @Inject(method = "generateMipLevels", at = @At("HEAD"), cancellable = true, require = 0)
    private static void lightspeed$fastGenerateMipLevels(NativeImage[] prebaked, int maxLevel,
                                                         CallbackInfoReturnable<NativeImage[]> cir) {
        if (!LIGHTSPEED_FAST_MIPMAP || prebaked == null || prebaked.length == 0) return;
        // Example: maxLevel 3 needs four images, so a caller that already supplies four or more
        // gets Vanilla's handling.
        if (maxLevel + 1 <= prebaked.length) return;  // Vanilla handles passthrough

        NativeImage level0 = prebaked[0];
        if (level0 == null) return;
        if (level0.format() != NativeImage.Format.RGBA) return;
        // Example: a 16x16 base allows maxLevel 4 (smallest level 1x1); maxLevel 5 would shift to
        // 0 and Vanilla takes over.
        int smallestWidth = level0.getWidth() >> maxLevel;
        int smallestHeight = level0.getHeight() >> maxLevel;
        if (smallestWidth <= 0 || smallestHeight <= 0) return;

        final long basePixels = ((NativeImageAccessor) (Object) level0).lightspeed$pixels();
        if (basePixels == 0L) return;  // already freed; fall back to Vanilla

        NativeImage[] outputs = new NativeImage[maxLevel + 1];
        outputs[0] = level0;

        int baseWidth = level0.getWidth();
        int basePixelsCount = baseWidth * level0.getHeight();

        // Single scan of the base level for fully transparent pixels
        boolean hasTransparent = false;
        // Stops at the first pixel with alpha 0; the flag comes from the base level only and
        // steers blending for every generated level.
        for (int i = 0; i < basePixelsCount; i++) {
            if ((MemoryUtil.memGetInt(basePixels + ((long) i << 2)) & 0xFF000000) == 0) {
                hasTransparent = true;
                break;
            }
        }

        for (int level = 1; level <= maxLevel; level++) {
            // A supplied level is kept as it is and becomes the source for the next generated
            // level.
            if (level < prebaked.length) {
                outputs[level] = prebaked[level];
                continue;
            }

            NativeImage src = outputs[level - 1];
            int srcWidth = src.getWidth();
            int dstWidth = srcWidth >> 1;
            int dstHeight = src.getHeight() >> 1;
            NativeImage dst = new NativeImage(dstWidth, dstHeight, false);

            long srcBase = ((NativeImageAccessor) (Object) src).lightspeed$pixels();
            long dstBase = ((NativeImageAccessor) (Object) dst).lightspeed$pixels();
            if (srcBase == 0L || dstBase == 0L) {
                dst.close();
                // Failed mid-stream: caller never receives the partial map, so close partials we own.
                for (int closeIdx = prebaked.length; closeIdx < level; closeIdx++) {
                    if (outputs[closeIdx] != null) outputs[closeIdx].close();
                }
                return;  // let Vanilla finish from scratch
            }

            long srcStride = (long) srcWidth << 2;
            long dstStride = (long) dstWidth << 2;

            for (int y = 0; y < dstHeight; y++) {
                // Output row y reads source rows 2y and 2y+1; a row is width*4 bytes, so with
                // srcWidth 16 and y 3, row0 starts 6*64 = 384 bytes into the source.
                long row0 = srcBase + ((long) (y << 1)) * srcStride;
                long row1 = row0 + srcStride;
                long outRow = dstBase + ((long) y) * dstStride;

                for (int x = 0; x < dstWidth; x++) {
                    long col0 = (long) x << 3;                  // x * 8 = byte offset to source pixel pair
                    int a = MemoryUtil.memGetInt(row0 + col0);
                    int b = MemoryUtil.memGetInt(row0 + col0 + 4);
                    int c = MemoryUtil.memGetInt(row1 + col0);
                    int d = MemoryUtil.memGetInt(row1 + col0 + 4);
                    int out;
                    // A block of four identical pixels is copied, except that an all-zero pixel
                    // stays zero and, when the base has transparent pixels, an alpha below 0x60
                    // still goes through alphaBlend with alpha blending on.
                    if (a == b && a == c && a == d) {
                        // uniform block, optional hasAlpha override
                        if (a == 0) {
                            out = 0;
                        } else if (hasTransparent && (a >>> 24) < 0x60) {
                            out = alphaBlend(a, b, c, d, true);
                        } else {
                            out = a;
                        }
                    } else {
                        out = alphaBlend(a, b, c, d, hasTransparent);
                    }
                    MemoryUtil.memPutInt(outRow + ((long) x << 2), out);
                }
            }

            outputs[level] = dst;
        }

        // Setting the return value cancels Vanilla; outputs[0] is the caller's own base image.
        cir.setReturnValue(outputs);
    }
}
