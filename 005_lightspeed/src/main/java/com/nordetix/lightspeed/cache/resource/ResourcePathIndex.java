package com.nordetix.lightspeed.cache.resource;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Sorted, distinct resource paths of one namespace, answering exact and "under a folder" lookups
 * by binary search. Positions follow the sorted order, so callers may keep arrays parallel to it.
 */
public final class ResourcePathIndex {
    private final String[] paths;
    private final List<String> entries;

    private ResourcePathIndex(String[] paths) {
        this.paths = paths;
        this.entries = Collections.unmodifiableList(Arrays.asList(paths));
    }

    /** Sorts and de-duplicates the given paths. */
    public static ResourcePathIndex from(Collection<String> paths) {
        String[] sorted = paths.toArray(String[]::new);
        Arrays.sort(sorted);
        int distinct = 0;
        for (int i = 0; i < sorted.length; i++) {
            if (distinct == 0 || !sorted[i].equals(sorted[distinct - 1])) sorted[distinct++] = sorted[i];
        }
        return new ResourcePathIndex(distinct == sorted.length ? sorted : Arrays.copyOf(sorted, distinct));
    }

    /** The list must already be sorted and distinct, as entries() of another index is. */
    public static ResourcePathIndex fromSortedDistinct(List<String> paths) {
        return new ResourcePathIndex(paths.toArray(String[]::new));
    }

    /** Takes the array as it is (no copy, no sort): the caller vouches for its order. */
    public static ResourcePathIndex fromPrevalidatedSorted(String[] paths) {
        return new ResourcePathIndex(paths);
    }

    /** The sorted paths, unmodifiable in size. */
    public List<String> entries() {
        return entries;
    }

    /** The backing array itself; callers read it and must not change it. */
    public String[] rawSortedPaths() {
        return paths;
    }

    public int size() {
        return paths.length;
    }

    /** The position of the path, or a negative value when absent. */
    public int indexOf(String path) {
        int position = Arrays.binarySearch(paths, path);
        return position >= 0 ? position : -1;
    }

    public boolean contains(String path) {
        return indexOf(path) >= 0;
    }

    /** True when the path itself or anything below it (as a folder) is indexed. */
    public boolean hasAtOrUnder(String path) {
        return contains(path) || rangeUnder(path) >= 0L;
    }

    /**
     * The positions of the paths below the folder: start in the high 32 bits, exclusive end in the
     * low 32, or -1 when nothing lies under it. An empty path is the whole index.
     */
    public long rangeUnder(String path) {
        int start;
        int end;
        if (path.isEmpty()) {
            start = 0;
            end = paths.length;
        } else {
            String folder = path.endsWith("/") ? path : path + "/";
            start = lowerBound(folder);
            // '/' + 1 is '0': every path starting with the folder sorts before this bound.
            end = lowerBound(folder.substring(0, folder.length() - 1) + '0');
        }
        return start < end ? ((long) start << 32) | end : -1L;
    }

    private int lowerBound(String key) {
        int low = 0;
        int high = paths.length;
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (paths[middle].compareTo(key) < 0) low = middle + 1;
            else high = middle;
        }
        return low;
    }
}
