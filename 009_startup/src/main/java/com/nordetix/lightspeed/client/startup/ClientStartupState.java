/*
 * Checks whether the client sits on the title screen with no overlay, and once that holds,
 * finish() marks startup complete, finishes the startup caches and logs the launch time.
 */
package com.nordetix.lightspeed.client.startup;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.startup.metrics.StartupMetrics;
import com.mojang.logging.LogUtils;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;

public final class ClientStartupState {

    private ClientStartupState() {
    }

    /**
     * All three must hold: the title screen is shown, the initialization mark is recorded and the
     * initial reload is complete.
     */
    public static boolean titleReady(Minecraft client) {
        return client.gui.screen() instanceof TitleScreen
            && StartupMetrics.hasRecorded("client-initialization-complete")
            && StartupMetrics.isInitialReloadComplete();
    }

    public static boolean overlayClear(Minecraft client) {
        return client.gui.overlay() == null;
    }

    public static void removeOverlay(Minecraft client) {
        client.gui.setOverlay(null);
    }

    public static boolean isCurrentOverlay(Minecraft client, Object overlay) {
        return client.gui.overlay() == overlay;
    }

    public static void finish(Minecraft client) {
        // This mark is the once-only guard, so later calls return here.
        if (StartupMetrics.hasRecorded("title-screen-operable")) {
            return;
        }

        // When not ready, this returns without marking anything, so callers may poll repeatedly.
        if (!titleReady(client) || !overlayClear(client)) {
            return;
        }

        StartupMetrics.mark("title-screen-init");
        GlobalCache.finishStartupCaches();
        StartupMetrics.mark("title-screen-operable");
        // Locale.ROOT keeps a dot separator, so 12345 ms logs as 12.345.
        LogUtils.getLogger().info(
            "Lightspeed: Launch took {}s (JVM start to title-screen-operable)",
            String.format(Locale.ROOT, "%.3f", StartupMetrics.completedStartupMillis() / 1000.0)
        );
    }
}
