package com.nordetix.lightspeed.testing;

import com.mojang.blaze3d.platform.NativeImage;

/** Square images from pixel arrays and back, for comparing image results pixel by pixel. */
public final class TestImages {
    private TestImages() {
    }

    public static NativeImage image(int[] pixels) {
        int side = (int) Math.sqrt(pixels.length);
        NativeImage image = new NativeImage(side, side, false);
        for (int index = 0; index < pixels.length; index++) {
            image.setPixelRGBA(index % side, index / side, pixels[index]);
        }
        return image;
    }

    public static int[] pixels(NativeImage image) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        for (int index = 0; index < pixels.length; index++) {
            pixels[index] = image.getPixelRGBA(index % image.getWidth(), index / image.getWidth());
        }
        return pixels;
    }
}
