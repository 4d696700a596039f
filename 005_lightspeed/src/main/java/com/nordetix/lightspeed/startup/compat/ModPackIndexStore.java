/*
 * Caches mod archive indexes in one binary file under the instance directory so later startups can
 * reuse them. An entry is rejected whenever the archive's current size or modification time
 * differs from what was recorded. Entries live in a shared concurrent map, filled lazily by
 * ensureLoaded on first lookup or record, or early by preloadAsync, which then opens the cached
 * archives on background threads. record marks the map dirty and flushAsync writes it through a
 * temporary file. flushAndReleaseAsync does a last write, closes the archives and empties the map;
 * after release, lookups return null and records are dropped.
 */
package com.nordetix.lightspeed.startup.compat;

import com.nordetix.lightspeed.cache.resource.ResourcePathIndex;
import com.nordetix.lightspeed.startup.bootstrap.index.EarlyZipResourceIndex;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Persists {@link EarlyModPackIndexEngine.ModPackIndex} instances across game restarts. The
 * store is keyed by the normalized archive path plus the filter flag; entries are invalidated
 * when the on-disk file's size or mtime changes.
 */
final class ModPackIndexStore {

    /**
     * load stops at once, leaving the map empty, when the file's first int differs from this
     * value.
     */
    private static final int MAGIC = 0x4C534D31; // "LSM1"
    /** Version 2 appends bounded raw archive entries to each pack. */
    private static final int VERSION = 2;
    /**
     * Caps the number of raw entries per pack, both when recording and when reading; a longer list
     * is stored as null.
     */
    private static final int MAX_RAW_ENTRIES = 1_000_000;
    /**
     * 128 MiB cap on the summed UTF-8 length of one pack's raw entries.
     */
    private static final long MAX_RAW_BYTES = 128L << 20;

    /**
     * save writes the temporary path first and then moves it over this file, so an interrupted
     * write leaves the previous file intact.
     */
    private static final String CACHE_RELATIVE_PATH = "lightspeed-cache/mod-pack-index-v1.bin";
    private static final String TMP_RELATIVE_PATH = "lightspeed-cache/mod-pack-index-v1.bin.tmp";

    /**
     * One cached pack: the archive's size and mtime when indexed, whether it is the filtered
     * variant, the index, and the raw entry names, which may be null.
     */
    private record StoredPack(
        long size, long mtimeMillis, boolean hasFilter, EarlyModPackIndexEngine.ModPackIndex index, String[] rawEntries
    ) {}

    /**
     * Keyed by key(), so the filtered and unfiltered indexes of one archive are held separately.
     */
    private static final ConcurrentHashMap<String, StoredPack> ENTRIES = new ConcurrentHashMap<>(512);
    /**
     * Set once the disk file has been read or the read failed, so load runs at most once per
     * process.
     */
    private static final AtomicBoolean LOADED = new AtomicBoolean(false);
    private static final AtomicBoolean PRELOAD_STARTED = new AtomicBoolean(false);
    private static final AtomicBoolean DIRTY = new AtomicBoolean(false);
    /** At most one asynchronous flush is in flight; overlapping requests are skipped. */
    private static final AtomicBoolean FLUSHING = new AtomicBoolean(false);
    /** Once set, lookups return null and background archive prewarming stops. */
    private static final AtomicBoolean RELEASED = new AtomicBoolean(false);
    /** Serializes background saves with the final release. */
    private static final Object LIFECYCLE_LOCK = new Object();

    private ModPackIndexStore() {
    }

    /** Kick off disk load on a background thread, followed by archive prewarming. */
    static void preloadAsync() {
        // The compareAndSet lets only the first caller start the background work. Later calls, and
        // calls after load or release, return at once.
        if (RELEASED.get() || LOADED.get() || !PRELOAD_STARTED.compareAndSet(false, true)) return;
        CompletableFuture.runAsync(() -> {
            if (RELEASED.get()) return;
            ensureLoaded();
            if (RELEASED.get()) return;
            prewarmArchivesAsync();
        });
    }

    /**
     * Opens the cached archives on daemon threads ahead of use; consumers still call
     * {@link #tryGetUnfiltered} later. A worker closes its archive and stops once the store is
     * released.
     */
    private static void prewarmArchivesAsync() {
        if (RELEASED.get() || ENTRIES.isEmpty()) return;
        // seen skips an archive already taken under its other filter key.
        Set<Path> seen = new HashSet<>(ENTRIES.size() * 2);
        List<EarlyModPackIndexEngine.ModPackIndex> targets = new ArrayList<>(ENTRIES.size());
        for (StoredPack stored : ENTRIES.values()) {
            EarlyModPackIndexEngine.ModPackIndex idx = stored.index();
            if (idx == null || idx.archivePath == null || !seen.add(idx.archivePath)) continue;
            // Archives that no longer exist as regular files are not prewarmed.
            if (Files.isRegularFile(idx.archivePath)) targets.add(idx);
        }
        if (targets.isEmpty() || RELEASED.get()) return;
        // Between 2 and 8 threads, and never more than there are targets. With 4 processors and 20
        // archives that is 4 threads; with 1 archive it is 1.
        int threads = Math.min(targets.size(), Math.min(8, Math.max(2, Runtime.getRuntime().availableProcessors())));
        AtomicInteger cursor = new AtomicInteger(0);
        for (int i = 0; i < threads; i++) {
            Thread prewarmThread = new Thread(() -> {
                while (!RELEASED.get()) {
                    // The shared cursor hands each archive to at most one thread.
                    int index = cursor.getAndIncrement();
                    if (index >= targets.size()) return;
                    EarlyModPackIndexEngine.ModPackIndex target = targets.get(index);
                    target.prewarmArchive();
                    // A release can arrive while this archive is being opened, so the worker
                    // closes it itself before stopping.
                    if (RELEASED.get()) {
                        target.closeArchive();
                        return;
                    }
                }
            }, "Lightspeed-PackArchivePrewarm-" + (i + 1));
            // Daemon threads do not keep the JVM alive.
            prewarmThread.setDaemon(true);
            prewarmThread.start();
        }
    }

    /** Returns a prebuilt unfiltered index for {@code diskPath} when mtime+size still match. */
    static EarlyModPackIndexEngine.ModPackIndex tryGetUnfiltered(Path diskPath) {
        if (RELEASED.get()) return null;
        StoredPack stored = validPack(diskPath, false);
        return stored == null ? null : stored.index();
    }

    /** Returns the retained raw entries of a still-valid filtered pack, or {@code null}. */
    static String[] rawEntries(Path diskPath) {
        if (RELEASED.get()) return null;
        StoredPack stored = validPack(diskPath, true);
        return stored == null ? null : stored.rawEntries();
    }

    /**
     * Loads the disk cache if needed. Returns the pack only when its key exists and the archive's
     * current size and last-modified millis equal the recorded ones. A missing or unreadable file
     * also yields null.
     */
    private static StoredPack validPack(Path diskPath, boolean hasFilter) {
        if (diskPath == null || RELEASED.get()) return null;
        ensureLoaded();
        StoredPack stored = ENTRIES.get(key(diskPath, hasFilter));
        if (stored == null || stored.hasFilter() != hasFilter) return null;
        try {
            BasicFileAttributes attrs = Files.readAttributes(diskPath, BasicFileAttributes.class);
            if (attrs.size() != stored.size()) return null;
            if (attrs.lastModifiedTime().toMillis() != stored.mtimeMillis()) return null;
            return stored;
        } catch (IOException ignored) {
            return null;
        }
    }

    /** Record a freshly-built index so subsequent startups can reuse it. */
    static void record(Path diskPath, boolean hasFilter, EarlyModPackIndexEngine.ModPackIndex index, String[] rawEntries) {
        if (diskPath == null || index == null || RELEASED.get()) return;
        // Loading first means the disk contents cannot later overwrite this fresh entry.
        ensureLoaded();
        try {
            BasicFileAttributes attrs = Files.readAttributes(diskPath, BasicFileAttributes.class);
            ENTRIES.put(key(diskPath, hasFilter), new StoredPack(
                attrs.size(), attrs.lastModifiedTime().toMillis(), hasFilter, index, boundedRawEntries(rawEntries)));
            // If the attributes cannot be read, nothing is recorded and DIRTY is left unchanged.
            DIRTY.set(true);
        } catch (IOException ignored) {
        }
    }

    /** Flush any dirty entries to disk as an asynchronous background checkpoint. */
    static void flushAsync() {
        // Does nothing when no entry changed or another flush is already running.
        if (!DIRTY.get() || !FLUSHING.compareAndSet(false, true)) return;
        // Resolved on the calling thread, before the task is queued.
        Path instanceDir = resolveInstanceDirectory();
        CompletableFuture.runAsync(() -> {
            synchronized (LIFECYCLE_LOCK) {
                try {
                    // DIRTY is cleared before saving, so a record made during the write sets it
                    // again for the next flush.
                    if (DIRTY.compareAndSet(true, false)) save(instanceDir);
                } finally {
                    FLUSHING.set(false);
                }
            }
        });
    }

    /** Final checkpoint on a background thread, then closes all archives and drops the entries. */
    static void flushAndReleaseAsync() {
        // Set first so lookups, records and prewarm workers stop before the final write.
        RELEASED.set(true);
        Path instanceDir = resolveInstanceDirectory();
        CompletableFuture.runAsync(() -> {
            // The shared lock makes this wait for any flush in progress before archives are closed
            // and the map cleared.
            synchronized (LIFECYCLE_LOCK) {
                try {
                    if (DIRTY.compareAndSet(true, false)) save(instanceDir);
                } finally {
                    // In finally, so archives are closed and entries dropped even if save throws.
                    for (StoredPack stored : ENTRIES.values()) {
                        EarlyModPackIndexEngine.ModPackIndex idx = stored.index();
                        if (idx != null) idx.closeArchive();
                    }
                    ENTRIES.clear();
                }
            }
        });
    }

    private static String key(Path diskPath, boolean hasFilter) {
        // The archive's normalized key followed by |1 for the filtered variant or |0 for the
        // unfiltered one.
        return EarlyZipResourceIndex.normalizeKey(diskPath) + '|' + (hasFilter ? '1' : '0');
    }

    private static Path resolveInstanceDirectory() {
        Path early = EarlyZipResourceIndex.instanceDirectory();
        // Falls back to the process working directory, or "." when that property is absent.
        return early != null ? early : Path.of(System.getProperty("user.dir", "."));
    }

    private static void ensureLoaded() {
        if (LOADED.get()) return;
        // Only one thread reads the file; others wait on the class lock and then see LOADED set.
        synchronized (ModPackIndexStore.class) {
            if (LOADED.get()) return;
            try {
                load(resolveInstanceDirectory());
            } finally {
                // Set in finally, so a failed load is not retried and the store simply starts
                // empty.
                LOADED.set(true);
            }
        }
    }

    private static void load(Path instanceDir) {
        Path file = instanceDir.resolve(CACHE_RELATIVE_PATH);
        if (!Files.isRegularFile(file)) return;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file), 64 * 1024))) {
            if (in.readInt() != MAGIC) return;
            int version = in.readInt();
            if (version != 1 && version != VERSION) return;
            int packCount = in.readInt();
            // A count of zero or above 65,536 is treated as no usable cache.
            if (packCount <= 0 || packCount > 65_536) return;
            // One 4,096-byte buffer is reused for every short string in the file.
            byte[] scratch = new byte[4096];
            for (int i = 0; i < packCount; i++) {
                // Field order here must match the order save writes.
                String mapKey = readString(in, scratch);
                Path archivePath = Path.of(readString(in, scratch));
                long size = in.readLong();
                long mtimeMillis = in.readLong();
                boolean hasFilter = in.readBoolean();
                boolean hasServerEntries = in.readBoolean();
                Map<String, ResourcePathIndex> clientPaths = readPathMap(in, scratch);
                Map<String, ResourcePathIndex> serverPaths = readPathMap(in, scratch);
                ObjectOpenHashSet<String> rootFiles = readStringSet(in, scratch);
                ObjectOpenHashSet<String> dirPrefixes = readStringSet(in, scratch);
                // Only version 2 files carry the raw entry section; version 1 packs load with null
                // raw entries.
                String[] rawEntries = version >= VERSION ? readRawEntries(in, scratch) : null;
                // The path key sets are derived from the maps rather than stored separately.
                EarlyModPackIndexEngine.ModPackIndex index = new EarlyModPackIndexEngine.ModPackIndex(
                    archivePath,
                    clientPaths.isEmpty() ? Set.of() : Collections.unmodifiableSet(clientPaths.keySet()),
                    serverPaths.isEmpty() ? Set.of() : Collections.unmodifiableSet(serverPaths.keySet()),
                    hasServerEntries,
                    clientPaths,
                    serverPaths,
                    rootFiles,
                    dirPrefixes
                );
                ENTRIES.put(mapKey, new StoredPack(size, mtimeMillis, hasFilter, index, rawEntries));
            }
        } catch (IOException | RuntimeException ignored) {
            // A corrupt or truncated record discards everything read so far, so a partly read file
            // never leaves a partial cache.
            ENTRIES.clear();
        }
    }

    private static void save(Path instanceDir) {
        // An empty map writes nothing and leaves any existing file as it is.
        if (ENTRIES.isEmpty()) return;
        Path target = instanceDir.resolve(CACHE_RELATIVE_PATH);
        Path tmp = instanceDir.resolve(TMP_RELATIVE_PATH);
        try {
            Files.createDirectories(target.getParent());
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp), 64 * 1024))) {
                out.writeInt(MAGIC);
                out.writeInt(VERSION);
                // The header is magic, version and pack count; each pack follows in the order load
                // reads it.
                out.writeInt(ENTRIES.size());
                for (Map.Entry<String, StoredPack> entry : ENTRIES.entrySet()) {
                    StoredPack stored = entry.getValue();
                    EarlyModPackIndexEngine.ModPackIndex idx = stored.index();
                    writeString(out, entry.getKey());
                    writeString(out, idx.archivePath.toString());
                    out.writeLong(stored.size());
                    out.writeLong(stored.mtimeMillis());
                    out.writeBoolean(stored.hasFilter());
                    out.writeBoolean(idx.hasServerEntries);
                    writePathMap(out, idx.clientPaths);
                    writePathMap(out, idx.serverPaths);
                    writeStringSet(out, idx.rootFiles);
                    writeStringSet(out, idx.directoryPrefixes);
                    writeRawEntries(out, stored.rawEntries());
                }
            }
            try {
                // Atomic replacement where the file system supports it, otherwise a plain
                // replacing move.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ignored) {
            try {
                // On a write error the temporary file is removed and the previous cache file stays
                // in place.
                Files.deleteIfExists(tmp);
            } catch (IOException ignored2) {
            }
        }
    }

    private static Map<String, ResourcePathIndex> readPathMap(DataInputStream in, byte[] scratch) throws IOException {
        int count = in.readInt();
        // Zero namespaces reads back as an empty immutable map, matching what writePathMap writes
        // for null or empty maps.
        if (count == 0) return Map.of();
        if (count < 0 || count > 65_536) throw new IOException("Corrupt namespace count: " + count);
        Map<String, ResourcePathIndex> map = new Object2ObjectOpenHashMap<>(count);
        for (int i = 0; i < count; i++) {
            String ns = readString(in, scratch);
            int pathCount = in.readInt();
            if (pathCount < 0 || pathCount > 1_000_000) throw new IOException("Corrupt path count: " + pathCount);
            String[] paths = new String[pathCount];
            for (int j = 0; j < pathCount; j++) {
                paths[j] = readString(in, scratch);
            }
            // The paths were written from rawSortedPaths, so they are taken as already sorted.
            map.put(ns, ResourcePathIndex.fromPrevalidatedSorted(paths));
        }
        return Collections.unmodifiableMap(map);
    }

    private static String[] readRawEntries(DataInputStream in, byte[] scratch) throws IOException {
        int count = in.readInt();
        // -1 is the marker writeRawEntries writes for a null list.
        if (count == -1) return null;
        if (count < 0 || count > MAX_RAW_ENTRIES) throw new IOException("Corrupt raw entry count: " + count);
        String[] entries = new String[count];
        MessageDigest digest = rawDigest();
        long bytes = 0L;
        for (int i = 0; i < count; i++) {
            entries[i] = readString(in, scratch);
            // The running byte total stops one pack from loading more than MAX_RAW_BYTES of
            // strings.
            bytes += updateRawDigest(digest, entries[i]);
            if (bytes > MAX_RAW_BYTES) throw new IOException("Raw entries exceed byte limit");
        }
        // The 32-byte SHA-256 stored after the list must equal the one recomputed over the strings
        // read; a short read or mismatch fails the whole load.
        byte[] expected = in.readNBytes(32);
        if (expected.length != 32 || !MessageDigest.isEqual(expected, digest.digest())) {
            throw new IOException("Raw entry checksum mismatch");
        }
        return entries;
    }

    private static void writeRawEntries(DataOutputStream out, String[] entries) throws IOException {
        out.writeInt(entries == null ? -1 : entries.length);
        if (entries == null) return;
        MessageDigest digest = rawDigest();
        for (String entry : entries) {
            writeString(out, entry);
            updateRawDigest(digest, entry);
        }
        out.write(digest.digest());
    }

    private static String[] boundedRawEntries(String[] entries) {
        // Uses the same limits as reading: at most MAX_RAW_ENTRIES strings, none null, each at
        // most 1 MiB of UTF-8 as readString allows, 128 MiB in total. Any breach stores null
        // rather than a truncated list.
        if (entries == null || entries.length > MAX_RAW_ENTRIES) return null;
        long bytes = 0L;
        for (String entry : entries) {
            if (entry == null) return null;
            int length = entry.getBytes(StandardCharsets.UTF_8).length;
            if (length > (1 << 20) || (bytes += length) > MAX_RAW_BYTES) return null;
        }
        // A copy, so later changes to the caller's array do not reach the cache.
        return Arrays.copyOf(entries, entries.length);
    }

    private static MessageDigest rawDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    private static int updateRawDigest(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        int length = bytes.length;
        // The length goes in as four big-endian bytes before the text, so ["ab","c"] and
        // ["a","bc"] hash differently: "ab" adds 0,0,0,2 and then its two bytes.
        digest.update((byte) (length >>> 24));
        digest.update((byte) (length >>> 16));
        digest.update((byte) (length >>> 8));
        digest.update((byte) length);
        digest.update(bytes);
        return length;
    }

    private static void writePathMap(DataOutputStream out, Map<String, ResourcePathIndex> map) throws IOException {
        if (map == null || map.isEmpty()) {
            out.writeInt(0);
            return;
        }
        out.writeInt(map.size());
        for (Map.Entry<String, ResourcePathIndex> entry : map.entrySet()) {
            writeString(out, entry.getKey());
            String[] paths = entry.getValue().rawSortedPaths();
            out.writeInt(paths.length);
            for (String p : paths) writeString(out, p);
        }
    }

    private static ObjectOpenHashSet<String> readStringSet(DataInputStream in, byte[] scratch) throws IOException {
        int count = in.readInt();
        // Zero or negative counts read as null, so an empty set written as 0 comes back as null
        // rather than as an empty set.
        if (count <= 0) return null;
        if (count > 1_000_000) throw new IOException("Corrupt set count: " + count);
        ObjectOpenHashSet<String> set = new ObjectOpenHashSet<>(count);
        for (int i = 0; i < count; i++) {
            set.add(readString(in, scratch));
        }
        return set;
    }

    private static void writeStringSet(DataOutputStream out, ObjectOpenHashSet<String> set) throws IOException {
        if (set == null || set.isEmpty()) {
            out.writeInt(0);
            return;
        }
        out.writeInt(set.size());
        for (String value : set) {
            writeString(out, value);
        }
    }

    private static String readString(DataInputStream in, byte[] scratch) throws IOException {
        int len = in.readInt();
        if (len == 0) return "";
        if (len < 0 || len > (1 << 20)) throw new IOException("Corrupt string length: " + len);
        // Strings up to 4,096 bytes reuse the scratch buffer; readFully throws EOFException if the
        // stream ends early.
        if (len <= scratch.length) {
            in.readFully(scratch, 0, len);
            return new String(scratch, 0, len, StandardCharsets.UTF_8);
        }
        // Longer strings get their own array. readNBytes returns fewer bytes at end of stream,
        // hence the length check.
        byte[] bytes = in.readNBytes(len);
        if (bytes.length != len) throw new IOException("Truncated mod-pack index string");
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The prefix is the byte length, as readString expects; an empty string writes only the
        // prefix.
        out.writeInt(bytes.length);
        if (bytes.length > 0) out.write(bytes);
    }
}
