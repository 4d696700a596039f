/*
 * Checks ParallelMipmapSupport.increaseMipLevelsAsync against MipmapGenerator. Each sprite wraps
 * contents with random 16x16 pixels, about a quarter of them zero, in a subclass that counts
 * increaseMipLevel calls. An extra alias sprite shares the first contents. The test expects one
 * call per distinct contents and levels identical to the plain generator. A second test checks
 * that one throwing contents fails the whole future with that same exception, and that mip level 0
 * gives a future that is already done.
 */
package com.nordetix.lightspeed.client.texture;

import static com.nordetix.lightspeed.testing.TestImages.image;
import static com.nordetix.lightspeed.testing.TestImages.pixels;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.renderer.texture.MipmapGenerator;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class ParallelMipmapSupportTest {
    /**
     * Level 3 yields four images per contents, for levels 0 through 3.
     */
    private static final int MIP_LEVEL = 3;

    @Test
    void parallelMipmapsEqualThePlainComputationOncePerSharedContents() throws Exception {
        Random random = new Random(7);
        for (int spriteCount : new int[] {5, 40}) {
            Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();
            Map<SpriteContents, NativeImage[]> expected = new LinkedHashMap<>();
            // A one-element array serves as a counter the anonymous classes can change; the lock
            // guards it because calls may arrive from several threads.
            int[] calls = new int[1];
            SpriteContents shared = null;
            for (int index = 0; index < spriteCount; index++) {
                int[] pixels = new int[16 * 16];
                for (int pixel = 0; pixel < pixels.length; pixel++) {
                    pixels[pixel] = random.nextInt(4) == 0 ? 0 : random.nextInt();
                }
                ResourceLocation name = ResourceLocation.fromNamespaceAndPath("test", "sprite_" + index);
                SpriteContents contents = new SpriteContents(name, image(pixels)) {
                    @Override
                    public void increaseMipLevel(int mipLevel) {
                        synchronized (calls) {
                            calls[0]++;
                        }
                        super.increaseMipLevel(mipLevel);
                    }
                };
                shared = shared == null ? contents : shared;
                // The expected levels are generated from a fresh image with the same pixels,
                // independent of the contents' own image.
                expected.put(contents, MipmapGenerator.generateMipLevels(new NativeImage[] {image(pixels)}, MIP_LEVEL));
                sprites.put(name, new TextureAtlasSprite(contents, 0, 0));
            }
            // A second sprite over the same contents must not generate its levels twice.
            sprites.put(ResourceLocation.fromNamespaceAndPath("test", "alias"), new TextureAtlasSprite(shared, 16, 0));

            ParallelMipmapSupport.increaseMipLevelsAsync(sprites, MIP_LEVEL).get(30, TimeUnit.SECONDS);

            // The count is spriteCount rather than spriteCount + 1, so the alias sprite added no
            // call.
            assertEquals(spriteCount, calls[0]);
            for (Map.Entry<SpriteContents, NativeImage[]> entry : expected.entrySet()) {
                NativeImage[] actual = entry.getKey().byMipLevel();
                assertEquals(MIP_LEVEL + 1, actual.length);
                for (int level = 0; level <= MIP_LEVEL; level++) {
                    assertArrayEquals(pixels(entry.getValue()[level]), pixels(actual[level]), "level " + level);
                }
            }
        }
    }

    @Test
    void theFirstFailureOfAnySpriteFailsTheWholeFuture() {
        IllegalStateException failure = new IllegalStateException("broken sprite");
        Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();
        for (int index = 0; index < 40; index++) {
            ResourceLocation name = ResourceLocation.fromNamespaceAndPath("test", "sprite_" + index);
            // Only sprite 17 of the 40 throws, so the failure has to propagate out of the middle
            // of the work.
            boolean broken = index == 17;
            SpriteContents contents = new SpriteContents(name, image(new int[4 * 4])) {
                @Override
                public void increaseMipLevel(int mipLevel) {
                    if (broken) {
                        throw failure;
                    }
                    super.increaseMipLevel(mipLevel);
                }
            };
            sprites.put(name, new TextureAtlasSprite(contents, 0, 0));
        }

        // join wraps the failure in a CompletionException, and its cause must be the very
        // exception thrown.
        CompletionException thrown = assertThrows(CompletionException.class,
                () -> ParallelMipmapSupport.increaseMipLevelsAsync(sprites, 2).join());
        assertSame(failure, thrown.getCause());
        // Nothing to do: an already completed future.
        assertEquals(true, ParallelMipmapSupport.increaseMipLevelsAsync(sprites, 0).isDone());
    }
}
