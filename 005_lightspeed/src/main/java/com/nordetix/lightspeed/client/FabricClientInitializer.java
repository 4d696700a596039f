/*
 * Records startup milestones through StartupMetrics and draws a startup-time text on class_442
 * screens. When the client has started, the lifecycle handler marks "mod-loading-complete". An
 * end-of-tick handler waits for that mark, a null method_18506 and a finished initial reload, then
 * runs once: it queues the shader snapshot save, finishes the startup caches and marks
 * "title-screen-operable". A separate screen hook adds a render listener that draws
 * StartupTimeText whenever it is available.
 */
package com.nordetix.lightspeed.client;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.client.cache.assets.ShaderProgramSnapshot;
import com.nordetix.lightspeed.client.startup.StartupTimeText;
import com.nordetix.lightspeed.startup.metrics.StartupMetrics;
import com.mojang.logging.LogUtils;

import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_442;

public final class FabricClientInitializer implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // The tick handler below checks for this mark, so nothing there runs before the client has
        // started.
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> StartupMetrics.mark("mod-loading-complete"));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // This runs only once: marking "title-screen-operable" at the end of the block makes
            // the last condition fail on every later tick.
            if (client.field_1755 instanceof class_442
                    && client.method_18506() == null
                    && StartupMetrics.hasRecorded("mod-loading-complete")
                    && StartupMetrics.isInitialReloadComplete()
                    && !StartupMetrics.hasRecorded("title-screen-operable")) {
                // The AFTER_INIT handler also marks this, so it can be recorded on both paths.
                StartupMetrics.mark("title-screen-init");
                // The counters are logged inside the same task, after persist, so they reflect
                // that save.
                GlobalCache.persistCacheAsync("shader program snapshot", () -> {
                    ShaderProgramSnapshot.persist();
                    LogUtils.getLogger().info(
                            "Lightspeed shader snapshot: hits={} misses={} failures={}",
                            ShaderProgramSnapshot.hits(),
                            ShaderProgramSnapshot.misses(),
                            ShaderProgramSnapshot.failures()
                    );
                });
                // This comes before the "title-screen-operable" mark, so the reported launch time
                // includes finishing the startup caches.
                GlobalCache.finishStartupCaches();
                StartupMetrics.mark("title-screen-operable");
                // Milliseconds are divided by 1000.0 and formatted under Locale.ROOT so the
                // decimal point is always '.'; for example, 12345 ms prints as "12.345".
                LogUtils.getLogger().info(
                        "Lightspeed: Launch took {}s (JVM start to title-screen-operable)",
                        String.format(Locale.ROOT, "%.3f", StartupMetrics.completedStartupMillis() / 1000.0)
                );
            }
        });
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (screen instanceof class_442) {
                StartupMetrics.mark("title-screen-init");
                // The listener is attached to this screen instance only; other screens never draw
                // the text.
                ScreenEvents.afterRender(screen).register((renderedScreen, graphics, mouseX, mouseY, delta) -> {
                    // The text is drawn only while method_18506 is null and a startup text exists.
                    if (client.method_18506() == null && StartupTimeText.get() != null) {
                        // The text is drawn at x=2, 20 pixels above the value of method_4502, in
                        // opaque white ARGB.
                        graphics.method_27535(
                                client.field_1772,
                                StartupTimeText.get(),
                                2,
                                client.method_22683().method_4502() - 20,
                                0xffffffff
                        );
                    }
                });
            }
        });
    }
}
