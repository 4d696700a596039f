/*
 * Exposes NativeImage's private pixels field, the native address of its pixel memory.
 */
package com.nordetix.lightspeed.mixin.client;

import com.mojang.blaze3d.platform.NativeImage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(NativeImage.class)
public interface NativeImageAccessor {
    @Accessor("pixels")
    long lightspeed$pixels();
}
