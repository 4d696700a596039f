/*
 * Keeps the start-up switches, the shared worker pool and three concurrent maps keyed by pack
 * identity that carry resource lookups from one launch to the next. loadPersistedCachesAsync reads
 * the namespace and resource-list files once on the pool. loadPersistedCacheAsync fills a caller's
 * map from one identity's existence file, and PENDING_LOADS tracks those reads until they end.
 * finishStartupCaches runs once: it waits for every load, writes the maps through
 * AtomicFileWriter, then persists and clears each ICache registered with add. Every file starts
 * with a magic int, followed by int counts and modified-UTF strings.
 */
package com.nordetix.lightspeed.cache;

import com.nordetix.lightspeed.cache.persistence.AtomicFileWriter;
import com.nordetix.lightspeed.cache.persistence.CacheFiles;
import com.nordetix.lightspeed.interfaces.ICache;
import com.nordetix.lightspeed.platform.StartupCachePlatform;
import com.nordetix.lightspeed.startup.compat.EarlyModPackIndexEngine;
import com.nordetix.lightspeed.startup.compat.PackResourcesCacheSupport;
import com.mojang.logging.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import net.minecraft.server.packs.PackType;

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

    /**
     * All three kinds of async work run on this one pool: the snapshot reads, the per-identity
     * reads and the tasks of supplyCacheAfterPersistedLoad.
     */
    public static final ExecutorService EXECUTOR = StartupCachePlatform.startupExecutor(StartupCachePlatform.workerCount());

    /** Pack identity (see PackPathIndex.identity) to its namespaces per pack type. */
    public static final Map<String, Map<PackType, Set<String>>> PERSISTED_NAMESPACES_BY_MOD = new ConcurrentHashMap<>();
    /** Pack identity to its walked paths per pack type and "root/namespace". */
    public static final Map<String, Map<PackType, Map<String, List<String>>>> PERSISTED_RESOURCE_LISTS_BY_MOD = new ConcurrentHashMap<>();
    /** Pack identity to the resource paths found (true) or missed (false). */
    public static final Map<String, Map<String, Boolean>> PERSISTED_EXISTENCES_BY_MOD = new ConcurrentHashMap<>();

    /**
     * open compares a file's first int with one of these. A mismatch throws, and the callers log
     * the error and go on without that file.
     */
    private static final int NAMESPACES_MAGIC = 0x4C534E31; // "LSN1"
    private static final int RESOURCE_LISTS_MAGIC = 0x4C535231; // "LSR1"
    private static final int EXISTENCE_MAGIC = 0x4C534531; // "LSE1"

    private static final Set<ICache> CACHES = ConcurrentHashMap.newKeySet();
    /**
     * Set by the first call to finishStartupCaches, so the finish runs once and later add calls
     * drop their cache.
     */
    private static final AtomicBoolean FINISHED = new AtomicBoolean();
    /**
     * Holds the one shared future of the snapshot read, so every caller waits on the same read.
     */
    private static final AtomicReference<CompletableFuture<Void>> PERSISTED_LOAD = new AtomicReference<>();
    /**
     * Per-identity reads not yet done, so that savePersistedCaches can wait for them.
     */
    private static final Set<CompletableFuture<Void>> PENDING_LOADS = ConcurrentHashMap.newKeySet();

    private GlobalCache() {
    }

    /**
     * A registered cache is persisted and cleared by finishStartupCaches.
     */
    public static void add(ICache cache) {
        CACHES.add(cache);
        // After the finish nothing is held: the finish cleared the set already, or is clearing it now.
        if (FINISHED.get()) CACHES.remove(cache);
    }

    /**
     * Starts, once, reading the namespace and resource-list snapshots of earlier launches. Entries
     * already recorded in this launch win over the read ones.
     */
    public static CompletableFuture<Void> loadPersistedCachesAsync() {
        CompletableFuture<Void> current = PERSISTED_LOAD.get();
        // Fast path once a read has been scheduled.
        if (current != null) return current;
        CompletableFuture<Void> started = new CompletableFuture<>();
        // Only the thread that wins the compare-and-set schedules the read. A loser returns the
        // winner's future, which is non-null because the set failed.
        if (!PERSISTED_LOAD.compareAndSet(null, started)) return PERSISTED_LOAD.get();
        EXECUTOR.execute(() -> {
            try {
                Path root = CacheFiles.root();
                readNamespaces(root.resolve(CacheFiles.NAMESPACES_FILE));
                // Both reads share one try, so a failure in the namespaces file also skips the
                // resource lists.
                readResourceLists(root.resolve(CacheFiles.RESOURCE_LISTS_FILE));
            } catch (IOException | RuntimeException failure) {
                LOGGER.warn("Lightspeed: ignoring unreadable resource snapshots", failure);
            } finally {
                // Completing in finally means waiters never hang. The future never completes
                // exceptionally, even when a read fails.
                started.complete(null);
            }
        });
        return started;
    }

    /** Reads one identity's snapshot from the directory under the cache root into the map. */
    public static CompletableFuture<Void> loadPersistedCacheAsync(String directory, String identity, Map<String, Boolean> target) {
        CompletableFuture<Void> load = CompletableFuture.runAsync(() -> {
            // For example, directory "has-resource-v1" and identity "abc" give <game
            // dir>/lightspeed-cache/has-resource-v1/abc.bin, the path savePersistedCaches writes.
            Path file = CacheFiles.root().resolve(directory).resolve(identity + ".bin");
            try {
                DataInputStream in = open(file, EXISTENCE_MAGIC);
                if (in == null) return;
                // putIfAbsent keeps values recorded in this launch. A zero or negative count reads
                // nothing.
                for (int i = in.readInt(); i > 0; i--) target.putIfAbsent(in.readUTF(), in.readBoolean());
            } catch (IOException | RuntimeException failure) {
                LOGGER.warn("Lightspeed: ignoring unreadable snapshot {}", file, failure);
            }
        }, EXECUTOR);
        // The future is added before whenComplete is attached. If the load is already complete,
        // the removal runs at once and still finds it; in the opposite order it would stay in the
        // set forever.
        PENDING_LOADS.add(load);
        load.whenComplete((ignored, failure) -> PENDING_LOADS.remove(load));
        return load;
    }

    /**
     * Runs the task on the worker pool once the persisted snapshots are read. A failure is logged
     * and gives null.
     */
    public static <T> CompletableFuture<T> supplyCacheAfterPersistedLoad(String label, Supplier<T> task) {
        return loadPersistedCachesAsync()
                .thenApplyAsync(ignored -> task.get(), EXECUTOR)
                .exceptionally(failure -> {
                    LOGGER.warn("Lightspeed: could not {}", label, failure);
                    return null;
                });
    }

    /**
     * Runs once: the persisted maps are written under {@code <game dir>/lightspeed-cache}, then
     * every added cache is persisted and cleared (which empties the maps it shares).
     */
    public static void finishStartupCaches() {
        // A second call returns at once.
        if (!FINISHED.compareAndSet(false, true)) return;
        try {
            // The save comes before the caches are cleared, because clearing a cache empties the
            // maps it shares with this class.
            savePersistedCaches();
        } catch (IOException | RuntimeException failure) {
            LOGGER.warn("Lightspeed: could not save resource snapshots", failure);
        }
        for (ICache cache : CACHES) {
            try {
                cache.lightspeed$persistAndClearCache();
            } catch (RuntimeException failure) {
                LOGGER.warn("Lightspeed: could not finish a start-up cache", failure);
            }
        }
        // A cache added from now on removes itself in add.
        CACHES.clear();
        // The mod-pack index is a start-up cache too: its mod-file cache is dropped, and the index
        // is saved to mod-pack-index-v1.bin and released.
        PackResourcesCacheSupport.clearStartupCaches();
        EarlyModPackIndexEngine.finishStartup();
    }

    private static void savePersistedCaches() throws IOException {
        // Snapshots of earlier launches that this one did not touch are kept: wait for them first.
        loadPersistedCachesAsync().join();
        // A fixed copy is joined. A load started after this point is not waited for.
        for (CompletableFuture<Void> load : List.copyOf(PENDING_LOADS)) load.join();
        // Empty maps mean the files hold nothing either (they were read in above): nothing to write.
        if (PERSISTED_NAMESPACES_BY_MOD.isEmpty() && PERSISTED_RESOURCE_LISTS_BY_MOD.isEmpty()
                && PERSISTED_EXISTENCES_BY_MOD.isEmpty()) return;
        Path root = CacheFiles.root();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = header(bytes, NAMESPACES_MAGIC);
        // Each map is copied first, so the count written always matches the entries written, even
        // while other threads add to the live map.
        Map<String, Map<PackType, Set<String>>> namespaces = new HashMap<>(PERSISTED_NAMESPACES_BY_MOD);
        out.writeInt(namespaces.size());
        for (Map.Entry<String, Map<PackType, Set<String>>> pack : namespaces.entrySet()) {
            out.writeUTF(pack.getKey());
            Map<PackType, Set<String>> byType = new HashMap<>(pack.getValue());
            out.writeInt(byType.size());
            for (Map.Entry<PackType, Set<String>> type : byType.entrySet()) {
                out.writeUTF(type.getKey().name());
                writeStrings(out, type.getValue());
            }
        }
        // Layout: magic, pack count, then per pack its identity, type count and, per type, the
        // enum name followed by a string list.
        AtomicFileWriter.write(root.resolve(CacheFiles.NAMESPACES_FILE), bytes.toByteArray());

        bytes = new ByteArrayOutputStream();
        out = header(bytes, RESOURCE_LISTS_MAGIC);
        Map<String, Map<PackType, Map<String, List<String>>>> lists = new HashMap<>(PERSISTED_RESOURCE_LISTS_BY_MOD);
        out.writeInt(lists.size());
        for (Map.Entry<String, Map<PackType, Map<String, List<String>>>> pack : lists.entrySet()) {
            out.writeUTF(pack.getKey());
            Map<PackType, Map<String, List<String>>> byType = new HashMap<>(pack.getValue());
            out.writeInt(byType.size());
            for (Map.Entry<PackType, Map<String, List<String>>> type : byType.entrySet()) {
                out.writeUTF(type.getKey().name());
                Map<String, List<String>> byName = new HashMap<>(type.getValue());
                out.writeInt(byName.size());
                for (Map.Entry<String, List<String>> name : byName.entrySet()) {
                    out.writeUTF(name.getKey());
                    writeStrings(out, name.getValue());
                }
            }
        }
        // Layout: magic, pack count, then per pack its identity, type count and, per type, the
        // enum name, a name count and, per name, the name followed by a string list.
        AtomicFileWriter.write(root.resolve(CacheFiles.RESOURCE_LISTS_FILE), bytes.toByteArray());

        // One file per identity. An identity whose map is empty is skipped, so its older file is
        // left untouched.
        for (Map.Entry<String, Map<String, Boolean>> pack : PERSISTED_EXISTENCES_BY_MOD.entrySet()) {
            Map<String, Boolean> existence = new HashMap<>(pack.getValue());
            if (existence.isEmpty()) continue;
            bytes = new ByteArrayOutputStream();
            out = header(bytes, EXISTENCE_MAGIC);
            out.writeInt(existence.size());
            for (Map.Entry<String, Boolean> path : existence.entrySet()) {
                out.writeUTF(path.getKey());
                out.writeBoolean(path.getValue());
            }
            AtomicFileWriter.write(root.resolve(CacheFiles.HAS_RESOURCE_CACHE_DIR).resolve(pack.getKey() + ".bin"), bytes.toByteArray());
        }
    }

    private static void readNamespaces(Path file) throws IOException {
        DataInputStream in = open(file, NAMESPACES_MAGIC);
        if (in == null) return;
        for (int packs = in.readInt(); packs > 0; packs--) {
            // computeIfAbsent merges into a map this launch may already have created, and
            // putIfAbsent keeps the pack types it already holds.
            Map<PackType, Set<String>> target = PERSISTED_NAMESPACES_BY_MOD.computeIfAbsent(in.readUTF(), ignored -> new ConcurrentHashMap<>());
            for (int types = in.readInt(); types > 0; types--) {
                // An unknown type name makes valueOf throw. The caller catches this as a
                // RuntimeException, so the entries read before it stay and the rest of the file is
                // skipped.
                PackType type = PackType.valueOf(in.readUTF());
                target.putIfAbsent(type, Set.copyOf(readStrings(in)));
            }
        }
    }

    private static void readResourceLists(Path file) throws IOException {
        DataInputStream in = open(file, RESOURCE_LISTS_MAGIC);
        if (in == null) return;
        for (int packs = in.readInt(); packs > 0; packs--) {
            Map<PackType, Map<String, List<String>>> target = PERSISTED_RESOURCE_LISTS_BY_MOD.computeIfAbsent(in.readUTF(), ignored -> new ConcurrentHashMap<>());
            for (int types = in.readInt(); types > 0; types--) {
                Map<String, List<String>> byName = target.computeIfAbsent(PackType.valueOf(in.readUTF()), ignored -> new ConcurrentHashMap<>());
                for (int names = in.readInt(); names > 0; names--) {
                    // Entries already recorded for the same name in this launch are kept over the
                    // file's.
                    byName.putIfAbsent(in.readUTF(), List.copyOf(readStrings(in)));
                }
            }
        }
    }

    /** Null when the file does not exist; the whole file is read at once. */
    private static DataInputStream open(Path file, int magic) throws IOException {
        byte[] content;
        try {
            // Only a missing file counts as absent. Other I/O errors propagate to the caller,
            // which logs them.
            content = Files.readAllBytes(file);
        } catch (NoSuchFileException absent) {
            return null;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(content));
        // A file shorter than four bytes fails here with an EOFException instead.
        if (in.readInt() != magic) throw new IOException("Not a lightspeed snapshot: " + file);
        return in;
    }

    private static DataOutputStream header(ByteArrayOutputStream bytes, int magic) throws IOException {
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(magic);
        return out;
    }

    private static void writeStrings(DataOutputStream out, java.util.Collection<String> values) throws IOException {
        // The values are copied first, so the written count always matches the strings that
        // follow.
        List<String> copy = new ArrayList<>(values);
        out.writeInt(copy.size());
        for (String value : copy) out.writeUTF(value);
    }

    private static List<String> readStrings(DataInputStream in) throws IOException {
        int count = in.readInt();
        // A negative count is rejected as corrupt.
        if (count < 0) throw new IOException("Corrupt count: " + count);
        // The initial capacity is capped at 4096, so a huge corrupt count cannot preallocate a
        // huge list. The reads then end with an EOFException when the bytes run out.
        List<String> values = new ArrayList<>(Math.min(count, 4096));
        for (int i = 0; i < count; i++) values.add(in.readUTF());
        return values;
    }
}
