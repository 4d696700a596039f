package com.nordetix.lightspeed.cache.resource;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

public interface ResourceListingCache {
    /**
     * Lookup keyed by ResourceLocation; path and extension pick which entries are listed.
     */
    Map<ResourceLocation, Resource> lightspeed$listMatchingResources(String path, String extension);

    /** The same lookup for resource stacks: every pack's resource for each matching location. */
    Map<ResourceLocation, List<Resource>> lightspeed$listMatchingResourceStacks(String path, String extension);
}
