package com.nordetix.lightspeed.interfaces;

import net.minecraft.server.packs.PackType;

public interface IndexedPackResources {
    /**
     * Returns true if the path is known present in the resource pack. Returns null if the pack is
     * not indexed, so callers can fall back to their default behavior instead of treating the
     * result as an explicit miss.
     * */
    Boolean lightspeed$containsIndexed(String packType, String namespace, String path);

    /**
     * Returns whether a pack has any indexed resource under a directory. Returns null when the pack
     * is not indexed so callers can keep the Vanilla scanner.
     */
    default Boolean lightspeed$hasAnyUnder(net.minecraft.server.packs.PackType packType, String namespace, String prefix) {
        // This default returns the "not indexed" answer, so only packs that keep an index must
        // override it.
        return null;
    }
}
