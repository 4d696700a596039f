package com.nordetix.lightspeed.cache.resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

/**
 * Resource paths kept in the order they were found (walk or zip order), repeats included, with a
 * sorted view for exact and prefix lookups. Folder entries end with "/".
 */
public final class OrderedResourcePathIndex {
    private final String[] ordered;
    /** Positions into ordered, sorted by the path there and then by position. */
    private final int[] sorted;

    private OrderedResourcePathIndex(String[] ordered) {
        this.ordered = ordered;
        Integer[] positions = new Integer[ordered.length];
        for (int i = 0; i < positions.length; i++) positions[i] = i;
        Arrays.sort(positions, Comparator.<Integer, String>comparing(position -> ordered[position]).thenComparingInt(position -> position));
        this.sorted = Arrays.stream(positions).mapToInt(Integer::intValue).toArray();
    }

    public static OrderedResourcePathIndex from(List<String> paths) {
        return new OrderedResourcePathIndex(paths.toArray(String[]::new));
    }

    public boolean contains(String path) {
        int at = lowerBound(path);
        return at < sorted.length && ordered[sorted[at]].equals(path);
    }

    /** True when the path itself or anything below it (as a folder) is indexed. */
    public boolean hasAtOrUnder(String path) {
        if (path.isEmpty()) return ordered.length > 0;
        if (contains(path)) return true;
        String folder = path.endsWith("/") ? path : path + "/";
        int at = lowerBound(folder);
        return at < sorted.length && ordered[sorted[at]].startsWith(folder);
    }

    /** Every entry starting with the prefix as plain text, in the order found. */
    public List<String> entriesStartingWith(String prefix) {
        int from = lowerBound(prefix);
        int to = from;
        while (to < sorted.length && ordered[sorted[to]].startsWith(prefix)) to++;
        int[] positions = Arrays.copyOfRange(sorted, from, to);
        Arrays.sort(positions);
        List<String> selected = new ArrayList<>(positions.length);
        for (int position : positions) selected.add(ordered[position]);
        return selected;
    }

    /** Hands the path itself, if indexed, and everything below it to the action, in the order found. */
    public void forEachAtOrUnder(String path, Consumer<String> action) {
        if (path.isEmpty()) {
            for (String entry : ordered) action.accept(entry);
            return;
        }
        String folder = path.endsWith("/") ? path : path + "/";
        for (String entry : entriesStartingWith(path)) {
            if (entry.equals(path) || entry.startsWith(folder)) action.accept(entry);
        }
    }

    private int lowerBound(String key) {
        int low = 0;
        int high = sorted.length;
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (ordered[sorted[middle]].compareTo(key) < 0) low = middle + 1;
            else high = middle;
        }
        return low;
    }
}
