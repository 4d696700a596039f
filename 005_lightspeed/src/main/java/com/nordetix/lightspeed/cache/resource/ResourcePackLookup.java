/*
 * Resolves a location against an ordered list of pack entries. Each lookup scans from the highest
 * index downward, so later entries take priority, and returns the first supplier that is not null,
 * wrapped into a Resource by the caller's Access. Access or GroupedAccess supplies the reads,
 * containment hints and filter checks for each kind of location, and the class keeps no lookup
 * state of its own. A filter match on an entry ends the search with an empty result and a logged
 * warning. cached resumes from a remembered position and falls back to a full scan when that
 * position no longer holds the remembered pack.
 */
package com.nordetix.lightspeed.cache.resource;

import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.IoSupplier;

public final class ResourcePackLookup {
    /**
     * Callbacks for one location type L. lookupContains returns a three-state Boolean: null means
     * unknown, and only FALSE lets a pack's read be skipped.
     */
    public interface Access<L> {
        IoSupplier<InputStream> lightspeed$lookupRead(PackResources pack, L location);

        Resource lightspeed$lookupResource(PackResources pack, L location, IoSupplier<InputStream> supplier, int position);

        Boolean lightspeed$lookupContains(PackResources pack, L location);

        boolean lightspeed$lookupFiltered(ResourcePackEntry entry, L location);
    }

    /**
     * canGroup marks packs whose FALSE containment answer or read miss lets grouped move on
     * without calling lookupFiltered for that entry.
     */
    public interface GroupedAccess<L> extends Access<L> {
        boolean lightspeed$canGroup(PackResources pack);
    }

    private ResourcePackLookup() {
    }

    /**
     * Lazily yields only packs that are missing from availability or present in prefixes. For
     * example, a pack found in availability but not in prefixes is dropped. hasNext buffers one
     * match in next and readNext, so calling it repeatedly does not consume more of the source.
     */
    public static Iterator<PackResources> filterDelegates(Iterator<PackResources> delegates, Set<PackResources> availability, Set<PackResources> prefixes) {
        return new Iterator<>() {
            private PackResources next;
            private boolean readNext;

            @Override
            public boolean hasNext() {
                while (!this.readNext && delegates.hasNext()) {
                    PackResources candidate = delegates.next();
                    if (!availability.contains(candidate) || prefixes.contains(candidate)) {
                        this.next = candidate;
                        this.readNext = true;
                    }
                }

                return this.readNext;
            }

            @Override
            public PackResources next() {
                // Calling hasNext here makes next work without a prior hasNext call. Clearing
                // readNext lets the following hasNext fetch a fresh candidate.
                if (!this.hasNext()) {
                    throw new NoSuchElementException();
                }

                this.readNext = false;
                return this.next;
            }
        };
    }

    /**
     * Descending scan over every entry that asks lookupContains before reading. The filter check
     * still runs for an entry whose read was skipped.
     */
    public static <L> Optional<Resource> indexed(List<?> entries, L location, Access<L> access) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            ResourcePackEntry entry = entry(entries, i);
            PackResources delegate = entry.lightspeed$resources();

            // Using Boolean.FALSE.equals treats a null answer as unknown, so the pack is still
            // read.
            if (delegate != null && !Boolean.FALSE.equals(access.lightspeed$lookupContains(delegate, location))) {
                IoSupplier<InputStream> supplier = access.lightspeed$lookupRead(delegate, location);

                if (supplier != null) {
                    return Optional.of(access.lightspeed$lookupResource(delegate, location, supplier, i));
                }
            }

            // A filter covering the location hides every lower entry, so the search stops empty
            // instead of falling through.
            if (filtered(entry, location, access)) {
                return Optional.empty();
            }
        }

        return Optional.empty();
    }

    public static <L> Optional<Resource> cached(List<?> entries, L location, int cachedPosition, PackResources cachedPack, Access<L> access) {
        // The remembered position is used only when it is in range and the same pack instance,
        // compared by identity, still sits there. Otherwise the whole list is scanned from the
        // top.
        if (cachedPosition < 0 || cachedPosition >= entries.size() || entry(entries, cachedPosition).lightspeed$resources() != cachedPack) {
            return direct(entries, location, access, entries.size() - 1);
        }

        // Higher entries still win over the cached one. For example, with five entries and a
        // cached position of 2, indices 4 and 3 are read first.
        for (int i = entries.size() - 1; i > cachedPosition; i--) {
            ResourcePackEntry entry = entry(entries, i);
            PackResources delegate = entry.lightspeed$resources();

            if (delegate != null) {
                IoSupplier<InputStream> supplier = access.lightspeed$lookupRead(delegate, location);

                if (supplier != null) {
                    return Optional.of(access.lightspeed$lookupResource(delegate, location, supplier, i));
                }
            }

            if (filtered(entry, location, access)) {
                return Optional.empty();
            }
        }

        // When the cached pack misses and its entry does not filter the location, the scan
        // continues below it from cachedPosition - 1.
        IoSupplier<InputStream> supplier = access.lightspeed$lookupRead(cachedPack, location);

        if (supplier != null) {
            return Optional.of(access.lightspeed$lookupResource(cachedPack, location, supplier, cachedPosition));
        }

        if (filtered(entry(entries, cachedPosition), location, access)) {
            return Optional.empty();
        }

        return direct(entries, location, access, cachedPosition - 1);
    }

    /**
     * Plain descending scan from startingWith down to 0. A negative start returns empty at once.
     */
    private static <L> Optional<Resource> direct(List<?> entries, L location, Access<L> access, int startingWith) {
        for (int i = startingWith; i >= 0; i--) {
            ResourcePackEntry entry = entry(entries, i);
            PackResources delegate = entry.lightspeed$resources();

            if (delegate != null) {
                IoSupplier<InputStream> supplier = access.lightspeed$lookupRead(delegate, location);

                if (supplier != null) {
                    return Optional.of(access.lightspeed$lookupResource(delegate, location, supplier, i));
                }
            }

            if (filtered(entry, location, access)) {
                return Optional.empty();
            }
        }

        return Optional.empty();
    }

    public static final Object MISS = new Object();

    public static <L> Optional<Resource> grouped(
            List<?> entries,
            L location,
            GroupedAccess<L> access
    ) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            ResourcePackEntry entry = entry(entries, i);
            PackResources delegate = entry.lightspeed$resources();

            // For a groupable entry without a filter, a FALSE containment answer or a read miss
            // moves straight to the next lower entry.
            if (delegate != null && entry.lightspeed$filter() == null && access.lightspeed$canGroup(delegate)) {
                Boolean containsViaPrefix = access.lightspeed$lookupContains(delegate, location);

                if (Boolean.FALSE.equals(containsViaPrefix)) {
                    continue;
                }

                IoSupplier<InputStream> supplier = access.lightspeed$lookupRead(delegate, location);

                if (supplier != null) {
                    return Optional.of(access.lightspeed$lookupResource(delegate, location, supplier, i));
                }

                continue;
            }

            // Entries with a filter, or packs that cannot be grouped, are read without a
            // containment hint and then checked against their filter.
            if (delegate != null) {
                IoSupplier<InputStream> supplier = access.lightspeed$lookupRead(delegate, location);

                if (supplier != null) {
                    return Optional.of(access.lightspeed$lookupResource(delegate, location, supplier, i));
                }
            }

            if (filtered(entry, location, access)) {
                return Optional.empty();
            }
        }

        return Optional.empty();
    }

    /**
     * The decision comes entirely from lookupFiltered. A warning naming the location and the
     * entry's name is logged only when the result is true.
     */
    private static <L> boolean filtered(ResourcePackEntry entry, L location, Access<L> access) {
        if (!access.lightspeed$lookupFiltered(entry, location)) {
            return false;
        }

        LogUtils.getLogger().warn("Resource {} not found, but was filtered by pack {}", location, entry.lightspeed$name());
        return true;
    }

    private static ResourcePackEntry entry(List<?> entries, int position) {
        // Because entries is typed List<?>, every element must be a ResourcePackEntry, or the cast
        // throws ClassCastException.
        return (ResourcePackEntry) entries.get(position);
    }
}
