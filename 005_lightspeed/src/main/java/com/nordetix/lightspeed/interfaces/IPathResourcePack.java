package com.nordetix.lightspeed.interfaces;

import com.nordetix.lightspeed.cache.resource.ResourcePathIndex;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.neoforged.neoforgespi.locating.IModFile;

/**
 * Packs implementing this also answer the indexed-lookup queries, where null always means "not
 * indexed" rather than "absent".
 */
public interface IPathResourcePack extends PackResources, IPackResources, IndexedPackResources {
    void lightspeed$setModFile(IModFile modFile);

    /**
     * Returns whether the pack has indexed this exact resource, or null when the pack cannot tell
     * and callers should continue through Vanilla's normal lookup.
     */
    Boolean lightspeed$hasIndexedResource(PackType packType, ResourceLocation location);

    /** Returns the early path index for the namespace, or null when there is none. */
    default ResourcePathIndex lightspeed$earlyPathIndex(PackType packType, String namespace) {
        // With this default, packs without an early index need not override the method.
        return null;
    }
}
