package com.nordetix.lightspeed.cache.resource;

import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_3298;

public interface ResourceListingCache {
    /**
     * Lookup keyed by class_2960; path and extension pick which entries are listed.
     */
    Map<class_2960, class_3298> lightspeed$listMatchingResources(String path, String extension);
}
