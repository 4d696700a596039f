/*
 * Holds parsed UnbakedModel objects in memory by ResourceLocation together with a content hash per
 * location, so a caller can reuse a model once isModelValid confirms the hash still matches.
 * cacheModel fills both maps, trimming them once 2000 models are held, and invalidateModel and
 * clearCache remove from both. Only the hash map is saved and loaded, as unbaked-models.kryo with
 * unbaked-models.dat read as a fallback, so after a restart isModelValid can return true for a
 * location whose model getCachedModel does not hold. enableUnbakedModelCache switches off lookup,
 * storing, validation, saving and loading.
 */
package com.nordetix.lightspeed.cache;

import com.nordetix.lightspeed.util.CacheUtil;
import com.nordetix.lightspeed.util.KryoHelper;
import com.mojang.logging.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * UnbakedModel 缓存
 *
 * 缓存解析后的 UnbakedModel 对象,避免重复的模型文件读取和解析
 */
public class UnbakedModelCache {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int BUFFER_SIZE = 65536;

    // UnbakedModel 对象缓存
    private static final Map<ResourceLocation, UnbakedModel> MODEL_CACHE = new ConcurrentHashMap<>();

    // 模型文件的内容哈希,用于验证缓存有效性
    private static final Map<ResourceLocation, Integer> MODEL_HASH_CACHE = new ConcurrentHashMap<>();

    // 是否启用缓存
    public static boolean enableUnbakedModelCache = true;

    // 最大缓存数量
    private static final int MAX_CACHE_SIZE = 2000;

    // 缓存文件
    private static final File CACHE_FILE = new File(CacheUtil.getCacheDir(), "unbaked-models.kryo");
    /**
     * Both paths are built during class initialization, so CacheUtil.getCacheDir must work at that
     * point; unlike PackMetadataCache there is no fallback directory.
     */
    private static final File LEGACY_CACHE_FILE = new File(CacheUtil.getCacheDir(), "unbaked-models.dat");

    public static void ensureCacheDirectory() {
        File parentDir = CACHE_FILE.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
    }

    /**
     * 获取缓存的 UnbakedModel
     * @param location 模型位置
     * @return 缓存的模型,如果未命中返回 null
     */
    public static UnbakedModel getCachedModel(ResourceLocation location) {
        if (!enableUnbakedModelCache) {
            return null;
        }

        // Returns whatever is held without checking the hash; callers pair this with isModelValid
        // to detect stale entries.
        return MODEL_CACHE.get(location);
    }

    /**
     * 缓存 UnbakedModel
     * @param location 模型位置
     * @param model 解析后的模型
     * @param contentHash 模型文件内容的哈希
     */
    public static void cacheModel(ResourceLocation location, UnbakedModel model, int contentHash) {
        if (!enableUnbakedModelCache || model == null) {
            return;
        }

        // 检查缓存大小
        if (MODEL_CACHE.size() >= MAX_CACHE_SIZE) {
            LOGGER.warn("UnbakedModel cache full ({} entries), clearing half", MODEL_CACHE.size());
            // Example: at 2000 entries 1000 are removed before the put below, leaving 1001 after a
            // new location is added.
            trimToTargetSize();
        }

        MODEL_CACHE.put(location, model);
        // Storing again under the same location replaces both model and hash.
        MODEL_HASH_CACHE.put(location, contentHash);

        LOGGER.debug("Cached unbaked model: {}", location);
    }

    /**
     * 验证缓存是否有效
     * @param location 模型位置
     * @param currentHash 当前模型内容的哈希
     * @return 缓存是否有效
     */
    public static boolean isModelValid(ResourceLocation location, int currentHash) {
        if (!enableUnbakedModelCache) {
            return false;
        }

        Integer cachedHash = MODEL_HASH_CACHE.get(location);
        // A location with no recorded hash is never valid; stored 42 against current 42 gives
        // true, against 43 false.
        return cachedHash != null && cachedHash.intValue() == currentHash;
    }

    /**
     * 清理一部分缓存条目，使缓存数量降到 1000
     */
    private static void trimToTargetSize() {
        int targetSize = 1000;
        int toRemove = MODEL_CACHE.size() - targetSize;

        if (toRemove > 0) {
            // Keys come from MODEL_CACHE iteration order and the matching hashes are removed with
            // them; hashes loaded from disk with no model in memory are neither counted nor
            // trimmed.
            MODEL_CACHE.keySet().stream()
                    .limit(toRemove)
                    .forEach(key -> {
                        MODEL_CACHE.remove(key);
                        MODEL_HASH_CACHE.remove(key);
                    });
        }
    }

    /**
     * 使某个模型的缓存失效
     * @param location 模型位置
     */
    public static void invalidateModel(ResourceLocation location) {
        UnbakedModel removed = MODEL_CACHE.remove(location);
        MODEL_HASH_CACHE.remove(location);

        if (removed != null) {
            LOGGER.debug("Invalidated unbaked model: {}", location);
        }
    }

    /**
     * 清空缓存
     */
    public static void clearCache() {
        int size = MODEL_CACHE.size();
        MODEL_CACHE.clear();
        MODEL_HASH_CACHE.clear();

        if (CACHE_FILE.exists()) {
            // Deleting both files means a later loadCache has nothing to restore.
            CACHE_FILE.delete();
        }

        if (LEGACY_CACHE_FILE.exists()) {
            LEGACY_CACHE_FILE.delete();
        }

        LOGGER.info("Cleared UnbakedModel cache ({} entries)", size);
    }

    /**
     * 持久化哈希缓存
     */
    public static void persistCache() {
        if (!enableUnbakedModelCache) {
            return;
        }

        try {
            File parentDir = CACHE_FILE.getParentFile();
            if (!parentDir.exists() && !parentDir.mkdirs()) {
                return;
            }

            // 只保存哈希映射
            KryoHelper.persist(new HashMap<>(MODEL_HASH_CACHE), CACHE_FILE);

            LOGGER.info("Persisted UnbakedModel hash cache: {} entries", MODEL_HASH_CACHE.size());

            // The legacy file is deleted only after a successful kryo write, so the fallback is
            // read at most until the next save.
            if (LEGACY_CACHE_FILE.exists()) {
                LEGACY_CACHE_FILE.delete();
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to persist UnbakedModel cache", e);
        }
    }

    /**
     * 加载哈希缓存
     */
    public static void loadCache() {
        if (!enableUnbakedModelCache) {
            return;
        }

        if (CACHE_FILE.exists()) {
            try {
                Map<ResourceLocation, Integer> loadedHash = KryoHelper.load(CACHE_FILE);
                // A null or empty result, or a kryo exception, falls through to the legacy file;
                // the kryo path never clears anything.
                if (loadedHash != null && !loadedHash.isEmpty()) {
                    // Merges into hashes already in memory, replacing those with the same
                    // location.
                    MODEL_HASH_CACHE.putAll(loadedHash);
                    LOGGER.info("Loaded UnbakedModel hash cache (kryo): {} entries", loadedHash.size());
                    return;
                }
            } catch (Exception e) {
                LOGGER.warn("Failed to load UnbakedModel cache (kryo)", e);
            }
        }

        // Fallback to legacy
        if (LEGACY_CACHE_FILE.exists()) {
            try {
                byte[] data = Files.readAllBytes(LEGACY_CACHE_FILE.toPath());
                try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data))) {
                    @SuppressWarnings("unchecked")
                    Map<ResourceLocation, Integer> loaded =
                            (Map<ResourceLocation, Integer>) ois.readObject();
                    MODEL_HASH_CACHE.putAll(loaded);
                    LOGGER.info("Loaded UnbakedModel hash cache (legacy): {} entries", loaded.size());
                }
            } catch (Exception e) {
                LOGGER.warn("Failed to load UnbakedModel cache (legacy)", e);
                // Only a legacy read failure clears the cache, which also deletes the .kryo file.
                clearCache();
            }
        }
    }

    /**
     * 获取缓存统计
     */
    public static String getCacheStats() {
        // Counts models only; hashes without a model in memory are not reported.
        return String.format("UnbakedModel Cache: %d models cached", MODEL_CACHE.size());
    }

}
