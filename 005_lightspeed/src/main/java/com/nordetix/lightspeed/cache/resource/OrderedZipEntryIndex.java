/*
 * Builds a name index over a ZipFile's entries once, answers membership queries from it, and can
 * replace the zip's entry enumeration with one that walks only the names the path index returns
 * for a prefix, fetching each entry by name. If any entry name occurs twice, no index is built:
 * the Boolean queries return null and select hands back the original enumeration, so callers need
 * a fallback. The replacement is used only when the zip's class is exactly ZipFile and the
 * enumeration's class has the name held in NATIVE_ITERATOR.
 */
package com.nordetix.lightspeed.cache.resource;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Utility for ordering zip entries through an external index without modifying ZipFile internals.
 */
public final class OrderedZipEntryIndex {
    /**
     * Compared with the enumeration's runtime class name, so enumerations from ZipFile subclasses
     * or wrappers are never replaced.
     */
    private static final String NATIVE_ITERATOR = "java.util.zip.ZipFile$ZipEntryIterator";

    private final ZipFile zip;
    private final OrderedResourcePathIndex paths;
    /**
     * When true, paths is null and must not be touched; every query below checks this first.
     */
    private final boolean duplicateNames;

    private OrderedZipEntryIndex(ZipFile zip, OrderedResourcePathIndex paths, boolean duplicateNames) {
        this.zip = zip;
        this.paths = paths;
        this.duplicateNames = duplicateNames;
    }

    public static OrderedZipEntryIndex create(ZipFile zip) {
        List<String> names = new ArrayList<>(zip.size());
        Set<String> unique = new HashSet<>();
        boolean duplicates = false;
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            String name = entries.nextElement().getName();
            names.add(name);
            // Set.add returns false for a name already seen; for example, two entries named
            // "a/b.txt" set duplicates and skip building the index entirely.
            if (!unique.add(name)) {
                duplicates = true;
            }
        }
        return new OrderedZipEntryIndex(zip, duplicates ? null : OrderedResourcePathIndex.from(names), duplicates);
    }

    public boolean matches(ZipFile candidate) {
        // Identity check: a second ZipFile opened on the same archive does not match.
        return zip == candidate;
    }

    /**
     * Three-state result: null means the index could not be built, not that the name is absent.
     */
    public Boolean contains(String name) {
        return duplicateNames ? null : paths.contains(name);
    }

    public Boolean hasAnyUnder(String path) {
        return duplicateNames ? null : paths.hasAtOrUnder(path);
    }

    public static boolean supports(ZipFile zip, Enumeration<? extends ZipEntry> original) {
        return zip.getClass() == ZipFile.class && original != null
                && original.getClass().getName().equals(NATIVE_ITERATOR);
    }

    public Enumeration<? extends ZipEntry> select(
            String prefix, Enumeration<? extends ZipEntry> original) {
        // Both fallbacks return the caller's enumeration unchanged.
        if (duplicateNames || !supports(zip, original)) return original;
        List<String> selected = paths.entriesStartingWith(prefix);
        return new Enumeration<>() {
            private int index;

            @Override
            public boolean hasMoreElements() {
                return index < selected.size();
            }

            @Override
            public ZipEntry nextElement() {
                if (!hasMoreElements()) {
                    // ZipFile.size throws IllegalStateException once the zip is closed, so an
                    // exhausted walk over a closed zip reports that instead of
                    // NoSuchElementException.
                    zip.size();
                    throw new NoSuchElementException();
                }
                // Each entry is looked up by name on demand, so the zip must still be open while
                // the enumeration is consumed.
                return zip.getEntry(selected.get(index++));
            }
        };
    }
}
