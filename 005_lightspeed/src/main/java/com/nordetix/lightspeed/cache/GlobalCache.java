package com.nordetix.lightspeed.cache;

import com.nordetix.lightspeed.interfaces.ICache;
import com.nordetix.lightspeed.platform.StartupCachePlatform;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * The switches that Main copies from the config, the shared worker pool, and the start-up caches
 * that are persisted and cleared once start-up is over.
 */
public final class GlobalCache {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static boolean isEnabled = true;
    public static boolean shouldCacheWalkedPaths = true;
    public static boolean shouldCacheResourceExistence = true;
    public static boolean shouldCacheEmptyNamespaces = true;
    public static boolean shouldVerifyJarHash = false;
    public static boolean shouldParallelizeResourcePackLookup = true;
    public static boolean shouldUseDedicatedResourceReloadExecutor = true;
    public static boolean shouldAsyncPreloadPacks = StartupCachePlatform.ASYNC_PRELOAD_PACKS;
    public static boolean shouldIsolateModdedResourceReloadFailures = false;
    public static List<String> isolatedResourceReloadListenerPatterns = List.of();

    public static final ExecutorService EXECUTOR = StartupCachePlatform.startupExecutor(StartupCachePlatform.workerCount());

    private static final Set<ICache> CACHES = ConcurrentHashMap.newKeySet();
    private static final AtomicBoolean FINISHED = new AtomicBoolean();

    private GlobalCache() {
    }

    public static void add(ICache cache) {
        CACHES.add(cache);
    }

    /** Runs once: every added cache is persisted and cleared. */
    public static void finishStartupCaches() {
        if (!FINISHED.compareAndSet(false, true)) return;
        for (ICache cache : CACHES) {
            try {
                cache.lightspeed$persistAndClearCache();
            } catch (RuntimeException failure) {
                LOGGER.warn("Lightspeed: could not finish a start-up cache", failure);
            }
        }
        CACHES.clear();
    }
}
