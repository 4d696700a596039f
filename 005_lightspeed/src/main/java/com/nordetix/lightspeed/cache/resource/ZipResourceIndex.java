/*
 * Answers prefix listings and existence checks for one ZIP pack from a cached, ordered list of its
 * entry names, held in a PackPathIndex under the CLIENT_RESOURCES, "zip", 0 key. Each query
 * returns null when the cached answer cannot be used, which tells the caller to fall back to the
 * ZipFile itself. The list is built by reopening the archive from its path. A cached
 * duplicate-name check, tied to the index object, disables listings and subtree checks when names
 * repeat.
 */
package com.nordetix.lightspeed.cache.resource;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.server.packs.PackType;

public final class ZipResourceIndex {
    private final Path zipPath;
    private final PackPathIndex cache;
    /**
     * Volatile so that a check published by one thread is seen by others; it is recomputed
     * whenever the cache returns a different index object.
     */
    private volatile DuplicateCheck duplicateCheck;

    public ZipResourceIndex(ZipFile zip) {
        this.zipPath = Path.of(zip.getName());
        this.cache = new PackPathIndex("zip", List.of(zipPath));
    }

    public Enumeration<? extends ZipEntry> entries(ZipFile zip, String prefix) {
        OrderedResourcePathIndex index = this.cache.index(PackType.CLIENT_RESOURCES, "zip", 0, this::scanZipEntries);
        if (index == null) {
            return null;
        }
        if (this.hasDuplicateNames(index)) {
            return null;
        }

        List<String> names = index.entriesStartingWith(prefix);

        // When the prefix matches every entry, the native enumeration is used instead.
        if (names.size() == zip.size()) {
            return null;
        }

        List<ZipEntry> entries = new ArrayList<>(names.size());
        for (String name : names) {
            ZipEntry entry = zip.getEntry(name);
            if (entry == null) {
                // An indexed name that the open archive lacks means the index is stale, so it is
                // discarded and the native enumeration is used.
                this.cache.invalidate(PackType.CLIENT_RESOURCES, "zip", 0);
                LogUtils.getLogger().warn("Discarding resource index for {}: ZIP entry {} is missing", zip.getName(), name);
                return null;
            }
            entries.add(entry);
        }

        return Collections.enumeration(entries);
    }

    private boolean hasDuplicateNames(OrderedResourcePathIndex index) {
        DuplicateCheck check = this.duplicateCheck;
        // The index is compared by identity, so an index rebuilt after invalidation gets a fresh
        // scan.
        if (check == null || check.index() != index) {
            Set<String> seen = new HashSet<>();
            boolean duplicates = false;
            for (String name : index.entriesStartingWith("")) {
                if (!seen.add(name)) {
                    duplicates = true;
                    break;
                }
            }
            check = new DuplicateCheck(index, duplicates);
            this.duplicateCheck = check;
        }
        return check.duplicates();
    }

    private record DuplicateCheck(OrderedResourcePathIndex index, boolean duplicates) {
    }

    public Boolean contains(String path) {
        OrderedResourcePathIndex index = this.cache.loadedIndex(PackType.CLIENT_RESOURCES, "zip", 0);
        // ZIP directory entries carry a trailing slash, so "assets" also matches an entry
        // "assets/"; null means no index is loaded.
        return index == null ? null : index.contains(path) || index.contains(path + "/");
    }

    public Boolean hasAnyUnder(String path) {
        OrderedResourcePathIndex index = this.cache.loadedIndex(PackType.CLIENT_RESOURCES, "zip", 0);
        return index == null || this.hasDuplicateNames(index) ? null : index.hasAtOrUnder(path);
    }

    private List<String> scanZipEntries() {
        // Opens a separate ZipFile from the stored path, so the scan does not use the caller's
        // handle, and the names keep archive order.
        try (ZipFile archive = new ZipFile(this.zipPath.toFile())) {
            return archive.stream().map(ZipEntry::getName).toList();
        } catch (IOException exception) {
            throw new UncheckedIOException("Failed to index ZIP pack " + this.zipPath, exception);
        }
    }
}
