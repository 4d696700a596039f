// Stand-in for the host (blaze3d), not its code: an RGBA image whose pixels live in native memory
// (4 bytes a pixel, row after row), as the mod's mixins read them through the `pixels` address.
package com.mojang.blaze3d.platform;

import java.util.function.IntUnaryOperator;

import org.lwjgl.system.MemoryUtil;

public final class NativeImage implements AutoCloseable {
    public enum Format {
        RGBA
    }

    private final Format format;
    private final int width;
    private final int height;
    private long pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.format = Format.RGBA;
        this.width = width;
        this.height = height;
        long bytes = (long) width * height * 4L;
        this.pixels = useCalloc ? MemoryUtil.nmemCalloc(1L, bytes) : MemoryUtil.nmemAlloc(bytes);
    }

    public Format format() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Unlike the game's class, which throws IllegalArgumentException for coordinates outside the
     * image, this stub checks only that memory is allocated, not x or y.
     */
    public int getPixelRGBA(int x, int y) {
        checkAllocated();
        return MemoryUtil.memGetInt(pixels + ((long) x + (long) y * width) * 4L);
    }

    public void setPixelRGBA(int x, int y, int color) {
        checkAllocated();
        MemoryUtil.memPutInt(pixels + ((long) x + (long) y * width) * 4L, color);
    }

    /** A new image holding every pixel passed through the operator. */
    public NativeImage mappedCopy(IntUnaryOperator operator) {
        checkAllocated();
        NativeImage copy = new NativeImage(width, height, false);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                copy.setPixelRGBA(x, y, operator.applyAsInt(getPixelRGBA(x, y)));
            }
        }
        return copy;
    }

    public void applyToAllPixels(IntUnaryOperator operator) {
        checkAllocated();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                setPixelRGBA(x, y, operator.applyAsInt(getPixelRGBA(x, y)));
            }
        }
    }

    private void checkAllocated() {
        if (pixels == 0L) {
            throw new IllegalStateException("Image is not allocated.");
        }
    }

    @Override
    public void close() {
        if (pixels != 0L) {
            MemoryUtil.nmemFree(pixels);
            pixels = 0L;
        }
    }
}
