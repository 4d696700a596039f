/*
 * Indexes the files under vanilla pack directories for each PackType, so that lookups, existence
 * checks and listings can be answered from memory. build walks the namespace folders of each root
 * into sorted relative paths, pairs each path with the file it names, and wraps the result in a
 * TypeSnapshot. getOrBuild creates one snapshot per PackType on first request and keeps it in an
 * array slot chosen by ordinal until clear empties every slot. A failed build is stored as an
 * invalid snapshot, so callers receive null and fall back to their own lookup.
 */
package com.nordetix.lightspeed.cache.resource;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

public final class VanillaPackIndex {

    /**
     * Immutable view of one type; in each NamespaceEntry, files[i] is the file for the i-th sorted
     * path of its index, and every lookup below relies on that pairing.
     */
    public static final class TypeSnapshot {
        private final Map<String, NamespaceEntry> byNamespace;
        /**
         * False only for the shared FAILED snapshot, which getIfLoaded and getOrBuild never hand
         * out.
         */
        private final boolean valid;

        private TypeSnapshot(Map<String, NamespaceEntry> byNamespace, boolean valid) {
            this.byNamespace = byNamespace;
            this.valid = valid;
        }

        public boolean contains(String namespace, String relativePath) {
            NamespaceEntry entry = byNamespace.get(namespace);
            return entry != null && entry.index.contains(relativePath);
        }

        public IoSupplier<InputStream> getResource(String namespace, String relativePath) {
            NamespaceEntry entry = byNamespace.get(namespace);
            if (entry == null) {
                return null;
            }

            // A negative position means the path is absent; otherwise the position indexes the
            // parallel files array.
            int pos = entry.index.indexOf(relativePath);
            if (pos < 0) {
                return null;
            }

            return IoSupplier.create(entry.files[pos]);
        }

        public boolean hasAnyUnder(String namespace, String path) {
            NamespaceEntry entry = byNamespace.get(namespace);
            return entry != null && entry.index.hasAtOrUnder(path);
        }

        public void listResources(String namespace, String path, PackResources.ResourceOutput output) {
            NamespaceEntry entry = byNamespace.get(namespace);
            if (entry == null) {
                return;
            }

            String[] allPaths = entry.index.rawSortedPaths();
            if (allPaths.length == 0) {
                return;
            }

            // Trailing slashes are stripped, so "textures/" and "textures//" both query
            // "textures", and a path made only of slashes lists the whole namespace.
            String trimmed = path;
            while (!trimmed.isEmpty() && trimmed.charAt(trimmed.length() - 1) == '/') {
                trimmed = trimmed.substring(0, trimmed.length() - 1);
            }

            if (trimmed.isEmpty()) {
                for (int i = 0; i < allPaths.length; i++) {
                    ResourceOutputEmitter.emit(namespace, allPaths[i], IoSupplier.create(entry.files[i]), output);
                }
                return;
            }

            // Without a trailing slash the path itself may name a file, so an exact hit is emitted
            // before anything under it; "textures/" skips this check.
            if (path.charAt(path.length() - 1) != '/') {
                int exact = entry.index.indexOf(trimmed);
                if (exact >= 0) {
                    ResourceOutputEmitter.emit(namespace, allPaths[exact], IoSupplier.create(entry.files[exact]), output);
                }
            }

            // rangeUnder packs a span as start in the high 32 bits and exclusive end in the low 32
            // bits, or returns a negative value when there is none; for example 0x0000000500000009
            // gives start 5 and end 9, and indices 5 to 8 are emitted.
            long range = entry.index.rangeUnder(trimmed);
            if (range < 0L) {
                return;
            }

            int start = (int) (range >>> 32);
            int end = (int) range;
            for (int i = start; i < end; i++) {
                ResourceOutputEmitter.emit(namespace, allPaths[i], IoSupplier.create(entry.files[i]), output);
            }
        }
    }

    /**
     * Shared marker for a failed build; because it is invalid, lookups return null until clear
     * allows a retry.
     */
    private static final TypeSnapshot FAILED = new TypeSnapshot(Map.of(), false);

    /**
     * One slot per PackType, indexed by ordinal, where null means not yet built.
     */
    private final TypeSnapshot[] snapshots = new TypeSnapshot[PackType.values().length];
    private final ResourcePathValidationCache validation = new ResourcePathValidationCache();

    /**
     * Reads the slot without building or locking, and returns null when nothing is built yet or
     * the build failed.
     */
    public TypeSnapshot getIfLoaded(PackType type) {
        if (type == null) return null;
        TypeSnapshot snapshot = snapshots[type.ordinal()];
        return snapshot != null && snapshot.valid ? snapshot : null;
    }

    public TypeSnapshot getOrBuild(PackType type, Map<PackType, List<Path>> pathsForType) {
        if (type == null || pathsForType == null) return null;
        int slot = type.ordinal();
        TypeSnapshot current = snapshots[slot];
        // The fast path skips the lock once the slot holds a snapshot, whether valid or failed.
        if (current != null) return current.valid ? current : null;
        synchronized (this) {
            // The slot is re-read under the lock so that threads racing past the fast path build
            // the snapshot only once.
            current = snapshots[slot];
            if (current == null) {
                // A type missing from pathsForType passes null to build, which returns an empty
                // valid snapshot.
                current = build(pathsForType.get(type));
                snapshots[slot] = current;
            }
            return current.valid ? current : null;
        }
    }

    public boolean isValidPath(String path) {
        return validation.error(path).isEmpty();
    }

    public void clear() {
        // Drops every snapshot, including failed ones, so the next getOrBuild rebuilds from disk.
        Arrays.fill(snapshots, null);
    }

    /**
     * Any IOException or RuntimeException during the walk discards the partial map and returns
     * FAILED.
     */
    private static TypeSnapshot build(List<Path> roots) {
        if (roots == null || roots.isEmpty()) {
            return new TypeSnapshot(Map.of(), true);
        }

        Map<String, Map<String, Path>> byNamespace = new HashMap<>();

        try {
            for (Path typeRoot : roots) {
                // Roots that are null or are not directories are skipped rather than failing the
                // build.
                if (typeRoot == null || !Files.isDirectory(typeRoot)) {
                    continue;
                }

                try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(typeRoot)) {
                    for (Path nsDir : namespaces) {
                        if (!Files.isDirectory(nsDir)) {
                            continue;
                        }

                        Path fileName = nsDir.getFileName();
                        if (fileName == null) {
                            continue;
                        }

                        String namespace = fileName.toString();
                        // Namespace folders with the same name in several roots share one map.
                        Map<String, Path> files = byNamespace.computeIfAbsent(namespace, ignored -> new HashMap<>(256));

                        String separator = nsDir.getFileSystem().getSeparator();
                        Files.walkFileTree(nsDir, new SimpleFileVisitor<>() {
                            @Override
                            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
                                if (ResourcePathRules.includeFile(file, attributes)) {
                                    String rel = nsDir.relativize(file).toString();
                                    // On a file system with a backslash separator, "a\b.png"
                                    // becomes "a/b.png"; on "/" systems the replace is skipped.
                                    if (!"/".equals(separator)) {
                                        rel = rel.replace(separator, "/");
                                    }
                                    // putIfAbsent keeps the file from the earliest root in roots
                                    // order when two roots hold the same relative path.
                                    files.putIfAbsent(rel, file);
                                }
                                return FileVisitResult.CONTINUE;
                            }

                            @Override
                            public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                                // A namespace folder that vanished before its walk ends that walk
                                // quietly; other failures propagate and fail the whole build.
                                if (file.equals(nsDir) && exc instanceof NoSuchFileException) {
                                    return FileVisitResult.TERMINATE;
                                }
                                throw exc;
                            }
                        });
                    }
                }
            }
        } catch (IOException | RuntimeException exception) {
            LogUtils.getLogger().debug("VanillaPackIndex fell back to native lookup: {}", exception.toString());
            return FAILED;
        }

        if (byNamespace.isEmpty()) {
            return new TypeSnapshot(Map.of(), true);
        }

        Map<String, NamespaceEntry> built = new HashMap<>(Math.max(4, byNamespace.size() * 2));
        byNamespace.forEach((namespace, map) -> {
            // A namespace that gathered no files gets no entry, so its lookups behave as if it
            // were absent.
            if (map.isEmpty()) {
                return;
            }

            String[] sortedPaths = map.keySet().toArray(String[]::new);
            // Sorting before resolving makes resolved[i] the file for sortedPaths[i], the pairing
            // that TypeSnapshot lookups rely on.
            Arrays.sort(sortedPaths);

            Path[] resolved = new Path[sortedPaths.length];
            for (int i = 0; i < sortedPaths.length; i++) {
                resolved[i] = map.get(sortedPaths[i]);
            }

            built.put(namespace, new NamespaceEntry(
                    ResourcePathIndex.fromPrevalidatedSorted(sortedPaths),
                    resolved
            ));
        });

        return new TypeSnapshot(Map.copyOf(built), true);
    }

    private record NamespaceEntry(ResourcePathIndex index, Path[] files) {
    }
}
