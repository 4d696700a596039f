/*
 * Sets up the mod at initialization: it records a startup metrics mark, loads the configuration,
 * then requests the asynchronous load of persisted caches. It also registers a server-started
 * listener that records a second mark and, only when GlobalCache.isEnabled, calls
 * finishStartupCaches.
 */
package com.nordetix.lightspeed;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.config.FabricLightspeedConfig;
import com.nordetix.lightspeed.startup.metrics.StartupMetrics;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;

public final class Main implements ModInitializer {

    @Override
    public void onInitialize() {
        StartupMetrics.mark("mod-construction");
        FabricLightspeedConfig.load();
        GlobalCache.loadPersistedCachesAsync();

        ServerLifecycleEvents.SERVER_STARTED.register((MinecraftServer server) -> {
            StartupMetrics.mark("server-started");
            if (GlobalCache.isEnabled) {
                GlobalCache.finishStartupCaches();
            }
        });
    }
}
