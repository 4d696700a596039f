/*
 * Tracks client startup through named StartupMetrics marks. initializationComplete needs both the
 * client-initialization-complete mark and the finished initial reload, and finished reports
 * whether title-screen-operable is recorded. finish marks title-screen-init, finishes the
 * GlobalCache startup caches, then marks title-screen-operable, so finished turns true only after
 * the caches are done.
 */
package com.nordetix.lightspeed.client.startup;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.startup.metrics.StartupMetrics;
import com.mojang.logging.LogUtils;

import java.util.Locale;

public final class ClientStartupCompletion {
    private ClientStartupCompletion() {
    }

    public static boolean initializationComplete() {
        return StartupMetrics.hasRecorded("client-initialization-complete") && StartupMetrics.isInitialReloadComplete();
    }

    public static boolean finished() {
        return StartupMetrics.hasRecorded("title-screen-operable");
    }

    public static void finish() {
        StartupMetrics.mark("title-screen-init");
        GlobalCache.finishStartupCaches();
        StartupMetrics.mark("title-screen-operable");
        // The duration is formatted with Locale.ROOT so the decimal point never varies: 12345 ms
        // logs as 12.345.
        LogUtils.getLogger().info("Lightspeed: Launch took {}s (JVM start to title-screen-operable)",
                String.format(Locale.ROOT, "%.3f", StartupMetrics.completedStartupMillis() / 1_000.0D));
    }
}
