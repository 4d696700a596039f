/*
 * Wraps the call from TextureUtil.readResource(InputStream) to its channel overload so that the
 * buffer capacity can come from the stream's available() count, but only while
 * GlobalCache.isEnabled is set. Only ByteArrayInputStream and nested classes of the JDK zip file
 * system and java.util.zip.ZipFile qualify; every other stream keeps the capacity the caller
 * chose.
 */
package com.nordetix.lightspeed.mixin.client;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.platform.TextureUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = TextureUtil.class, remap = false)
public abstract class TextureResourceBufferMixin {

    // Sizes the read buffer from available() for stream types that report the full remaining entry size.
    @WrapOperation(
        method = "readResource(Ljava/io/InputStream;)Ljava/nio/ByteBuffer;",
        at = @At(
            value = "INVOKE",
            target = "Lcom/mojang/blaze3d/platform/TextureUtil;readResource(Ljava/nio/channels/ReadableByteChannel;I)Ljava/nio/ByteBuffer;"
        )
    )
    private static ByteBuffer lightspeed$sizeArchiveBuffer(
        final ReadableByteChannel channel,
        int capacity,
        final Operation<ByteBuffer> original,
        @Local(argsOnly = true) final InputStream input
    ) throws IOException {
        if (GlobalCache.isEnabled) {
            final Class<?> type = input.getClass();
            final String name = type.getName();
            final String module = type.getModule().getName();
            // The module names pin the class-name prefixes to JDK classes, so a class elsewhere
            // with a matching name is not treated as sized.
            final boolean sized =
                type == ByteArrayInputStream.class
                    || ("jdk.zipfs".equals(module) && name.startsWith("jdk.nio.zipfs.ZipFileSystem$"))
                    || ("java.base".equals(module) && name.startsWith("java.util.zip.ZipFile$"));
            if (sized) {
                final int remaining = input.available();
                // Zero or negative keeps the original capacity, and excluding Integer.MAX_VALUE
                // keeps remaining + 1 from overflowing; for example, 4096 bytes available gives a
                // capacity of 4097.
                if (remaining > 0 && remaining < Integer.MAX_VALUE) {
                    capacity = remaining + 1;
                }
            }
        }
        return original.call(channel, capacity);
    }
}
