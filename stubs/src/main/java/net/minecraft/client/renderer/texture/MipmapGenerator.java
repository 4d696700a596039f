// Stand-in for the host (Minecraft), not its code: the plain per-pixel mipmap computation, each level
// halving the previous one with every 2x2 block blended into one pixel.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public final class MipmapGenerator {
    private MipmapGenerator() {
    }

    /** Level 0 and the levels already given are kept; the rest are computed from the level before. */
    public static NativeImage[] generateMipLevels(NativeImage[] prebaked, int maxLevel) {
        if (maxLevel + 1 <= prebaked.length) {
            return prebaked;
        }
        NativeImage[] levels = new NativeImage[maxLevel + 1];
        levels[0] = prebaked[0];
        boolean transparent = false;
        for (int y = 0; y < levels[0].getHeight() && !transparent; y++) {
            for (int x = 0; x < levels[0].getWidth(); x++) {
                if (levels[0].getPixelRGBA(x, y) >>> 24 == 0) {
                    transparent = true;
                    break;
                }
            }
        }
        for (int level = 1; level <= maxLevel; level++) {
            if (level < prebaked.length) {
                levels[level] = prebaked[level];
                continue;
            }
            NativeImage source = levels[level - 1];
            NativeImage target = new NativeImage(source.getWidth() >> 1, source.getHeight() >> 1, false);
            for (int y = 0; y < target.getHeight(); y++) {
                for (int x = 0; x < target.getWidth(); x++) {
                    target.setPixelRGBA(x, y, alphaBlend(
                            source.getPixelRGBA(x * 2, y * 2), source.getPixelRGBA(x * 2 + 1, y * 2),
                            source.getPixelRGBA(x * 2, y * 2 + 1), source.getPixelRGBA(x * 2 + 1, y * 2 + 1),
                            transparent));
                }
            }
            levels[level] = target;
        }
        return levels;
    }

    /** Channel-wise mean of four colours; with blendAlpha, fully transparent pixels give no colour. */
    private static int alphaBlend(int colorA, int colorB, int colorC, int colorD, boolean blendAlpha) {
        int[] colors = {colorA, colorB, colorC, colorD};
        int alpha = 0;
        int counted = 0;
        int[] sums = new int[3];
        for (int color : colors) {
            alpha += color >>> 24;
            if (blendAlpha && color >>> 24 == 0) {
                continue;
            }
            counted++;
            for (int channel = 0; channel < 3; channel++) {
                sums[channel] += color >> (channel * 8) & 0xFF;
            }
        }
        if (counted == 0) {
            return 0;
        }
        int result = (blendAlpha ? alpha / 4 : 0xFF) << 24;
        for (int channel = 0; channel < 3; channel++) {
            result |= (sums[channel] / counted) << (channel * 8);
        }
        return result;
    }
}
