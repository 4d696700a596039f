package com.nordetix.lightspeed.cache;

import com.nordetix.lightspeed.config.LightspeedConfig;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.advancements.Advancement;
import net.minecraft.client.renderer.block.model.BlockModel;
import net.minecraft.world.level.storage.loot.LootTable;

import org.slf4j.Logger;

/**
 * Manages memory-only caching of JSON objects (models, loot tables, advancements)
 * with file timestamp validation.
 * 
 * Cache Strategy:
 * - Custom mod models: Soft references + file timestamp validation
 * - Vanilla models: Permanent cache (no file timestamp checking)
 * - Loot tables: Soft references + file timestamp validation
 * - Advancements: Soft references + file timestamp validation
 */
public class JsonCacheManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    private static boolean hasValidTextures(BlockModel model) {
        if (model == null) return false;
        
        // BlockModel uses 'f_111417_' field for textures
        return model.f_111417_ != null;
    }
    
    // Model caching - separate vanilla and custom
    private static final Map<String, java.lang.ref.SoftReference<BlockModel>> BLOCK_MODELS = new ConcurrentHashMap<>();
    /**
     * Last-modified time in milliseconds, keyed by the same resourcePath as BLOCK_MODELS. It is
     * filled only for custom models cached with an existing file.
     */
    private static final Map<String, Long> FILE_TIMESTAMPS = new ConcurrentHashMap<>();
    
    // Vanilla models never expire (no timestamp checking needed)
    private static final Map<String, BlockModel> VANILLA_MODELS = new ConcurrentHashMap<>();
    
    // Loot tables and advancements with soft references
    private static final Map<String, java.lang.ref.SoftReference<LootTable>> LOOT_TABLES = new ConcurrentHashMap<>();
    private static final Map<String, Long> LOOT_TABLE_TIMESTAMPS = new ConcurrentHashMap<>();
    
    private static final Map<String, java.lang.ref.SoftReference<Advancement.Builder>> ADVANCEMENTS = new ConcurrentHashMap<>();
    private static final Map<String, Long> ADVANCEMENT_TIMESTAMPS = new ConcurrentHashMap<>();
    
    /**
     * Read on every call. Turning it off makes lookups return null and puts do nothing, but
     * entries already stored are kept.
     */
    public static boolean enableJsonCache = true;
    
    // =========================================================================
    // BLOCK MODEL CACHING
    // =========================================================================
    
    public static BlockModel getCachedBlockModel(String resourcePath, Path filePath) {
        if (!enableJsonCache || resourcePath == null) {
            return null;
        }
        
        // Check vanilla models first (permanent cache)
        if (resourcePath.startsWith("minecraft:")) {
            // Paths with the "minecraft:" prefix are served from strong references with no file
            // check. They leave only through clearCaches.
            BlockModel vanillaModel = VANILLA_MODELS.get(resourcePath);
            if (vanillaModel != null) {
                return vanillaModel;
            }
        }
        
        // Check custom models with file timestamp validation
        java.lang.ref.SoftReference<BlockModel> modelRef = BLOCK_MODELS.get(resourcePath);
        if (modelRef != null) {
            BlockModel model = modelRef.get();
            if (model != null) {
                // With a null filePath the freshness check is skipped and the cached model is
                // returned as is.
                if (filePath != null && !resourcePath.startsWith("minecraft:")) {
                    // Validate file hasn't been modified
                    if (!isFileModified(resourcePath, filePath, FILE_TIMESTAMPS)) {
                        return model;
                    }
                } else {
                    return model;
                }
            } else {
                // Reference was cleared, remove from cache
                BLOCK_MODELS.remove(resourcePath);
                FILE_TIMESTAMPS.remove(resourcePath);
            }
        }
        
        // A stale entry is not removed here. Because cacheBlockModel skips keys already present,
        // it is not replaced until its soft reference is cleared or clearCaches runs.
        return null;
    }
    
    /**
     * Check if a model exists in cache
     * @param resourcePath Resource path
     * @return True if model exists in cache and is valid
     */
    public static boolean hasCachedBlockModel(String resourcePath) {
        if (!enableJsonCache || resourcePath == null) {
            return false;
        }
        
        // Check vanilla models
        if (VANILLA_MODELS.containsKey(resourcePath)) {
            return true;
        }
        
        // Check custom models
        java.lang.ref.SoftReference<BlockModel> modelRef = BLOCK_MODELS.get(resourcePath);
        // A cleared soft reference counts as absent but is left in the map.
        return modelRef != null && modelRef.get() != null;
    }
    
    public static void cacheBlockModel(String resourcePath, BlockModel model, Path filePath) {
        if (!enableJsonCache || model == null || resourcePath == null) {
            return;
        }
        // Fast startup mode: don't cache
        if (isFastStartupMode()) {
            // Skipped also when reading the config fails, since isFastStartupMode then returns
            // true.
            return;
        }
        // Cache vanilla models permanently (no timestamp checking)
        if (resourcePath.startsWith("minecraft:")) {
            // putIfAbsent keeps the first model stored for a vanilla path. Later models for that
            // path are ignored.
            VANILLA_MODELS.putIfAbsent(resourcePath, model);
            return;
        }
        
        // Check if model is already cached to prevent duplicates
        if (BLOCK_MODELS.containsKey(resourcePath)) {
            return; // Already cached, don't overwrite
        }
        
        // Cache custom models with timestamp tracking
        try {
            // The model is stored before the timestamp is read. Without an existing file, no
            // timestamp is recorded, so later lookups that pass a filePath treat the entry as
            // modified.
            BLOCK_MODELS.put(resourcePath, new java.lang.ref.SoftReference<>(model));
            if (filePath != null) {
                // Store file timestamp
                updateFileTimestamp(resourcePath, filePath, FILE_TIMESTAMPS);
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to cache model {}: {}", resourcePath, e.getMessage());
        }
    }
 
    /**
     * Takes the same arguments in a different order and runs exactly the same checks.
     */
    public static void cacheBlockModel(String resourcePath, Path filePath, BlockModel model) {
        // Delegate to the correct overload with swapped parameters
        cacheBlockModel(resourcePath, model, filePath);
    }
    
    // =========================================================================
    // LOOT TABLE CACHING
    // =========================================================================
    
    /**
     * Get cached loot table if file hasn't been modified
     */
    public static LootTable getCachedLootTable(String resourcePath, Path filePath) {
        if (!enableJsonCache || resourcePath == null) {
            return null;
        }
        
        // Check cache with file timestamp validation
        java.lang.ref.SoftReference<LootTable> lootTableRef = LOOT_TABLES.get(resourcePath);
        if (lootTableRef != null) {
            LootTable lootTable = lootTableRef.get();
            if (lootTable != null) {
                // A modified or missing file yields null but leaves the entry in place.
                if (filePath != null && !isFileModified(resourcePath, filePath, LOOT_TABLE_TIMESTAMPS)) {
                    return lootTable;
                } else if (filePath == null) {
                    return lootTable;
                }
            } else {
                // Reference was cleared, remove from cache
                LOOT_TABLES.remove(resourcePath);
                LOOT_TABLE_TIMESTAMPS.remove(resourcePath);
            }
        }
        
        return null;
    }
    
    /**
     * Cache loot table with soft reference
     */
    public static void cacheLootTable(String resourcePath, Path filePath, LootTable lootTable) {
        // Unlike block models, loot tables are cached even in fast startup mode.
        if (!enableJsonCache || lootTable == null || resourcePath == null) {
            return;
        }
        
        // Check if loot table is already cached to prevent duplicates
        if (LOOT_TABLES.containsKey(resourcePath)) {
            return; // Already cached, don't overwrite
        }
        
        try {
            // Cache with soft reference and timestamp
            LOOT_TABLES.put(resourcePath, new java.lang.ref.SoftReference<>(lootTable));
            // A null or missing filePath records no timestamp here.
            updateFileTimestamp(resourcePath, filePath, LOOT_TABLE_TIMESTAMPS);
        } catch (Exception e) {
            LOGGER.warn("Failed to cache loot table {}: {}", resourcePath, e.getMessage());
        }
    }
    
    // =========================================================================
    // ADVANCEMENT CACHING
    // =========================================================================
    
    /**
     * Get cached advancement if file hasn't been modified
     */
    public static Advancement.Builder getCachedAdvancement(String resourcePath, Path filePath) {
        if (!enableJsonCache || resourcePath == null) {
            return null;
        }
        
        // Check cache with file timestamp validation
        java.lang.ref.SoftReference<Advancement.Builder> advancementRef = ADVANCEMENTS.get(resourcePath);
        if (advancementRef != null) {
            Advancement.Builder advancement = advancementRef.get();
            if (advancement != null) {
                // Follows the same rules as loot tables: a null filePath returns the cached value,
                // and a stale entry stays.
                if (filePath != null && !isFileModified(resourcePath, filePath, ADVANCEMENT_TIMESTAMPS)) {
                    return advancement;
                } else if (filePath == null) {
                    return advancement;
                }
            } else {
                // Reference was cleared, remove from cache
                ADVANCEMENTS.remove(resourcePath);
                ADVANCEMENT_TIMESTAMPS.remove(resourcePath);
            }
        }
        
        return null;
    }
    
    /**
     * Cache advancement with soft reference
     */
    public static void cacheAdvancement(String resourcePath, Path filePath, Advancement.Builder advancement) {
        if (!enableJsonCache || advancement == null || resourcePath == null) {
            return;
        }
        
        // Check if advancement is already cached to prevent duplicates
        if (ADVANCEMENTS.containsKey(resourcePath)) {
            return; // Already cached, don't overwrite
        }
        
        try {
            // Cache with soft reference and timestamp
            ADVANCEMENTS.put(resourcePath, new java.lang.ref.SoftReference<>(advancement));
            updateFileTimestamp(resourcePath, filePath, ADVANCEMENT_TIMESTAMPS);
        } catch (Exception e) {
            LOGGER.warn("Failed to cache advancement {}: {}", resourcePath, e.getMessage());
        }
    }
    
    // =========================================================================
    // UTILITY METHODS
    // =========================================================================
    
    /**
     * Check if a file has been modified since it was last cached
     */
    private static boolean isFileModified(String resourcePath, Path filePath, Map<String, Long> timestampMap) {
        // A missing file counts as modified, so no cached entry is served for a path that no
        // longer exists.
        if (filePath == null || !Files.exists(filePath)) {
            return true; // File doesn't exist, consider it modified
        }
        
        try {
            FileTime lastModified = Files.getLastModifiedTime(filePath);
            Long cachedTime = timestampMap.get(resourcePath);
            // This tests equality, not order: an earlier timestamp than the one stored also counts
            // as modified.
            return cachedTime == null || lastModified.toMillis() != cachedTime;
        } catch (IOException e) {
            return true; // Error reading file timestamp, consider it modified
        }
    }
    
    /**
     * Update file timestamp in the cache
     */
    private static void updateFileTimestamp(String resourcePath, Path filePath, Map<String, Long> timestampMap) {
        // Nothing is recorded here, and isFileModified later treats the entry as modified.
        if (filePath == null || !Files.exists(filePath)) {
            return;
        }
        
        try {
            FileTime lastModified = Files.getLastModifiedTime(filePath);
            timestampMap.put(resourcePath, lastModified.toMillis());
        } catch (IOException e) {
            LOGGER.warn("Failed to update timestamp for {}", resourcePath, e);
        }
    }
    
    /**
     * Log cache statistics at shutdown; caches are memory-only and not written to disk
     */
    public static void persistCaches() {
        if (!enableJsonCache) {
            return;
        }
        
        LOGGER.info("JSON cache stats at shutdown: {} models ({} vanilla), {} loot tables, {} advancements",
            BLOCK_MODELS.size(),
            VANILLA_MODELS.size(),
            LOOT_TABLES.size(),
            ADVANCEMENTS.size()
        );
    }
    
    /**
     * Initialize caches; nothing is loaded from disk
     */
    public static void loadPersistedCaches() {
        if (!enableJsonCache) {
            return;
        }
        
        LOGGER.info("JSON cache initialized (memory-only)");
    }
    
    /**
     * Clear all caches
     */
    public static void clearCaches() {
        int modelCount = BLOCK_MODELS.size();
        int vanillaCount = VANILLA_MODELS.size();
        int lootTableCount = LOOT_TABLES.size();
        int advancementCount = ADVANCEMENTS.size();
        
        // This is the only place vanilla models are evicted.
        BLOCK_MODELS.clear();
        VANILLA_MODELS.clear();
        FILE_TIMESTAMPS.clear();
        LOOT_TABLES.clear();
        LOOT_TABLE_TIMESTAMPS.clear();
        ADVANCEMENTS.clear();
        ADVANCEMENT_TIMESTAMPS.clear();
        
        LOGGER.info("Cleared JSON caches: {} models ({} vanilla), {} loot tables, {} advancements",
            modelCount, vanillaCount, lootTableCount, advancementCount);
    }
    
    /**
     * Get cache statistics
     */
    public static String getCacheStats() {
        return String.format("JSON Cache Stats: %d models (%d vanilla), %d loot tables, %d advancements",
            BLOCK_MODELS.size(),
            VANILLA_MODELS.size(),
            LOOT_TABLES.size(),
            ADVANCEMENTS.size()
        );
    }
    
    private static boolean isFastStartupMode() {
        try {
            return LightspeedConfig.CLIENT.fastStartupMode.get();
        } catch (Exception e) {
            // Any failure reading the config counts as fast startup mode, which disables
            // block-model caching.
            return true; // Default to true
        }
    }
}
