/*
 * Cancels RenderSystem.limitDisplayFPS whenever StartupMetrics reports frame pacing off, so no
 * frame-limit wait happens; with pacing on, the call runs as usual.
 */
package com.nordetix.lightspeed.mixin.client;

import com.nordetix.lightspeed.startup.metrics.StartupMetrics;
import com.mojang.blaze3d.systems.RenderSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skip vanilla's frame-rate throttle while startup frame pacing is disabled. */
@Mixin(RenderSystem.class)
public abstract class RenderSystemStartupMixin {
    @Inject(method = "limitDisplayFPS", at = @At("HEAD"), cancellable = true)
    private static void lightspeed$skipStartupFrameSleep(int frameLimit, CallbackInfo ci) {
        // frameLimit plays no part; the decision rests only on the StartupMetrics flag.
        if (!StartupMetrics.isFramePacingEnabled()) {
            ci.cancel();
        }
    }
}
