/*
 * Checks mod start-up in a fresh copy of the mod's classes. Constructing Main must record the
 * "mod-construction" mark and register a common config, and loading that config through a
 * ModConfigEvent must copy its values into GlobalCache's static flags. Posting ServerStartedEvent
 * twice must record "server-started" and finish each registered cache only once. A cache added
 * after that finish must not be strongly held by GlobalCache. The test method only hands the
 * private start method, by name, to FreshLaunch.run, so start must keep its name and its single
 * Path parameter.
 */
package com.nordetix.lightspeed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.interfaces.ICache;
import com.nordetix.lightspeed.startup.metrics.StartupMetrics;
import com.nordetix.lightspeed.testing.FreshLaunch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

class MainTest {
    @Test
    void constructionLoadsConfigIntoGlobalCacheAndServerStartFinishesCachesOnce(@TempDir Path configDir) throws Throwable {
        // A fresh copy of the mod's classes, as at a new game start: other tests may have finished the caches.
        FreshLaunch.run(MainTest.class, "start", configDir);
    }

    private static void start(Path configDir) throws Exception {
        // The file name must be the one the common config loads from configDir. Keys not written
        // here are still asserted below, at true for shouldCacheResourceExistence and false for
        // shouldAsyncPreloadPacks.
        Files.writeString(configDir.resolve("lightspeed-common.toml"), """
                [resources]
                parallelResourceLookup = false
                verifyJarHash = true
                isolatedResourceReloadListenerPatterns = ["com.example.*"]
                """);
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer("lightspeed");
        new Main(modBus, container);
        assertTrue(StartupMetrics.hasRecorded("mod-construction"));

        // This takes the first config Main registered, and the next line checks that it is the
        // COMMON one.
        ModConfig config = container.configs().get(0);
        assertEquals(ModConfig.Type.COMMON, config.getType());
        config.load(configDir);
        // GlobalCache's flags change only once Loading is posted on the mod bus, so asserting
        // before this line would see the values the fresh classes start with.
        modBus.post(new ModConfigEvent.Loading(config));
        assertFalse(GlobalCache.shouldParallelizeResourcePackLookup);
        assertTrue(GlobalCache.shouldVerifyJarHash);
        assertTrue(GlobalCache.shouldCacheResourceExistence);
        assertFalse(GlobalCache.shouldAsyncPreloadPacks);
        assertEquals(List.of("com.example.*"), GlobalCache.isolatedResourceReloadListenerPatterns);

        AtomicInteger finished = new AtomicInteger();
        GlobalCache.add(finished::incrementAndGet);
        // The event is posted twice on purpose: the counter still reading 1 afterwards shows that
        // a second server start does not finish the caches again.
        NeoForge.EVENT_BUS.post(new ServerStartedEvent());
        NeoForge.EVENT_BUS.post(new ServerStartedEvent());
        assertTrue(StartupMetrics.hasRecorded("server-started"));
        assertEquals(1, finished.get());

        // A cache made after the finish (a later reload's pack index) is not held by GlobalCache.
        WeakReference<ICache> late = lateCache();
        // System.gc is only a request, so it is repeated up to 50 times until the weak reference
        // clears; a null afterwards means GlobalCache kept no strong reference.
        for (int i = 0; i < 50 && late.get() != null; i++) System.gc();
        assertNull(late.get());
    }

    /**
     * The cache is built in its own method so that no local variable in start still holds it while
     * the GC loop runs.
     */
    private static WeakReference<ICache> lateCache() {
        ICache cache = new ICache() {
            @Override
            public void lightspeed$persistAndClearCache() {
            }
        };
        GlobalCache.add(cache);
        return new WeakReference<>(cache);
    }
}
