/*
 * Wraps the per-listener state creation in SimpleReloadInstance's constructor so the language
 * manager can prepare its language data off the game thread. When the listener is a
 * LanguageManager that also implements AsyncLanguageReload.PreparedHost, the selected language is
 * prepared on the background executor, the listener's barrier waits for that preparation, and the
 * listener's game-thread tasks run with the prepared result. Every other listener is created with
 * the original arguments.
 */
package com.nordetix.lightspeed.mixin.client;

import com.nordetix.lightspeed.client.resources.AsyncLanguageReload;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleReloadInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

@Mixin(SimpleReloadInstance.class)
public abstract class LanguageReloadInstanceMixin {
    @WrapOperation(
            method = "<init>",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/packs/resources/SimpleReloadInstance$StateFactory;"
                            + "create(Lnet/minecraft/server/packs/resources/PreparableReloadListener$PreparationBarrier;"
                            + "Lnet/minecraft/server/packs/resources/ResourceManager;"
                            + "Lnet/minecraft/server/packs/resources/PreparableReloadListener;"
                            + "Ljava/util/concurrent/Executor;"
                            + "Ljava/util/concurrent/Executor;)"
                            + "Ljava/util/concurrent/CompletableFuture;"))
    private CompletableFuture<?> lightspeed$prepareLanguageAsync(
            @Coerce Object stateFactory,
            PreparableReloadListener.PreparationBarrier barrier,
            ResourceManager resourceManager,
            PreparableReloadListener listener,
            Executor backgroundExecutor,
            Executor gameExecutor,
            Operation<CompletableFuture<?>> original) {
        // Both checks must pass; a LanguageManager that does not implement PreparedHost falls
        // through to the unchanged call.
        if (listener instanceof LanguageManager languageManager
                && listener instanceof AsyncLanguageReload.PreparedHost host) {
            // The code is read on the constructing thread before the hand-off, so preparation uses
            // the language selected when the reload began.
            String selectedCode = languageManager.getSelected();
            // This runs alongside the other listeners' preparation on the same background
            // executor.
            CompletableFuture<AsyncLanguageReload.PreparedLanguage> preparedFuture = CompletableFuture.supplyAsync(
                    () -> host.lightspeed$prepareLanguage(resourceManager, selectedCode),
                    backgroundExecutor);
            PreparableReloadListener.PreparationBarrier gatedBarrier = new PreparableReloadListener.PreparationBarrier() {
                @Override
                public <T> CompletableFuture<T> wait(T preparation) {
                    // Pass the barrier only once the language data has been prepared, or its
                    // preparation failed; the manager then loads the language itself.
                    return preparedFuture.handle((prepared, failure) -> preparation)
                            .thenCompose(barrier::wait);
                }
            };
            // Each task the listener submits to the game executor is wrapped so the host receives
            // the prepared data alongside it.
            Executor languageApplyExecutor = task -> gameExecutor.execute(() -> {
                // getNow would throw on an exceptionally completed future, hence the check; a
                // failed or unfinished preparation yields null.
                AsyncLanguageReload.PreparedLanguage prepared = preparedFuture.isCompletedExceptionally()
                        ? null
                        : preparedFuture.getNow(null);
                host.lightspeed$runWithPreparedLanguage(prepared, task);
            });
            // The gated barrier and wrapping executor replace the originals, so only this listener
            // is affected.
            return original.call(
                    stateFactory,
                    gatedBarrier,
                    resourceManager,
                    listener,
                    backgroundExecutor,
                    languageApplyExecutor);
        }
        return original.call(
                stateFactory,
                barrier,
                resourceManager,
                listener,
                backgroundExecutor,
                gameExecutor);
    }
}
