/*
 * Hooks Sodium's transparent-pixel fill on SpriteContents, which may be absent because require is
 * 0, and cancels the fill after scanning the raw pixel memory.
 */
package com.nordetix.lightspeed.mixin.compat;

import com.nordetix.lightspeed.mixin.client.NativeImageAccessor;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.lwjgl.system.MemoryUtil;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Skips Sodium's transparent-pixel fill when every pixel of an RGBA image is fully opaque.
@Mixin(value = SpriteContents.class, priority = 1500)
public abstract class SodiumSpriteOpaqueFastPathMixin {

    /**
     * Read once at class load; any property value other than "true", ignoring case, turns the scan
     * off.
     */
    @Unique
    private static final boolean LIGHTSPEED_FAST_OPAQUE =
        Boolean.parseBoolean(System.getProperty("lightspeed.fastOpaqueSprites", "true"));

    @Inject(
        method = "sodium$fillInTransparentPixelColors",
        at = @At("HEAD"),
        cancellable = true,
        remap = false,
        require = 0
    )
    private static void lightspeed$skipOpaqueFill(
        final NativeImage image, final CallbackInfo ci
    ) {
        // Null images and non-RGBA formats are left to the original fill.
        if (!LIGHTSPEED_FAST_OPAQUE || image == null || image.format() != NativeImage.Format.RGBA) {
            return;
        }
        // A zero address means there is no pixel memory to scan, so the fill runs as usual.
        final long ptr = ((NativeImageAccessor) (Object) image).lightspeed$pixels();
        if (ptr == 0L) {
            return;
        }
        final int count = image.getWidth() * image.getHeight();
        for (int i = 0; i < count; i++) {
            // Each pixel is read as a four-byte int at offset i * 4, and the mask keeps its top
            // byte; any pixel whose top byte is zero ends the scan and leaves the fill in place.
            if ((MemoryUtil.memGetInt(ptr + ((long) i << 2)) & 0xFF000000) == 0) {
                return;
            }
        }
        // Reached only when no pixel had a zero top byte.
        ci.cancel();
    }
}
