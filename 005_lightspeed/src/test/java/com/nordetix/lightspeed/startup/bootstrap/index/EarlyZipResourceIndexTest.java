/*
 * Tests the early zip index in two parts: EarlyZipIndexStore's save and load of per-archive
 * records, and EarlyZipResourceIndex.preindexInstance, which lists the entries of the jars under
 * an instance's mods folder. preindex starts the indexing and waits on a ready future published in
 * the system properties. It then reads the entry map published there too, keyed by normalizeKey of
 * each jar path, with a future of entry names for each. The second test indexes twice. A stored
 * record is reused when the jar's size and mtime still match, and a changed jar is read again and
 * its record rewritten.
 */
package com.nordetix.lightspeed.startup.bootstrap.index;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EarlyZipResourceIndexTest {
    @TempDir
    Path instance;

    /**
     * Writes a zip with the given entries in order; names ending in / are directories and get no
     * data, and every other entry gets its own name as content.
     */
    static void jar(Path file, String... names) throws IOException {
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) zip.write(name.getBytes());
                zip.closeEntry();
            }
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, CompletableFuture<String[]>> preindex(Path instance) throws Exception {
        EarlyZipResourceIndex.preindexInstance(instance);
        ((CompletableFuture<?>) System.getProperties().get("lightspeed.earlyZipEntries.ready.v1")).get(30, TimeUnit.SECONDS);
        // The property holds the map as a plain Object, hence the unchecked cast.
        return (ConcurrentHashMap<String, CompletableFuture<String[]>>) System.getProperties().get("lightspeed.earlyZipEntries.v1");
    }

    @Test
    void storeRoundTripSkipsRecordsWithoutEntries() {
        Map<String, EarlyZipIndexStore.CachedArchive> snapshot = new LinkedHashMap<>();
        snapshot.put("/mods/a.jar", new EarlyZipIndexStore.CachedArchive(10, 20, new String[]{"assets/a/x.png", ""}));
        // Record arguments are size, mtime in milliseconds, then entries. A record with null
        // entries is dropped on save, while an empty array and an empty-string entry survive the
        // round trip.
        snapshot.put("/mods/skipped.jar", new EarlyZipIndexStore.CachedArchive(1, 2, null));
        snapshot.put("/mods/b.jar", new EarlyZipIndexStore.CachedArchive(30, 40, new String[0]));
        EarlyZipIndexStore.save(instance, snapshot);

        Map<String, EarlyZipIndexStore.CachedArchive> loaded = EarlyZipIndexStore.load(instance);
        assertEquals(2, loaded.size());
        assertArrayEquals(new String[]{"assets/a/x.png", ""}, loaded.get("/mods/a.jar").entries());
        assertEquals(20, loaded.get("/mods/a.jar").mtimeMillis());
        assertEquals(0, loaded.get("/mods/b.jar").entries().length);
    }

    @Test
    void preindexReusesOnlyRecordsWhoseSizeAndMtimeMatch() throws Exception {
        Path a = instance.resolve("mods/a.jar");
        Path b = instance.resolve("mods/b.jar");
        // From a, only the language file ends up indexed: the directory entry and the class file
        // are left out, whereas both entries of b are kept.
        jar(a, "assets/a/", "assets/a/lang/en_us.json", "a/Main.class");
        jar(b, "data/b/tags/x.json", "pack.mcmeta");
        // Not a zip, so reading it fails.
        Files.writeString(instance.resolve("mods/broken.jar"), "not a zip");

        Map<String, CompletableFuture<String[]>> first = preindex(instance);
        assertArrayEquals(new String[]{"assets/a/lang/en_us.json"}, first.get(EarlyZipResourceIndex.normalizeKey(a)).join());
        assertArrayEquals(new String[]{"data/b/tags/x.json", "pack.mcmeta"}, first.get(EarlyZipResourceIndex.normalizeKey(b)).join());
        // An unreadable jar leaves the registry, and the file holds the two that were read.
        assertFalse(first.containsKey(EarlyZipResourceIndex.normalizeKey(instance.resolve("mods/broken.jar"))));
        Map<String, EarlyZipIndexStore.CachedArchive> saved = EarlyZipIndexStore.load(instance);
        assertEquals(2, saved.size());
        // The index also remembers the instance directory it indexed.
        assertEquals(instance, EarlyZipResourceIndex.instanceDirectory());

        // a's record still matches the jar, so its (altered) entries are reused without opening it;
        // b is rewritten with a new mtime and read again.
        String keyA = EarlyZipResourceIndex.normalizeKey(a);
        EarlyZipIndexStore.CachedArchive recordA = saved.get(keyA);
        saved.put(keyA, new EarlyZipIndexStore.CachedArchive(recordA.size(), recordA.mtimeMillis(), new String[]{"from-record"}));
        EarlyZipIndexStore.save(instance, saved);
        jar(b, "data/b/tags/y.json");
        // Adding 5000 ms makes the new mtime differ from the stored one even where file timestamps
        // are coarse.
        Files.setLastModifiedTime(b, FileTime.fromMillis(Files.getLastModifiedTime(b).toMillis() + 5000));

        Map<String, CompletableFuture<String[]>> second = preindex(instance);
        assertArrayEquals(new String[]{"from-record"}, second.get(keyA).join());
        assertArrayEquals(new String[]{"data/b/tags/y.json"}, second.get(EarlyZipResourceIndex.normalizeKey(b)).join());
        // b's new listing is also written back to the store.
        assertArrayEquals(new String[]{"data/b/tags/y.json"},
                EarlyZipIndexStore.load(instance).get(EarlyZipResourceIndex.normalizeKey(b)).entries());
    }
}
