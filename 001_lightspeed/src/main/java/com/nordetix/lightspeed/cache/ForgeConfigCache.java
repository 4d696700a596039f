/*
 * Keeps parsed config values in memory, keyed by config id and then by path, plus a per-config
 * boolean correction result, and can write both to and read both from a cache directory on disk.
 * Callers look values up with getCachedConfigValue and store them with cacheConfigValue;
 * loadCaches fills the maps from disk and persistCaches writes them back, one file per config id
 * plus a shared "_corrections.kryo" file. The enable flags gate each path, and hit and miss
 * counters are kept for the stats string and log lines.
 */
package com.nordetix.lightspeed.cache;

import com.nordetix.lightspeed.util.CacheUtil;
import com.nordetix.lightspeed.util.KryoHelper;
import com.mojang.logging.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

public class ForgeConfigCache {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Outer key is the config id, inner key is the list of path segments; both levels are
     * concurrent maps, so lookups and stores from several threads share them without locking.
     */
    private static final Map<String, Map<List<String>, Object>> CONFIG_VALUE_CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> CONFIG_CORRECTION_CACHE = new ConcurrentHashMap<>();
    
    /**
     * Resolved lazily on first use and then reused; ensureCacheDirectory, persistCaches,
     * loadCaches, invalidateConfig and clearAllCaches all go through getConfigCacheDir.
     */
    private static File configCacheDir = null;
    
    private static File getConfigCacheDir() {
        if (configCacheDir == null) {
            try {
                configCacheDir = new File(CacheUtil.getCacheDir(), "config-binary");
            } catch (Throwable t) {
                // If CacheUtil cannot provide a directory for any reason, a relative
                // "lightspeed-cache/config-binary" path is used instead.
                configCacheDir = new File("lightspeed-cache", "config-binary");
            }
        }
        return configCacheDir;
    }

    public static void ensureCacheDirectory() {
        File dir = getConfigCacheDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }
    
    private static final AtomicLong cacheHits = new AtomicLong(0);
    private static final AtomicLong cacheMisses = new AtomicLong(0);
    private static final AtomicLong correctionCacheHits = new AtomicLong(0);

    /**
     * Public and mutable: turning off enableConfigCache makes every value lookup return null and
     * every store a no-op, and either flag off makes persistCaches and loadCaches return at once.
     */
    public static boolean enableConfigCache = true;
    public static boolean enableBinaryCache = true;

    /**
     * A null result means the cache is disabled, the config id is unknown or the path is absent;
     * since null values are never stored, null never stands for a cached value. The unchecked cast
     * is erased, so a wrong type only fails where the caller assigns the result.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getCachedConfigValue(String configId, List<String> path) {
        if (!enableConfigCache) return null;
        
        Map<List<String>, Object> configCache = CONFIG_VALUE_CACHE.get(configId);
        if (configCache != null) {
            Object value = configCache.get(path);
            if (value != null) {
                cacheHits.incrementAndGet();
                return (T) value;
            }
        }
        cacheMisses.incrementAndGet();
        return null;
    }

    public static <T> void cacheConfigValue(String configId, List<String> path, T value) {
        if (!enableConfigCache || value == null) return;
        
        // The inner map is created on the first store for a config id, so getCachedConfigValue can
        // find the id afterwards.
        Map<List<String>, Object> configCache = CONFIG_VALUE_CACHE.computeIfAbsent(configId, k -> new ConcurrentHashMap<>());
        configCache.put(path, value);
    }

    public static void invalidateConfig(String configId) {
        CONFIG_VALUE_CACHE.remove(configId);
        
        // The file name is rebuilt with the same sanitizing and ".kryo" suffix as persistCaches,
        // so it removes the file that persistCaches would have written for this id; delete
        // failures are ignored.
        if (enableBinaryCache) {
            try {
                String safeId = sanitizeConfigId(configId);
                File cacheFile = new File(getConfigCacheDir(), safeId + ".kryo");
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only a stored true counts as a hit; a stored false and an unknown id both return false, so a
     * cached failure looks the same as no entry.
     */
    public static boolean getCachedCorrectionResult(String configId) {
        Boolean cached = CONFIG_CORRECTION_CACHE.get(configId);
        if (cached != null && cached) {
            correctionCacheHits.incrementAndGet();
            return true;
        }
        return false;
    }

    public static void cacheCorrectionResult(String configId, boolean isCorrect) {
        CONFIG_CORRECTION_CACHE.put(configId, isCorrect);
    }

    /**
     * The sizes are read before clearing so the log line can report what was dropped.
     */
    public static void clearAllCaches() {
        int configCount = CONFIG_VALUE_CACHE.size();
        int correctionCount = CONFIG_CORRECTION_CACHE.size();
        
        CONFIG_VALUE_CACHE.clear();
        CONFIG_CORRECTION_CACHE.clear();
        
        cacheHits.set(0);
        cacheMisses.set(0);
        correctionCacheHits.set(0);
        
        try {
            File dir = getConfigCacheDir();
            if (dir.exists()) {
                // Deletes every file in the directory, including "_corrections.kryo", so the next
                // loadCaches finds nothing.
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
        }
        
        LOGGER.info("Cleared config caches ({} configs, {} corrections)", configCount, correctionCount);
    }

    public static void persistCaches() {
        if (!enableConfigCache || !enableBinaryCache) return;
        
        try {
            File cacheDir = getConfigCacheDir();
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                return; // Silently skip if can't create directory
            }

            // Configs with no values get no file; each config's write has its own try, so one
            // failure is logged and the others still run.
            CONFIG_VALUE_CACHE.forEach((configId, values) -> {
                try {
                    if (!values.isEmpty()) {
                        String safeId = sanitizeConfigId(configId);
                        File cacheFile = new File(cacheDir, safeId + ".kryo");
                        // A plain HashMap copy of the inner concurrent map is what gets handed to
                        // CacheUtil.persist.
                        CacheUtil.persist(new HashMap<>(values), cacheFile);
                    }
                } catch (Exception e) {
                    LOGGER.warn("Failed to persist config cache for {}", configId, e);
                }
            });

            if (!CONFIG_CORRECTION_CACHE.isEmpty()) {
                File correctionFile = new File(cacheDir, "_corrections.kryo");
                CacheUtil.persist(new HashMap<>(CONFIG_CORRECTION_CACHE), correctionFile);
            }

            LOGGER.info("Persisted {} config caches, {} corrections. Stats: hits={}, misses={}, correction_hits={}",
                CONFIG_VALUE_CACHE.size(),
                CONFIG_CORRECTION_CACHE.size(),
                cacheHits.get(),
                cacheMisses.get(),
                correctionCacheHits.get());
        } catch (Exception e) {
            LOGGER.warn("Failed to persist config caches", e);
        }
    }

    /**
     * Every character outside letters, digits, dot, underscore and hyphen becomes a hyphen, e.g.
     * "mod:client.toml" becomes "mod-client.toml".
     */
    private static String sanitizeConfigId(String configId) {
        return configId.replaceAll("[^a-zA-Z0-9._-]", "-");
    }

    @SuppressWarnings("unchecked")
    public static void loadCaches() {
        if (!enableConfigCache || !enableBinaryCache) return;
        
        try {
            File cacheDir = getConfigCacheDir();
            if (!cacheDir.exists()) {
                return;
            }

            // Names starting with "_" are left out so the corrections file is not read as a
            // config; the same filter skips any config whose sanitized id starts with "_".
            File[] files = cacheDir.listFiles((dir, name) -> name.endsWith(".kryo") && !name.startsWith("_"));
            if (files == null || files.length == 0) {
                return;
            }

            AtomicInteger loadedCount = new AtomicInteger(0);
            
            // Files are read in parallel, which is why the shared map is concurrent and the count
            // is an AtomicInteger.
            Arrays.stream(files).parallel().forEach(file -> {
                try {
                    String fileName = file.getName();
                    // The config id comes from the file name, so an id changed by sanitizing is
                    // loaded under its sanitized form, e.g. "mod-client.toml" rather than
                    // "mod:client.toml".
                    String configId = fileName.replace(".kryo", "");
                    
                    byte[] data = Files.readAllBytes(file.toPath());
                    // Files shorter than four bytes cannot hold the header checked below and are
                    // skipped without being deleted.
                    if (data.length < 4) return;
                    
                    // Java serialization stream header: AC ED 00 05
                    boolean isJavaSerialization = (data[0] & 0xFF) == 0xAC && (data[1] & 0xFF) == 0xED 
                            && (data[2] & 0xFF) == 0x00 && (data[3] & 0xFF) == 0x05;
                    
                    Map<List<String>, Object> values;
                    if (isJavaSerialization) {
                        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data))) {
                            values = (Map<List<String>, Object>) ois.readObject();
                        }
                    } else {
                        // Any data without the Java serialization header is handed to KryoHelper.
                        values = KryoHelper.loadFromBytes(data);
                    }
                    
                    if (values != null && !values.isEmpty()) {
                        // Wrapped in a new ConcurrentHashMap so later cacheConfigValue calls can
                        // write into it; this replaces any entry already held for the id.
                        CONFIG_VALUE_CACHE.put(configId, new ConcurrentHashMap<>(values));
                        loadedCount.incrementAndGet();
                    }
                } catch (Exception e) {
                    LOGGER.warn("Failed to load config cache from {}", file.getName(), e);
                    // A file that fails to read or decode is deleted, so the next start does not
                    // fail on it again.
                    file.delete();
                }
            });

            File correctionFile = new File(cacheDir, "_corrections.kryo");
            if (correctionFile.exists()) {
                try {
                    byte[] corrData = Files.readAllBytes(correctionFile.toPath());
                    // Only the first two header bytes are checked here, unlike the four-byte check
                    // for config files.
                    boolean isJava = corrData.length >= 4 && (corrData[0] & 0xFF) == 0xAC && (corrData[1] & 0xFF) == 0xED;
                    
                    Map<String, Boolean> corrections;
                    if (isJava) {
                        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(corrData))) {
                            corrections = (Map<String, Boolean>) ois.readObject();
                        }
                    } else {
                        corrections = KryoHelper.loadFromBytes(corrData);
                    }
                    
                    if (corrections != null) {
                        // putAll merges over any correction results already in memory rather than
                        // replacing the whole map.
                        CONFIG_CORRECTION_CACHE.putAll(corrections);
                        LOGGER.info("Loaded {} cached correction results", corrections.size());
                    }
                } catch (Exception e) {
                    LOGGER.warn("Failed to load correction cache", e);
                }
            }

            LOGGER.info("Loaded {} config caches", loadedCount.get());
        } catch (Exception e) {
            LOGGER.warn("Failed to load config caches", e);
        }
    }

    public static String getCacheStats() {
        // Adds up the entries of every config's inner map, e.g. configs holding 3 and 5 values
        // give 8.
        int totalValues = CONFIG_VALUE_CACHE.values().stream()
            .mapToInt(Map::size)
            .sum();
            
        return String.format(
            "Config Cache: %d configs, %d values, %d corrections | Hits: %d, Misses: %d, Correction Hits: %d",
            CONFIG_VALUE_CACHE.size(),
            totalValues,
            CONFIG_CORRECTION_CACHE.size(),
            cacheHits.get(),
            cacheMisses.get(),
            correctionCacheHits.get()
        );
    }

    public static long getCacheHits() {
        return cacheHits.get();
    }

    public static long getCacheMisses() {
        return cacheMisses.get();
    }
}
