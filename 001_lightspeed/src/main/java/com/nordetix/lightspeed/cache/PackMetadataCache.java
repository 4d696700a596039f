/*
 * Keeps parsed pack.mcmeta metadata in memory, keyed first by pack path and then by the key each
 * serializer's m_7991_ returns, so a repeat lookup skips parsing. getCachedMetadata and
 * cacheMetadata share one static concurrent map, and whole packs are trimmed once 200 are held.
 * persistCache writes the Serializable values to pack-metadata.kryo. loadCache merges that file
 * back, reading the older pack-metadata.dat only when the .kryo file is missing or yields a null
 * or empty map. With enableMetadataCache off, lookup, storing, saving and loading do nothing,
 * while invalidation, clearing and stats still act.
 */
package com.nordetix.lightspeed.cache;

import com.nordetix.lightspeed.util.CacheUtil;
import com.nordetix.lightspeed.util.KryoHelper;
import com.mojang.logging.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

import org.slf4j.Logger;

/**
 * 资源包元数据缓存
 *
 * 缓存解析后的 pack.mcmeta 元数据，避免重复的 JSON 解析
 */
public class PackMetadataCache {
    private static final Logger LOGGER = LogUtils.getLogger();

    // 元数据缓存: pack路径 -> (section名称 -> 解析后的对象)
    private static final Map<String, Map<String, Object>> METADATA_CACHE = new ConcurrentHashMap<>();

    // 最大缓存数量
    private static final int MAX_CACHE_SIZE = 200;

    // 缓存文件
    private static File cacheFile = null;

    /**
     * Resolves the file once and then reuses it; if CacheUtil.getCacheDir throws anything, the
     * path becomes lightspeed-cache/pack-metadata.dat relative to the working directory, and the
     * .kryo file is always placed beside it.
     */
    private static File getCacheFile() {
        if (cacheFile == null) {
            try {
                cacheFile = new File(CacheUtil.getCacheDir(), "pack-metadata.dat");
            } catch (Throwable t) {
                cacheFile = new File("lightspeed-cache", "pack-metadata.dat");
            }
        }
        return cacheFile;
    }

    public static void ensureCacheDirectory() {
        File parentDir = getCacheFile().getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
    }

    // 是否启用缓存
    public static boolean enableMetadataCache = true;

    /**
     * 获取缓存的元数据
     * @param packPath pack.mcmeta 文件路径
     * @param serializer 元数据序列化器
     * @return 缓存的元数据,如果未命中返回 null
     */
    public static <T> T getCachedMetadata(String packPath, MetadataSectionSerializer<T> serializer) {
        // With caching off every call is a miss, so callers parse as usual.
        if (!enableMetadataCache) {
            return null;
        }

        var packCache = METADATA_CACHE.get(packPath);
        if (packCache == null) {
            return null;
        }

        String sectionName = serializer.m_7991_();
        Object cached = packCache.get(sectionName);

        if (cached != null) {
            // Unchecked cast: a value stored under the same pack and key through a different
            // serializer type fails only where the caller uses the result.
            return (T) cached;
        }

        return null;
    }

    /**
     * 缓存元数据
     * @param packPath pack.mcmeta 文件路径
     * @param serializer 元数据序列化器
     * @param metadata 解析后的元数据
     */
    public static <T> void cacheMetadata(String packPath, MetadataSectionSerializer<T> serializer, T metadata) {
        // Null is never stored because getCachedMetadata uses null to signal a miss.
        if (!enableMetadataCache || metadata == null) {
            return;
        }

        // 检查缓存大小
        if (METADATA_CACHE.size() >= MAX_CACHE_SIZE) {
            // The limit counts pack paths, not sections, and is checked before the pack is looked
            // up, so adding a section to a pack already held can still trigger a trim.
            trimToTargetSize();
        }

        // One section map per pack, so sections of the same pack accumulate; storing again under
        // the same key overwrites.
        var packCache = METADATA_CACHE.computeIfAbsent(packPath, k -> new ConcurrentHashMap<>());
        String sectionName = serializer.m_7991_();
        packCache.put(sectionName, metadata);

    }

    /**
     * 失效某个 pack 的缓存
     * @param packPath pack.mcmeta 文件路径
     */
    public static void invalidatePackMetadata(String packPath) {
        METADATA_CACHE.remove(packPath);
    }

    /**
     * 清理一部分缓存条目，使缓存数量降到 100
     */
    private static void trimToTargetSize() {
        int targetSize = 100;
        // Example: at 200 packs toRemove is 100; the dropped keys are the first in
        // ConcurrentHashMap iteration order, which follows hashing, not insertion or use.
        int toRemove = METADATA_CACHE.size() - targetSize;

        if (toRemove > 0) {
            METADATA_CACHE.keySet().stream().limit(toRemove).forEach(METADATA_CACHE::remove);
        }
    }

    /**
     * 清空缓存
     */
    public static void clearCache() {
        int size = METADATA_CACHE.size();
        METADATA_CACHE.clear();

        try {
            File file = getCacheFile();
            if (file.exists()) {
                file.delete();
            }
            // Both the .dat and .kryo files go; errors are swallowed so the in-memory clear and
            // the log line always happen.
            new File(file.getParentFile(), "pack-metadata.kryo").delete();
        } catch (Exception e) {
        }

        LOGGER.info("Cleared pack metadata cache ({} entries)", size);
    }

    /**
     * 持久化缓存
     */
    public static void persistCache() {
        if (!enableMetadataCache) {
            return;
        }

        try {
            File file = getCacheFile();
            File parentDir = file.getParentFile();
            // If the directory cannot be created the save is skipped with no log line.
            if (!parentDir.exists() && !parentDir.mkdirs()) {
                return;
            }

            // 只保存可序列化的对象
            Map<String, Map<String, Object>> serializableCache = new HashMap<>();
            // Copies into plain HashMaps keeping only Serializable values; a pack with no such
            // section is left out and will be parsed again after a restart.
            METADATA_CACHE.forEach((pack, sections) -> {
                Map<String, Object> serializableSections = new HashMap<>();
                sections.forEach((section, data) -> {
                    if (data instanceof Serializable) {
                        serializableSections.put(section, data);
                    }
                });
                if (!serializableSections.isEmpty()) {
                    serializableCache.put(pack, serializableSections);
                }
            });

            // Only the .kryo file is written here; the .dat file is only read, as loadCache's
            // fallback.
            var kryoFile = new File(file.getParentFile(), "pack-metadata.kryo");
            KryoHelper.persistObject(serializableCache, kryoFile);

            LOGGER.info("Persisted pack metadata cache: {} packs", serializableCache.size());
        } catch (Exception e) {
            LOGGER.warn("Failed to persist pack metadata cache", e);
        }
    }

    /**
     * 加载缓存
     */
    public static void loadCache() {
        if (!enableMetadataCache) {
            return;
        }

        try {
            var datFile = getCacheFile();
            var kryoFile = new File(datFile.getParentFile(), "pack-metadata.kryo");

            if (kryoFile.exists()) {
                @SuppressWarnings("unchecked")
                Map<String, Map<String, Object>> loadedMap = (Map<String, Map<String, Object>>) KryoHelper.loadObject(kryoFile);
                // A null or empty map falls through to the .dat file instead of returning.
                if (loadedMap != null && !loadedMap.isEmpty()) {
                    // Merges into entries already in memory, each pack's sections copied into a
                    // concurrent map. Loaded values overwrite existing ones for the same pack key.
                    loadedMap.forEach((pack, sections) -> METADATA_CACHE.put(pack, new ConcurrentHashMap<>(sections)));
                    LOGGER.info("Loaded pack metadata cache (kryo): {} packs", loadedMap.size());
                    return;
                }
            }

            // Fallback to legacy
            if (datFile.exists()) {
                // The stream must hold a map of pack path to section map; any read or cast failure
                // reaches the catch below.
                byte[] data = Files.readAllBytes(datFile.toPath());
                try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data))) {
                    @SuppressWarnings("unchecked")
                    Map<String, Map<String, Object>> loaded = (Map<String, Map<String, Object>>) ois.readObject();
                    loaded.forEach((pack, sections) -> METADATA_CACHE.put(pack, new ConcurrentHashMap<>(sections)));
                    LOGGER.info("Loaded pack metadata cache (legacy): {} packs", loaded.size());
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to load pack metadata cache", e);
            // Any load failure wipes the memory cache and both files, so a corrupt file is not
            // retried on the next start.
            clearCache();
        }
    }

    /**
     * 获取缓存统计
     */
    public static String getCacheStats() {
        // Sums the per-pack map sizes, e.g. packs with 2, 1 and 4 sections give 7.
        int totalSections = METADATA_CACHE.values().stream()
                .mapToInt(Map::size)
                .sum();

        return String.format("Pack Metadata Cache: %d packs, %d sections",
                METADATA_CACHE.size(), totalSections);
    }
}
