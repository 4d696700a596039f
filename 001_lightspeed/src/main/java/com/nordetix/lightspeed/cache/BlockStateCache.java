/*
 * Caches loaded definitions keyed by ResourceLocation in three static concurrent maps shared by
 * all callers: soft-referenced entries the garbage collector may clear, a strong map for locations
 * whose m_135827_() is "minecraft", and registered loaders that are never invoked here. getOrLoad
 * checks the strong map, then the soft map, and otherwise runs the caller's loader and stores its
 * result through cacheBlockState. The two public flags switch storing off, and clearCache resets
 * every map and deletes the cache file.
 */
package com.nordetix.lightspeed.cache;

import com.nordetix.lightspeed.config.LightspeedConfig;
import com.nordetix.lightspeed.util.CacheUtil;
import com.google.common.collect.Maps;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Cache for blockstate definitions with lazy loading support
 */
public class BlockStateCache {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    // Soft references allow GC to clean up unused entries
    private static final Map<ResourceLocation, SoftReference<Object>> BLOCKSTATE_CACHE = 
        new ConcurrentHashMap<>();
    
    // Track which blockstates are loaded on-demand
    private static final Map<ResourceLocation, Supplier<Object>> DEFERRED_LOADERS = 
        new ConcurrentHashMap<>();
    
    // Vanilla blockstates are cached in memory permanently
    private static final Map<ResourceLocation, Object> VANILLA_BLOCKSTATES = 
        Maps.newConcurrentMap();
    
    /**
     * When false, getOrLoad calls the loader every time and every store or register method returns
     * without storing anything.
     */
    public static boolean enableBlockStateCache = true;
    public static boolean enableLazyLoading = true;
    
    // Maximum cache size (adjust based on RAM)
    private static final int MAX_CACHE_SIZE = 5000;
    
    /**
     * Used here only to create its parent directory in ensureCacheDirectory and to be deleted in
     * clearCache.
     */
    private static final File CACHE_FILE = new File(CacheUtil.getCacheDir(), "blockstates.dat");
    
    public static void ensureCacheDirectory() {
        File parentDir = CACHE_FILE.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
    }
    
    /**
     * The stored value is cast to T without a check, so asking for a different type than was
     * stored at a location fails with ClassCastException at the caller's assignment, not here. A
     * null from the loader is returned but never cached, so the loader runs again on the next
     * call.
     */
    public static <T> T getOrLoad(ResourceLocation location, Supplier<T> loader) {
        if (!enableBlockStateCache) {
            return loader.get();
        }
        
        // Check vanilla cache first (always available)
        if (location.m_135827_().equals("minecraft")) {
            Object vanilla = VANILLA_BLOCKSTATES.get(location);
            if (vanilla != null) {
                return (T) vanilla;
            }
        }
        
        // Check main cache
        SoftReference<Object> ref = BLOCKSTATE_CACHE.get(location);
        if (ref != null) {
            // A cleared soft reference counts as a miss, and the empty entry is removed so the map
            // does not keep holding dead references.
            Object cached = ref.get();
            if (cached != null) {
                return (T) cached;
            }
            // Reference was cleared by GC
            BLOCKSTATE_CACHE.remove(location);
        }
        
        // Load and cache
        T definition = loader.get();
        // A vanilla location ends up in both maps, so it stays reachable through the strong map
        // even after its soft entry is cleared.
        cacheBlockState(location, definition);
        return definition;
    }
    
    /**
     * putIfAbsent keeps the first loader registered for a location and ignores later ones; the
     * cast to Supplier<Object> only changes the generic type and cannot fail at runtime.
     */
    public static <T> void registerDeferredLoader(ResourceLocation location, Supplier<T> loader) {
        if (!enableBlockStateCache || !enableLazyLoading) return;
        
        // Register but don't load yet
        DEFERRED_LOADERS.putIfAbsent(location, (Supplier<Object>) loader);
    }
    
    /**
     * Trimming runs before the insert, so a full map of 5000 drops to 3500 and then holds 3501.
     * The strong vanilla map has no size limit and is never trimmed.
     */
    public static void cacheBlockState(ResourceLocation location, Object definition) {
        if (!enableBlockStateCache || definition == null) return;
        
        // Check cache size
        if (BLOCKSTATE_CACHE.size() >= MAX_CACHE_SIZE) {
            LOGGER.warn("BlockState cache full ({} entries), clearing oldest 30%", BLOCKSTATE_CACHE.size());
            trimToTargetSize();
        }
        
        // Cache vanilla blockstates permanently
        if (location.m_135827_().equals("minecraft")) {
            VANILLA_BLOCKSTATES.putIfAbsent(location, definition);
        }
        
        // Use soft references for other blockstates
        BLOCKSTATE_CACHE.put(location, new SoftReference<>(definition));
    }
    
    public static void cacheVanillaBlockState(ResourceLocation location, Object definition) {
        if (!enableBlockStateCache || definition == null) return;
        VANILLA_BLOCKSTATES.putIfAbsent(location, definition);
    }
    
    /**
     * Removes keys in the ConcurrentHashMap's iteration order, which follows its hash layout
     * rather than age or use; at 5000 entries the first 1500 keys in that order go, and 3500 is
     * 70% of MAX_CACHE_SIZE. Removing while streaming the key set does not throw, because these
     * iterators are weakly consistent.
     */
    private static void trimToTargetSize() {
        // Simple strategy: remove 30% of entries
        int currentSize = BLOCKSTATE_CACHE.size();
        int targetSize = 3500;
        
        if (currentSize > targetSize) {
            int toRemove = currentSize - targetSize;
            BLOCKSTATE_CACHE.keySet().stream()
                .limit(toRemove)
                .forEach(BLOCKSTATE_CACHE::remove);
        }
    }
    
    /**
     * Sizes are read before clearing so the log reports what was dropped; deferred loaders are
     * cleared as well but not counted.
     */
    public static void clearCache() {
        int size = BLOCKSTATE_CACHE.size();
        int vanillaSize = VANILLA_BLOCKSTATES.size();
        
        BLOCKSTATE_CACHE.clear();
        VANILLA_BLOCKSTATES.clear();
        DEFERRED_LOADERS.clear();
        
        if (CACHE_FILE.exists()) {
            CACHE_FILE.delete();
        }
        
        LOGGER.info("Cleared BlockState cache ({} entries, {} vanilla)", size, vanillaSize);
    }
    
    /**
     * Reports the three map sizes to the log and writes no file.
     */
    public static void persistCache() {
        if (!enableBlockStateCache) return;
        
        LOGGER.info("BlockState cache stats: {} total, {} vanilla, {} deferred",
            BLOCKSTATE_CACHE.size(), VANILLA_BLOCKSTATES.size(), DEFERRED_LOADERS.size());
    }
    
    public static String getCacheStats() {
        return String.format("BlockState Cache: %d cached (%d vanilla), %d deferred",
            BLOCKSTATE_CACHE.size(), VANILLA_BLOCKSTATES.size(), DEFERRED_LOADERS.size());
    }
    
    /**
     * Falls back to true whenever reading the config value throws.
     */
    private static boolean isFastStartupMode() {
        try {
            return LightspeedConfig.CLIENT.fastStartupMode.get();
        } catch (Exception e) {
            return true; // Default to fast mode
        }
    }
}
