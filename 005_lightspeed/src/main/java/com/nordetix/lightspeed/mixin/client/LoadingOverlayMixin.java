/*
 * Mixin into LoadingOverlay that records whether the reload completion callback reported success
 * and then removes the overlay ahead of its normal fade. The wrapped callback sets a flag during
 * render, and the hook at the end of each render calls closeIfReady, which checks that flag
 * against the reload, the current screen and the startup metrics. The ImmediateOverlayClose
 * interface lets other code make the same attempt.
 */
package com.nordetix.lightspeed.mixin.client;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.client.startup.ImmediateOverlayClose;
import com.nordetix.lightspeed.startup.metrics.StartupMetrics;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.server.packs.resources.ReloadInstance;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LoadingOverlay.class)
public abstract class LoadingOverlayMixin implements ImmediateOverlayClose {

    @Shadow @Final private Minecraft minecraft;

    @Shadow @Final private ReloadInstance reload;

    @Shadow private long fadeOutStart;
    /**
     * Reassigned on every wrapped callback call: true for an empty Optional, false for a present
     * one; false until the callback first runs.
     */
    @Unique private boolean lightspeed$completed;

    @WrapOperation(method = "render", at = @At(value = "INVOKE", target = "Ljava/util/function/Consumer;accept(Ljava/lang/Object;)V"))
    private void lightspeed$recordCompletion(Consumer<Object> callback, Object result, Operation<Void> original) {
        // The original accept runs first, so the callback still fires before the flag changes.
        original.call(callback, result);
        lightspeed$completed = ((Optional<?>) result).isEmpty();
    }

    /**
     * Runs after the rest of render, so removal can happen on any frame once the conditions are
     * met.
     */
    @Inject(method = "render", at = @At("TAIL"))
    private void lightspeed$finishInitialFade(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        lightspeed$closeIfReady();
    }

    @Override
    public boolean lightspeed$closeIfReady() {
        // Remove the overlay early only when all of these hold: caching is on, the callback
        // reported completion, fadeOutStart is non-negative, the reload reports done, this overlay
        // is still the active one, the screen is a TitleScreen, and startup metrics have both
        // loading milestones.
        if (!GlobalCache.isEnabled || !lightspeed$completed || fadeOutStart < 0L || !reload.isDone()
                || minecraft.getOverlay() != (Object) this || !(minecraft.screen instanceof TitleScreen)
                || !StartupMetrics.hasRecorded("client-initialization-complete") || !StartupMetrics.isInitialReloadComplete()) {
            // Returning false leaves the overlay in place; the next render retries.
            return false;
        }

        // Clearing the overlay skips what remains of the fade, and the metric marks when that
        // happened.
        minecraft.setOverlay(null);
        StartupMetrics.mark("loading-overlay-removed");
        return true;
    }
}
