/*
 * Does FML's part of mod start: sets the game directory, constructs the mod's Main on a fresh mod
 * bus, loads each config it registered from the config folder and posts the loading event. It then
 * prints the GlobalCache switches and whether construction was recorded, posts ServerStartedEvent
 * on the game bus and checks that this was recorded too.
 */
package com.nordetix.lightspeed.example;

import java.nio.file.Path;

import com.nordetix.lightspeed.Main;
import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.startup.metrics.StartupMetrics;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/** FML's part: constructs the @Mod class, loads its config, and posts the server-started event. */
final class ModStart {
    private ModStart() {
    }

    static void run(Path gameDir) throws Exception {
        FMLPaths.setGameDirectory(gameDir);
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer("lightspeed");
        // The constructor receives the bus and container, so configs it registers on the container
        // are visible to the loop below.
        new Main(modBus, container);
        for (ModConfig config : container.configs()) {
            // Each file is loaded before its Loading event is posted, so listeners on the mod bus
            // read loaded values.
            Path file = config.load(FMLPaths.CONFIGDIR.get());
            modBus.post(new ModConfigEvent.Loading(config));
            System.out.println("[start] loaded config " + file);
        }
        // The flags are read after every Loading event has been posted.
        System.out.println("[start] mod constructed: " + StartupMetrics.hasRecorded("mod-construction")
                + "; parallel lookup " + GlobalCache.shouldParallelizeResourcePackLookup
                + ", dedicated reload executor " + GlobalCache.shouldUseDedicatedResourceReloadExecutor
                + ", existence cache " + GlobalCache.shouldCacheResourceExistence
                + ", verify jar hash " + GlobalCache.shouldVerifyJarHash
                + ", async pack preload " + GlobalCache.shouldAsyncPreloadPacks);
        // The event goes on the game bus, not the mod bus, and the next line checks that a
        // "server-started" metric was recorded.
        NeoForge.EVENT_BUS.post(new ServerStartedEvent());
        System.out.println("[start] server started: " + StartupMetrics.hasRecorded("server-started"));
    }
}
