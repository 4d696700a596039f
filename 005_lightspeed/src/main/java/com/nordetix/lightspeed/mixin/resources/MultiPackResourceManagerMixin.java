/*
 * Memoizes extension-filtered listings per manager, keyed by path and extension, until the manager
 * closes. Each lookup hands back a fresh copy, so callers may modify the result without touching
 * the cache. When more than one namespace manager exists, each per-namespace listing call runs
 * inside a bulk scope. The fallback manager mixin reads that scope to build its partial results
 * unsorted or immutable.
 */
package com.nordetix.lightspeed.mixin.resources;

import com.nordetix.lightspeed.cache.resource.ResourceListingCache;
import com.nordetix.lightspeed.cache.resource.ResourceListingScope;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.FallbackResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MultiPackResourceManager.class, priority = 1100)
public abstract class MultiPackResourceManagerMixin implements ResourceListingCache {

    /**
     * Holds flat listings, one sorted map per query; it is concurrent so listings can be requested
     * from several threads.
     */
    @Unique
    private final Map<ListingQuery, SortedMap<ResourceLocation, Resource>> lightspeed$listings =
            new ConcurrentHashMap<>(256);

    /**
     * Holds stack listings, where every inner list is stored as an immutable copy.
     */
    @Unique
    private final Map<ListingQuery, SortedMap<ResourceLocation, List<Resource>>> lightspeed$stackListings =
            new ConcurrentHashMap<>(64);

    @Shadow
    @Final
    private Map<String, FallbackResourceManager> namespacedManagers;

    @Shadow
    public abstract Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);

    @Shadow
    public abstract Map<ResourceLocation, List<Resource>> listResourceStacks(String path, Predicate<ResourceLocation> filter);

    @Override
    public Map<ResourceLocation, Resource> lightspeed$listMatchingResources(String path, String extension) {
        ListingQuery key = new ListingQuery(path, extension);
        SortedMap<ResourceLocation, Resource> cached = this.lightspeed$listings.get(key);
        if (cached == null) {
            // The filter keeps locations whose path ends with the extension. For example, path
            // "textures" with ".png" keeps minecraft:textures/block/stone.png.
            Map<ResourceLocation, Resource> listed = this.listResources(path, location -> location.getPath().endsWith(extension));
            TreeMap<ResourceLocation, Resource> converted = new TreeMap<>(listed);
            // putIfAbsent makes threads that race on a miss all use the first stored map, while a
            // losing thread's result is dropped.
            SortedMap<ResourceLocation, Resource> previous = this.lightspeed$listings.putIfAbsent(key, converted);
            cached = previous == null ? converted : previous;
        }
        // A new TreeMap is returned on each call so that caller edits never reach the cached map,
        // although the Resource objects are shared.
        return new TreeMap<>(cached);
    }

    @Override
    public Map<ResourceLocation, List<Resource>> lightspeed$listMatchingResourceStacks(String path, String extension) {
        ListingQuery query = new ListingQuery(path, extension);
        SortedMap<ResourceLocation, List<Resource>> cached = this.lightspeed$stackListings.get(query);
        if (cached == null) {
            Map<ResourceLocation, List<Resource>> listed = this.listResourceStacks(path, location -> location.getPath().endsWith(extension));
            TreeMap<ResourceLocation, List<Resource>> converted = new TreeMap<>();
            // Inner lists are frozen with List.copyOf so the cached value cannot change through
            // the lists returned by the listing.
            listed.forEach((location, resources) -> converted.put(location, List.copyOf(resources)));
            SortedMap<ResourceLocation, List<Resource>> previous = this.lightspeed$stackListings.putIfAbsent(query, converted);
            cached = previous == null ? converted : previous;
        }
        TreeMap<ResourceLocation, List<Resource>> copy = new TreeMap<>();
        // Each returned inner list is a new ArrayList, so callers may mutate both the map and its
        // lists.
        cached.forEach((location, resources) -> copy.put(location, new ArrayList<>(resources)));
        return copy;
    }

    @WrapOperation(
            method = "listResources",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/packs/resources/FallbackResourceManager;listResources(Ljava/lang/String;Ljava/util/function/Predicate;)Ljava/util/Map;"
            )
    )
    private Map<ResourceLocation, Resource> lightspeed$sortMergedListingOnce(FallbackResourceManager manager, String path,
                                                                              Predicate<ResourceLocation> filter,
                                                                              Operation<Map<ResourceLocation, Resource>> original) {
        // With at most one namespace manager, the call runs without a bulk scope, so the fallback
        // manager returns its normal results.
        if (this.namespacedManagers.size() <= 1) {
            return original.call(manager, path, filter);
        }
        // enter reports whether a bulk scope was already active, and leave receives that value in
        // finally, so the earlier state is passed back even if the listing throws.
        boolean wasBulk = ResourceListingScope.enter();
        try {
            return original.call(manager, path, filter);
        } finally {
            ResourceListingScope.leave(wasBulk);
        }
    }

    @WrapOperation(
            method = "listResourceStacks",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/packs/resources/FallbackResourceManager;listResourceStacks(Ljava/lang/String;Ljava/util/function/Predicate;)Ljava/util/Map;"
            )
    )
    private Map<ResourceLocation, List<Resource>> lightspeed$scopeBulkStackListing(
            FallbackResourceManager manager,
            String path,
            Predicate<ResourceLocation> filter,
            Operation<Map<ResourceLocation, List<Resource>>> original
    ) {
        if (this.namespacedManagers.size() <= 1) {
            return original.call(manager, path, filter);
        }
        boolean wasBulk = ResourceListingScope.enter();
        try {
            return original.call(manager, path, filter);
        } finally {
            ResourceListingScope.leave(wasBulk);
        }
    }

    /**
     * Drops every cached listing when the manager closes, so the maps it holds are released.
     */
    @Inject(method = "close", at = @At("HEAD"))
    private void lightspeed$releaseListings(CallbackInfo ci) {
        this.lightspeed$listings.clear();
        this.lightspeed$stackListings.clear();
    }

    /**
     * Serves as the cache key, comparing by both path and extension.
     */
    @Unique
    private record ListingQuery(String path, String extension) {
    }
}
