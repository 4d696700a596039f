/*
 * Wraps two operations inside SpriteLoader.stitch so that the mipmap task is started later, when
 * the Preparations record is built and the final mip level and sprite map are known. The first
 * wrapper keeps the runnable, executor and original operation in shared locals and returns an
 * incomplete placeholder future. The second wrapper reads that state and starts either
 * ParallelMipmapSupport.increaseMipLevelsAsync or the stored runAsync call, then copies its
 * outcome into the placeholder. If the first wrapper did not defer, the second finds no
 * placeholder and passes through unchanged.
 */
package com.nordetix.lightspeed.mixin.client;

import com.nordetix.lightspeed.client.texture.ParallelMipmapSupport;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(SpriteLoader.class)
public abstract class SpriteLoaderMipmapMixin {

    @WrapOperation(
        method = "stitch",
        at = @At(
            value = "INVOKE",
            target = "Ljava/util/concurrent/CompletableFuture;runAsync(Ljava/lang/Runnable;Ljava/util/concurrent/Executor;)Ljava/util/concurrent/CompletableFuture;"
        )
    )
    private CompletableFuture<Void> lightspeed$deferMipmapsForParallelDispatch(
        final Runnable runnable,
        final Executor executor,
        final Operation<CompletableFuture<Void>> original,
        @Share("deferredFuture") final LocalRef<CompletableFuture<Void>> deferredFuture,
        @Share("deferredRunnable") final LocalRef<Runnable> deferredRunnable,
        @Share("deferredExecutor") final LocalRef<Executor> deferredExecutor,
        @Share("deferredOriginal") final LocalRef<Operation<CompletableFuture<Void>>> deferredOriginal
    ) {
        // When parallel mipmaps are disabled, runAsync runs as usual and no shared state is set,
        // so the constructor wrapper later sees a null placeholder.
        if (!ParallelMipmapSupport.enabled()) {
            return original.call(runnable, executor);
        }

        // Nothing completes this future here; it completes only when the second wrapper's real
        // future finishes.
        final CompletableFuture<Void> placeholder = new CompletableFuture<>();
        deferredFuture.set(placeholder);
        deferredRunnable.set(runnable);
        deferredExecutor.set(executor);
        deferredOriginal.set(original);
        return placeholder;
    }

    @WrapOperation(
        method = "stitch",
        at = @At(
            value = "NEW",
            target = "(IIILnet/minecraft/client/renderer/texture/TextureAtlasSprite;Ljava/util/Map;Ljava/util/concurrent/CompletableFuture;)Lnet/minecraft/client/renderer/texture/SpriteLoader$Preparations;"
        )
    )
    private SpriteLoader.Preparations lightspeed$launchParallelMipmapsWithActualLevel(
        final int width,
        final int height,
        final int mipLevel,
        final TextureAtlasSprite missing,
        final Map<ResourceLocation, TextureAtlasSprite> regions,
        final CompletableFuture<Void> readyForUpload,
        final Operation<SpriteLoader.Preparations> original,
        @Share("deferredFuture") final LocalRef<CompletableFuture<Void>> deferredFuture,
        @Share("deferredRunnable") final LocalRef<Runnable> deferredRunnable,
        @Share("deferredExecutor") final LocalRef<Executor> deferredExecutor,
        @Share("deferredOriginal") final LocalRef<Operation<CompletableFuture<Void>>> deferredOriginal
    ) {
        final CompletableFuture<Void> placeholder = deferredFuture.get();
        // Null means runAsync was not deferred during this stitch call, so the record is built
        // with its arguments untouched.
        if (placeholder == null) {
            return original.call(width, height, mipLevel, missing, regions, readyForUpload);
        }

        final CompletableFuture<Void> actualFuture;
        // The parallel path needs a positive mip level and a non-empty sprite map; for example,
        // mipLevel 0 or an empty map falls back to running the stored runnable on its stored
        // executor through the original runAsync.
        if (mipLevel > 0 && regions != null && !regions.isEmpty()) {
            actualFuture = ParallelMipmapSupport.increaseMipLevelsAsync(regions, mipLevel);
        } else {
            actualFuture = deferredOriginal.get().call(deferredRunnable.get(), deferredExecutor.get());
        }

        // Copies success or failure into the placeholder so that anything already chained on it
        // sees the same outcome.
        actualFuture.whenComplete((ignored, error) -> {
            if (error != null) {
                placeholder.completeExceptionally(error);
            } else {
                placeholder.complete(null);
            }
        });

        // If stitch passed the placeholder itself as readyForUpload, the real future replaces it;
        // any other future, which may have been derived from the placeholder, is kept.
        final CompletableFuture<Void> resultFuture = readyForUpload == placeholder ? actualFuture : readyForUpload;
        return original.call(width, height, mipLevel, missing, regions, resultFuture);
    }
}
