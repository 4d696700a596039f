/*
 * Keeps parsed pack metadata in memory, keyed first by pack path and then by the section name each
 * serializer reports, so repeated reads can skip parsing. Callers try getCachedMetadata first and,
 * on a null result, parse and hand the value to cacheMetadata. While enableMetadataCache is false,
 * lookups always miss and stores are dropped.
 */
package com.nordetix.lightspeed.cache;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

import org.slf4j.Logger;

public class PackMetadataCache {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final Map<String, Map<String, Object>> METADATA_CACHE = new ConcurrentHashMap<>();

    public static volatile boolean enableMetadataCache = true;

    /**
     * Counts pack paths, not sections; reaching the limit wipes the whole cache rather than
     * evicting single entries.
     */
    public static volatile int maxCacheSize = 200;

    @SuppressWarnings("unchecked")
    public static <T> T getCachedMetadata(String packPath, MetadataSectionSerializer<T> serializer) {
        if (!enableMetadataCache) {
            return null;
        }

        Map<String, Object> packCache = METADATA_CACHE.get(packPath);
        if (packCache == null) {
            return null;
        }

        String sectionName = serializer.m_7991_();
        Object cached = packCache.get(sectionName);

        if (cached != null) {
            return (T) cached;
        }

        return null;
    }

    public static <T> void cacheMetadata(String packPath, MetadataSectionSerializer<T> serializer, T metadata) {
        // A null metadata value is never stored, which keeps null free to mean a miss in
        // getCachedMetadata.
        if (!enableMetadataCache || metadata == null) {
            return;
        }

        // With the default 200, once 200 packs are held the next store clears everything first,
        // even when it targets a pack already present.
        if (METADATA_CACHE.size() >= maxCacheSize) {
            METADATA_CACHE.clear();
        }

        Map<String, Object> packCache = METADATA_CACHE.computeIfAbsent(packPath, k -> new ConcurrentHashMap<>());

        String sectionName = serializer.m_7991_();
        packCache.put(sectionName, metadata);
    }

    public static void clearCache() {
        int size = METADATA_CACHE.size();
        METADATA_CACHE.clear();
        LOGGER.debug("Cleared pack metadata cache ({} entries)", size);
    }

    public static String getCacheStats() {
        int totalSections = METADATA_CACHE.values().stream()
                .mapToInt(Map::size)
                .sum();
        return String.format("Pack Metadata Cache: %d packs, %d sections",
                METADATA_CACHE.size(), totalSections);
    }
}
