package com.nordetix.lightspeed.startup.bootstrap.index;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;

/**
 * Reads the non-class entry names of the instance's mod jars on a background thread while the
 * launcher is still starting, so the mod-pack index finds them ready. The service layer and the
 * game layer each load this class, so the results are shared through JDK objects kept in the
 * System properties. A jar whose size and mtime match its record in the early-zip index file is
 * answered from that record without being opened.
 */
public final class EarlyZipResourceIndex {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** normalized jar path -> future of its entry names. */
    private static final String ENTRIES_PROPERTY = "lightspeed.earlyZipEntries.v1";
    /** Completes once every jar is answered and the index file is saved. */
    private static final String READY_PROPERTY = "lightspeed.earlyZipEntries.ready.v1";
    /** Kept after the registry is cleared: the mod-pack index saves under this directory. */
    private static final String INSTANCE_PROPERTY = "lightspeed.earlyZipEntries.instance.v1";

    private EarlyZipResourceIndex() {
    }

    /** Publishes the registry at once and fills it from a daemon thread. */
    public static void preindexInstance(Path instanceDirectory) throws IOException {
        Path instance = instanceDirectory.toAbsolutePath().normalize();
        Map<String, Path> jars = new LinkedHashMap<>();
        ConcurrentHashMap<String, CompletableFuture<String[]>> registry = new ConcurrentHashMap<>();
        for (Path jar : listJars(instance.resolve("mods"))) {
            String key = normalizeKey(jar);
            jars.put(key, jar);
            registry.put(key, new CompletableFuture<>());
        }
        CompletableFuture<Void> ready = new CompletableFuture<>();
        Properties properties = System.getProperties();
        properties.put(INSTANCE_PROPERTY, instance.toString());
        properties.put(ENTRIES_PROPERTY, registry);
        properties.put(READY_PROPERTY, ready);
        Thread worker = new Thread(() -> {
            try {
                index(instance, jars, registry);
            } finally {
                ready.complete(null);
            }
        }, "Lightspeed-EarlyZipIndex");
        worker.setDaemon(true);
        worker.start();
    }

    private static void index(Path instance, Map<String, Path> jars,
                              ConcurrentHashMap<String, CompletableFuture<String[]>> registry) {
        Map<String, EarlyZipIndexStore.CachedArchive> cached = EarlyZipIndexStore.load(instance);
        Map<String, EarlyZipIndexStore.CachedArchive> snapshot = new HashMap<>(jars.size() * 2);
        int reused = 0;
        int read = 0;
        for (Map.Entry<String, Path> jar : jars.entrySet()) {
            String key = jar.getKey();
            CompletableFuture<String[]> future = registry.get(key);
            try {
                BasicFileAttributes attributes = Files.readAttributes(jar.getValue(), BasicFileAttributes.class);
                long size = attributes.size();
                long mtime = attributes.lastModifiedTime().toMillis();
                EarlyZipIndexStore.CachedArchive record = cached.get(key);
                String[] entries;
                if (record != null && record.size() == size && record.mtimeMillis() == mtime) {
                    entries = record.entries();
                    reused++;
                } else {
                    entries = readNonClassEntries(jar.getValue());
                    read++;
                }
                snapshot.put(key, new EarlyZipIndexStore.CachedArchive(size, mtime, entries));
                future.complete(entries);
            } catch (IOException | RuntimeException failure) {
                // An unreadable jar leaves the registry, so lookups read it themselves.
                registry.remove(key);
                future.complete(null);
                LOGGER.debug("Lightspeed could not pre-index {}", jar.getValue(), failure);
            }
        }
        EarlyZipIndexStore.save(instance, snapshot);
        LOGGER.info("Lightspeed early zip index: {} archives reused, {} read", reused, read);
    }

    private static List<Path> listJars(Path mods) throws IOException {
        if (!Files.isDirectory(mods)) return List.of();
        try (Stream<Path> files = Files.list(mods)) {
            return files.filter(file -> file.getFileName().toString().endsWith(".jar") && Files.isRegularFile(file))
                    .sorted()
                    .toList();
        }
    }

    /** The names of the jar's file entries, without directories and class files. */
    public static String[] readNonClassEntries(Path jar) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            List<String> names = new ArrayList<>(zip.size());
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory() && !entry.getName().endsWith(".class")) names.add(entry.getName());
            }
            return names.toArray(String[]::new);
        }
    }

    /** The key a jar has in the registry and the index files: its absolute path with '/' separators. */
    public static String normalizeKey(Path path) {
        return path.toAbsolutePath().normalize().toString().replace('\\', '/');
    }

    /** The instance the last pre-index ran for, or null. */
    public static Path instanceDirectory() {
        String value = System.getProperty(INSTANCE_PROPERTY);
        return value == null ? null : Path.of(value);
    }

    /** Drops the shared entry lists once start-up no longer needs them. */
    public static void clearSharedRegistry() {
        Properties properties = System.getProperties();
        properties.remove(ENTRIES_PROPERTY);
        properties.remove(READY_PROPERTY);
    }
}
