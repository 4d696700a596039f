/*
 * Forces the vsync argument of Window.updateVsync to false unless StartupMetrics reports that
 * frame pacing is enabled.
 */
package com.nordetix.lightspeed.mixin.client;

import com.nordetix.lightspeed.startup.metrics.StartupMetrics;
import com.mojang.blaze3d.platform.Window;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Window.class)
public abstract class WindowVsyncStartupMixin {

    @ModifyVariable(
        method = "updateVsync",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 0
    )
    private boolean lightspeed$disableVsyncDuringStartup(final boolean vsyncEnabled) {
        // Both conditions must hold; for example, a vsync request while pacing is disabled becomes
        // false.
        return StartupMetrics.isFramePacingEnabled() && vsyncEnabled;
    }
}
