/*
 * Keeps three static concurrent maps keyed by a pack path string: a Guava BloomFilter of resource
 * paths per pack, a set of every file path under the pack root, and a SHA-256 hash of the pack's
 * file metadata. buildDirectoryIndex walks a pack once and fills both the index and the filter
 * through addResource, after which mightContain answers false only when a filter exists and rules
 * the path out. calculatePackHash together with isPackModified and updatePackHash lets callers
 * notice that a pack changed. persistCache and loadCache round-trip all three maps through files
 * in the bloom-filters cache directory, and clearCache empties the maps and deletes those files.
 */
package com.nordetix.lightspeed.cache;

import com.nordetix.lightspeed.util.CacheUtil;
import com.nordetix.lightspeed.util.KryoHelper;
import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;
import com.mojang.logging.LogUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Bloom filter cache for fast resource existence checks
 */
public class BloomFilterCache {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    // Per-pack bloom filters
    private static final Map<String, BloomFilter<CharSequence>> BLOOM_FILTERS = new ConcurrentHashMap<>();
    
    // Directory index for fast listing
    private static final Map<String, Set<String>> DIRECTORY_INDEX = new ConcurrentHashMap<>();
    
    // Pack hashes for change detection
    private static final Map<String, String> PACK_HASHES = new ConcurrentHashMap<>();
    
    /**
     * Turning this off makes mightContain always return true and makes addResource, persistCache
     * and loadCache return at once.
     */
    public static boolean enableBloomFilter = true;
    /**
     * Turning this off makes buildDirectoryIndex do nothing and getDirectoryIndex return null, and
     * keeps indexes from being saved or loaded.
     */
    public static boolean enableDirectoryIndex = true;
    
    private static final File BLOOM_CACHE_DIR = new File(CacheUtil.getCacheDir(), "bloom-filters");
    /**
     * With Guava's sizing, 50,000 expected entries at a 1% false-positive rate give each pack's
     * filter about 480,000 bits (roughly 60 KB) and 7 hash functions, whatever the pack's real
     * size; past 50,000 paths the actual rate rises above 1%.
     */
    private static final int EXPECTED_ELEMENTS = 50000;
    private static final double FALSE_POSITIVE_RATE = 0.01; // 1% false positive rate
    
    public static void ensureCacheDirectory() {
        if (!BLOOM_CACHE_DIR.exists()) {
            BLOOM_CACHE_DIR.mkdirs();
        }
    }
    
    /**
     * A path added through addResource never gets a false answer, so false means it was never
     * added for that pack, while true may be a false positive or mean no filter exists yet. Paths
     * match as exact strings, so they need the form buildDirectoryIndex stores: relative to the
     * pack root, with forward slashes.
     */
    public static boolean mightContain(String packPath, String resourcePath) {
        if (!enableBloomFilter || packPath == null || resourcePath == null) {
            return true; // Conservative: assume exists if disabled
        }
        
        BloomFilter<CharSequence> filter = BLOOM_FILTERS.get(packPath);
        if (filter == null) {
            return true; // No filter = assume exists
        }
        
        return filter.mightContain(resourcePath);
    }
    
    public static void addResource(String packPath, String resourcePath) {
        if (!enableBloomFilter || packPath == null || resourcePath == null) {
            return;
        }
        
        // computeIfAbsent creates at most one filter per pack even when the parallel walk in
        // buildDirectoryIndex makes many first calls at once.
        BloomFilter<CharSequence> filter = BLOOM_FILTERS.computeIfAbsent(packPath, k ->
            BloomFilter.create(
                Funnels.stringFunnel(StandardCharsets.UTF_8),
                EXPECTED_ELEMENTS,
                FALSE_POSITIVE_RATE
            )
        );
        
        filter.put(resourcePath);
    }
    
    /**
     * Runs at most once per pack key: once an index is stored, later calls return early even if
     * the pack changed, until clearCache empties the map. If the walk throws IOException nothing
     * is stored, so a later call tries again.
     */
    public static void buildDirectoryIndex(String packPath, Path packRootPath) {
        if (!enableDirectoryIndex || packPath == null || packRootPath == null || !Files.exists(packRootPath)) {
            return;
        }
        
        if (DIRECTORY_INDEX.containsKey(packPath)) {
            return; // Already indexed
        }
        
        try {
            Set<String> resources = ConcurrentHashMap.newKeySet();
            
            try (Stream<Path> stream = Files.walk(packRootPath)) {
                // The parallel stream adds to a concurrent key set, and each path is also fed to
                // the pack's bloom filter; a file whose path cannot be processed is skipped.
                stream.filter(Files::isRegularFile)
                    .parallel()
                    .forEach(file -> {
                        try {
                            // Backslashes become forward slashes so every platform stores the same
                            // strings, e.g. assets\foo\a.json becomes assets/foo/a.json.
                            String relativePath = packRootPath.relativize(file).toString().replace('\\', '/');
                            resources.add(relativePath);
                            
                            // Also add to bloom filter
                            addResource(packPath, relativePath);
                        } catch (Exception ignored) {}
                    });
            }
            
            // The set is published only after the walk finishes, so getDirectoryIndex never
            // returns a half-built index.
            DIRECTORY_INDEX.put(packPath, resources);
            LOGGER.debug("Built directory index for {}: {} resources", packPath, resources.size());
            
        } catch (IOException e) {
            LOGGER.warn("Failed to build directory index for {}", packPath, e);
        }
    }
    
    /**
     * null means indexing is off or the pack was never indexed, which differs from an empty set
     * for a pack with no files.
     */
    public static Set<String> getDirectoryIndex(String packPath) {
        if (!enableDirectoryIndex) return null;
        return DIRECTORY_INDEX.get(packPath);
    }
    
    /**
     * Hashes metadata, not contents: for a directory each regular file's relative path, size and
     * modification time in milliseconds, in sorted path order so an unchanged tree gives the same
     * digest; for a single file its name, size and time. A file whose metadata cannot be read is
     * left out. Returns null when the path is missing or hashing fails.
     */
    public static String calculatePackHash(Path packPath) {
        if (packPath == null || !Files.exists(packPath)) {
            return null;
        }
        
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            
            if (Files.isDirectory(packPath)) {
                // Hash directory structure and metadata
                try (Stream<Path> stream = Files.walk(packPath)) {
                    stream.filter(Files::isRegularFile)
                        .sorted()
                        .forEachOrdered(file -> {
                            try {
                                String relPath = packPath.relativize(file).toString();
                                long fileSize = Files.size(file);
                                long fileModified = Files.getLastModifiedTime(file).toMillis();
                                
                                digest.update(relPath.getBytes(StandardCharsets.UTF_8));
                                digest.update(Long.toString(fileSize).getBytes(StandardCharsets.UTF_8));
                                digest.update(Long.toString(fileModified).getBytes(StandardCharsets.UTF_8));
                            } catch (IOException ignored) {}
                        });
                }
            } else {
                // Single file - hash metadata
                long size = Files.size(packPath);
                long modified = Files.getLastModifiedTime(packPath).toMillis();
                
                digest.update(packPath.getFileName().toString().getBytes(StandardCharsets.UTF_8));
                digest.update(Long.toString(size).getBytes(StandardCharsets.UTF_8));
                digest.update(Long.toString(modified).getBytes(StandardCharsets.UTF_8));
            }
            
            byte[] hashBytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : hashBytes) {
                // %02x writes every byte as two lowercase hex digits, e.g. 0x0a as "0a", so the
                // 32-byte SHA-256 digest always becomes 64 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            LOGGER.warn("Failed to calculate hash for {}", packPath, e);
            return null;
        }
    }
    
    /**
     * A pack with no recorded hash counts as modified, so the first check for any pack returns
     * true; a null currentHash against a recorded one also returns true.
     */
    public static boolean isPackModified(String packPath, String currentHash) {
        String cachedHash = PACK_HASHES.get(packPath);
        return cachedHash == null || !cachedHash.equals(currentHash);
    }
    
    /**
     * ConcurrentHashMap rejects null keys and values, so a null pack or hash is skipped instead of
     * stored.
     */
    public static void updatePackHash(String packPath, String hash) {
        if (packPath != null && hash != null) {
            PACK_HASHES.put(packPath, hash);
        }
    }
    
    /**
     * Filters and then hashes go into bloom-filters.dat with Java serialization, and loadCache
     * reads them back in that same order. Each map is first copied into a HashMap snapshot.
     * Indexes go to a separate Kryo file only when at least one exists.
     */
    public static void persistCache() {
        if (!enableBloomFilter) return;
        
        try {
            // Ensure cache directory exists
            if (!BLOOM_CACHE_DIR.exists()) {
                // mkdirs returns false if the directory appeared in the meantime, so existence is
                // checked again before giving up.
                if (!BLOOM_CACHE_DIR.mkdirs() && !BLOOM_CACHE_DIR.exists()) {
                    return; // Skip caching if directory cannot be created
                }
            }
            
            // Write bloom filters and pack hashes with Java serialization
            File bloomFile = new File(BLOOM_CACHE_DIR, "bloom-filters.dat");
            try (ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(bloomFile), 65536))) {
                oos.writeObject(new HashMap<>(BLOOM_FILTERS));
                oos.writeObject(new HashMap<>(PACK_HASHES));
            }
            
            // Write directory indexes using Kryo
            if (enableDirectoryIndex && !DIRECTORY_INDEX.isEmpty()) {
                File indexFile = new File(BLOOM_CACHE_DIR, "directory-indexes.kryo");
                KryoHelper.persistObject(new HashMap<>(DIRECTORY_INDEX), indexFile);
            }
            
            LOGGER.info("Persisted bloom filter cache: {} packs", BLOOM_FILTERS.size());
            
        } catch (IOException e) {
            LOGGER.warn("Failed to persist bloom filter cache", e);
        }
    }
    
    /**
     * Merges file contents into the current maps with putAll instead of replacing them, so entries
     * already in memory survive unless the file has the same key. Any failure, such as a missing
     * class or an unexpected object type, is logged and triggers clearCache, which empties the
     * maps and deletes every file in the directory.
     */
    public static void loadCache() {
        if (!enableBloomFilter) return;
        
        try {
            // Load bloom filters and pack hashes (Java serialization)
            File bloomFile = new File(BLOOM_CACHE_DIR, "bloom-filters.dat");
            if (bloomFile.exists()) {
                byte[] data = Files.readAllBytes(bloomFile.toPath());
                try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data))) {
                    @SuppressWarnings("unchecked")
                    Map<String, BloomFilter<CharSequence>> filters = (Map<String, BloomFilter<CharSequence>>) ois.readObject();
                    @SuppressWarnings("unchecked")
                    Map<String, String> hashes = (Map<String, String>) ois.readObject();
                    
                    BLOOM_FILTERS.putAll(filters);
                    PACK_HASHES.putAll(hashes);
                }
            }
            
            // Load directory indexes from Kryo
            if (enableDirectoryIndex) {
                File kryoIndexFile = new File(BLOOM_CACHE_DIR, "directory-indexes.kryo");
                // The Kryo file takes precedence; the Java-serialized directory-indexes.dat is
                // read only when no Kryo file exists.
                if (kryoIndexFile.exists()) {
                    @SuppressWarnings("unchecked")
                    Map<String, Set<String>> indexes = (Map<String, Set<String>>) KryoHelper.loadObject(kryoIndexFile);
                    if (indexes != null) {
                        DIRECTORY_INDEX.putAll(indexes);
                    }
                } else {
                    // Fallback to old Java serialization
                    File oldIndexFile = new File(BLOOM_CACHE_DIR, "directory-indexes.dat");
                    if (oldIndexFile.exists()) {
                        byte[] indexData = Files.readAllBytes(oldIndexFile.toPath());
                        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(indexData))) {
                            @SuppressWarnings("unchecked")
                            Map<String, Set<String>> indexes = (Map<String, Set<String>>) ois.readObject();
                            DIRECTORY_INDEX.putAll(indexes);
                        }
                    }
                }
            }
            
            LOGGER.info("Loaded bloom filter cache: {} packs", BLOOM_FILTERS.size());
            
        } catch (Exception e) {
            LOGGER.warn("Failed to load bloom filter cache: {}", e.getMessage());
            clearCache(); // Clear corrupted cache
        }
    }
    
    /**
     * Deletes only the direct children of the cache directory, including files other code placed
     * there; a non-empty subdirectory stays because File.delete fails on it, and every delete
     * failure is ignored.
     */
    public static void clearCache() {
        int filterSize = BLOOM_FILTERS.size();
        int indexSize = DIRECTORY_INDEX.size();
        
        BLOOM_FILTERS.clear();
        DIRECTORY_INDEX.clear();
        PACK_HASHES.clear();
        
        try {
            if (BLOOM_CACHE_DIR.exists()) {
                File[] files = BLOOM_CACHE_DIR.listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            }
        } catch (Exception ignored) {}
        
        LOGGER.info("Cleared bloom filter cache ({} filters, {} indexes)", filterSize, indexSize);
    }
    
    public static String getCacheStats() {
        return String.format("Bloom Filter Cache: %d packs, %d directory indexes",
            BLOOM_FILTERS.size(), DIRECTORY_INDEX.size());
    }
}
