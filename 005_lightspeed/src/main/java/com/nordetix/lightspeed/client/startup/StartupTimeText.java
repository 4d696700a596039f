/*
 * Builds the translatable startup-time message on the first call once StartupMetrics reports a
 * non-negative duration, then caches it; before that, get returns null and retries on each call.
 */
package com.nordetix.lightspeed.client.startup;

import com.nordetix.lightspeed.startup.metrics.StartupMetrics;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public final class StartupTimeText {
    private static Component text;

    private StartupTimeText() {
    }

    public static Component get() {
        long millis = StartupMetrics.completedStartupMillis();
        if (text == null && millis >= 0L) {
            text = Component.translatable("lightspeed.startup_time",
                    String.format(Locale.ROOT, "%.3f", millis / 1_000.0D));
        }
        return text;
    }
}
