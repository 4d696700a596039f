/*
 * Replaces NativeImage's mappedCopy and applyToAllPixels with loops over native pixel memory at
 * four bytes per pixel, cancelling the Vanilla bodies. A FastPaletteMapper operator is passed the
 * whole buffer through its mapPixels method, and any other operator is applied one pixel at a
 * time. Both methods reject non-RGBA formats before checking that memory is allocated.
 */
package com.nordetix.lightspeed.mixin.client;

import com.nordetix.lightspeed.client.texture.FastPaletteMapper;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.Locale;
import java.util.function.IntUnaryOperator;

import org.lwjgl.system.MemoryUtil;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Apply pixel mappings straight to pixel memory. */
@Mixin(NativeImage.class)
public abstract class NativeImagePalettedMixin {
    @Shadow @Final private NativeImage.Format format;
    @Shadow @Final private int width;
    @Shadow @Final private int height;
    @Shadow private long pixels;

    @Shadow
    private void checkAllocated() {
        throw new AssertionError();
    }

    /**
     * Lets this code read the pixel address of another NativeImage, the freshly made output,
     * through a cast to this mixin type.
     */
    @Unique
    private long lightspeed$pixelsAddress() {
        return this.pixels;
    }

    @Inject(method = "mappedCopy", at = @At("HEAD"), cancellable = true)
    private void lightspeed$fastMappedCopy(IntUnaryOperator operator, CallbackInfoReturnable<NativeImage> cir) {
        if (this.format != NativeImage.Format.RGBA) {
            throw new IllegalArgumentException(String.format(
                    Locale.ROOT, "function application only works on RGBA images; have %s", this.format));
        }
        this.checkAllocated();
        NativeImage output = new NativeImage(this.width, this.height, false);
        // Offsets are computed as longs because the byte offset, four times the pixel index, can
        // exceed the int range even when the pixel count fits.
        int pixelCount = this.width * this.height;
        long inputPtr = this.pixels;
        long outputPtr = ((NativeImagePalettedMixin) (Object) output).lightspeed$pixelsAddress();
        if (operator instanceof FastPaletteMapper fast) {
            // Source and destination are separate buffers here, unlike the in-place call in
            // applyToAllPixels.
            fast.mapPixels(inputPtr, outputPtr, pixelCount);
        } else {
            for (int i = 0; i < pixelCount; i++) {
                long offset = (long) i << 2;
                MemoryUtil.memPutInt(outputPtr + offset, operator.applyAsInt(MemoryUtil.memGetInt(inputPtr + offset)));
            }
        }
        // The new image goes to the caller and the source is left unchanged.
        cir.setReturnValue(output);
    }

    @Inject(method = "applyToAllPixels", at = @At("HEAD"), cancellable = true)
    private void lightspeed$fastApplyToAllPixels(IntUnaryOperator operator, CallbackInfo ci) {
        if (this.format != NativeImage.Format.RGBA) {
            throw new IllegalArgumentException(String.format(
                    Locale.ROOT, "function application only works on RGBA images; have %s", this.format));
        }
        this.checkAllocated();
        int pixelCount = this.width * this.height;
        long pixelsPtr = this.pixels;
        if (operator instanceof FastPaletteMapper fast) {
            // The same address is passed as input and output, so mapPixels must accept overlapping
            // buffers for in-place use.
            fast.mapPixels(pixelsPtr, pixelsPtr, pixelCount);
        } else {
            for (int i = 0; i < pixelCount; i++) {
                long offset = (long) i << 2;
                MemoryUtil.memPutInt(pixelsPtr + offset, operator.applyAsInt(MemoryUtil.memGetInt(pixelsPtr + offset)));
            }
        }
        // Cancelling skips the Vanilla body, since every pixel has already been rewritten.
        ci.cancel();
    }
}
