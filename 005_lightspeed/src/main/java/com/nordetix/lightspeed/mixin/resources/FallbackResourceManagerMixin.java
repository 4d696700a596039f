/*
 * Lets a per-namespace fallback resource manager skip listing work when pack indexes prove a path
 * is empty, and answer single lookups through a grouped helper. Each pack answers a three-way
 * question: TRUE means something lies under the path, FALSE means nothing does, and null means it
 * cannot tell from an index. Only a FALSE answer ever causes work to be skipped. Both listing
 * entry points return empty maps at their head when every pack answers FALSE, and each per-pack
 * listing call inside them is skipped for a pack that answers FALSE. While a bulk listing scope is
 * active, the results are built unsorted or immutable. The GroupedAccess callbacks at the end
 * supply filtering, reading, resource creation, index containment and eligibility to
 * ResourcePackLookup.grouped.
 */
package com.nordetix.lightspeed.mixin.resources;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.cache.resource.ResourceListingScope;
import com.nordetix.lightspeed.cache.resource.ResourcePackEntry;
import com.nordetix.lightspeed.cache.resource.ResourcePackLookup;
import com.nordetix.lightspeed.compat.FusionPackCompat;
import com.nordetix.lightspeed.interfaces.IPathResourcePack;
import com.nordetix.lightspeed.interfaces.IndexedPackResources;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.CompositePackResources;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.FallbackResourceManager;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceMetadata;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FallbackResourceManager.class)
public abstract class FallbackResourceManagerMixin
        implements ResourcePackLookup.GroupedAccess<ResourceLocation> {

    /**
     * Holds the manager's pack entries, each of which is cast to
     * FallbackResourceManagerPackEntryAccessor before use.
     */
    @Shadow
    @Final
    public List<?> fallbacks;

    @Shadow
    @Final
    private PackType type;

    @Shadow
    @Final
    private String namespace;

    /**
     * Replaces the third Map local stored in listResources with a fresh HashMap while a bulk scope
     * is active, so per-namespace results are collected without sorting; outside a bulk scope the
     * stored map is kept.
     */
    @ModifyVariable(method = "listResources", at = @At("STORE"), ordinal = 2)
    private Map<ResourceLocation, Resource> lightspeed$skipIntermediateSort(Map<ResourceLocation, Resource> listingResources) {
        return ResourceListingScope.bulk() ? new HashMap<>() : listingResources;
    }

    @Inject(method = "listResources", at = @At("HEAD"), cancellable = true)
    private void lightspeed$skipEmptyListResources(String startingPath, Predicate<ResourceLocation> filter,
                                                    CallbackInfoReturnable<Map<ResourceLocation, Resource>> cir) {
        if (this.lightspeed$allPacksEmptyUnder(startingPath)) {
            // Inside a bulk scope an immutable empty map is enough; otherwise a new mutable
            // TreeMap is returned so callers still receive a sorted map they can change.
            cir.setReturnValue(ResourceListingScope.bulk() ? Map.of() : new TreeMap<>());
        }
    }

    @Inject(method = "listResourceStacks", at = @At("HEAD"), cancellable = true)
    private void lightspeed$skipEmptyListResourceStacks(String startingPath, Predicate<ResourceLocation> filter,
                                                         CallbackInfoReturnable<Map<ResourceLocation, List<Resource>>> cir) {
        if (this.lightspeed$allPacksEmptyUnder(startingPath)) {
            cir.setReturnValue(ResourceListingScope.bulk() ? Map.of() : new TreeMap<>());
        }
    }

    /**
     * Applies to both listResources and listPackResources, and skips the pack's own listing only
     * when both cache flags are on and the pack's index answers FALSE; TRUE or null runs the real
     * listing.
     */
    @WrapOperation(
            method = {"listResources", "listPackResources"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/packs/PackResources;listResources(Lnet/minecraft/server/packs/PackType;Ljava/lang/String;Ljava/lang/String;Lnet/minecraft/server/packs/PackResources$ResourceOutput;)V")
    )
    private void lightspeed$skipEmptyPackListing(PackResources pack, PackType packType, String namespace, String path,
                                                  PackResources.ResourceOutput resourceOutput, Operation<Void> original) {
        if (GlobalCache.isEnabled
                && GlobalCache.shouldCacheWalkedPaths
                && Boolean.FALSE.equals(lightspeed$packHasAnyUnder(pack, packType, namespace, path))) {
            return;
        }
        original.call(pack, packType, namespace, path, resourceOutput);
    }

    @Unique
    private boolean lightspeed$allPacksEmptyUnder(String path) {
        // With either flag off this reports false, so the original listing always runs.
        if (!GlobalCache.isEnabled || !GlobalCache.shouldCacheWalkedPaths) {
            return false;
        }
        int size = this.fallbacks.size();
        // A manager with no packs has nothing to list, so the empty result is returned at once.
        if (size == 0) {
            return true;
        }
        for (int i = 0; i < size; i++) {
            FallbackResourceManagerPackEntryAccessor entry = (FallbackResourceManagerPackEntryAccessor) this.fallbacks.get(i);
            PackResources resources = entry.lightspeed$resources();
            // An entry without resources is ignored. A null answer counts as possibly non-empty,
            // so packs answering [FALSE, null] make this return false.
            if (resources != null && !Boolean.FALSE.equals(lightspeed$packHasAnyUnder(resources, this.type, this.namespace, path))) {
                return false;
            }
        }
        return true;
    }

    // Returns null when the pack (or any pack of a composite stack) cannot answer from an index
    @Unique
    private static Boolean lightspeed$packHasAnyUnder(PackResources pack, PackType type, String namespace, String path) {
        // An indexed pack answers from its own index and may itself return null.
        if (pack instanceof IndexedPackResources indexed) {
            return indexed.lightspeed$hasAnyUnder(type, namespace, path);
        }
        // The stack is walked in order, and the first null or TRUE answer decides the result. For
        // example, [FALSE, TRUE, null] gives TRUE because TRUE comes before null, while [FALSE,
        // null, TRUE] gives null.
        if (pack instanceof CompositePackResources) {
            List<PackResources> stack = ((CompositePackResourcesAccessor) pack).lightspeed$getPackResourcesStack();
            if (stack != null && !stack.isEmpty()) {
                for (int i = 0; i < stack.size(); i++) {
                    Boolean result = lightspeed$packHasAnyUnder(stack.get(i), type, namespace, path);
                    if (result == null) {
                        return null;
                    }
                    if (result) {
                        return true;
                    }
                }
                return false;
            }
            // A null or empty stack reports FALSE.
            return false;
        }
        return null;
    }

    /**
     * Builds the metadata supplier for the resource found at the given stack index.
     */
    @Invoker("createStackMetadataFinder")
    protected abstract IoSupplier<ResourceMetadata> lightspeed$createStackMetadataFinder(
            ResourceLocation location,
            int stackSize
    );

    @Invoker("createResource")
    private static Resource lightspeed$createResource(
            PackResources pack,
            ResourceLocation location,
            IoSupplier<InputStream> resource,
            IoSupplier<ResourceMetadata> metadata
    ) {
        // Mixin replaces this body with a call to the target's static createResource, so the throw
        // never runs.
        throw new AssertionError();
    }

    @Inject(method = "getResource", at = @At("HEAD"), cancellable = true)
    private void getResourceHeadInjected(ResourceLocation location, CallbackInfoReturnable<Optional<Resource>> info) {
        // The grouped lookup replaces the original getResource only when both flags are on and
        // there is more than one pack to search; otherwise the original method runs.
        if (GlobalCache.isEnabled && GlobalCache.shouldParallelizeResourcePackLookup && this.fallbacks.size() > 1) {
            info.setReturnValue(ResourcePackLookup.grouped(this.fallbacks, location, this));
        }
    }

    @Override
    public boolean lightspeed$lookupFiltered(ResourcePackEntry entry, ResourceLocation location) {
        // Tells the grouped lookup whether this entry's filter hides the location.
        return ((FallbackResourceManagerPackEntryAccessor) entry).lightspeed$isFiltered(location);
    }

    @Override
    public IoSupplier<InputStream> lightspeed$lookupRead(PackResources pack, ResourceLocation location) {
        return pack.getResource(this.type, location);
    }

    @Override
    public Resource lightspeed$lookupResource(PackResources pack, ResourceLocation location, IoSupplier<InputStream> supplier, int index) {
        // Wraps a found stream with the stack metadata finder for the pack's position, given by
        // index.
        return lightspeed$createResource(pack, location, supplier, this.lightspeed$createStackMetadataFinder(location, index));
    }

    @Override
    public Boolean lightspeed$lookupContains(PackResources pack, ResourceLocation location) {
        // The IPathResourcePack check comes first. A pack implementing neither interface yields
        // null, meaning the lookup must read the pack to find out.
        if (pack instanceof IPathResourcePack indexed)
            return indexed.lightspeed$hasIndexedResource(this.type, location);
        if (pack instanceof IndexedPackResources indexed)
            return indexed.lightspeed$containsIndexed(this.type.getDirectory(), location.getNamespace(), location.getPath());
        return null;
    }

    @Override
    public boolean lightspeed$canGroup(PackResources packResources) {
        Class<?> type = packResources.getClass();
        // Exact class equality excludes subclasses of the two vanilla pack types, and packs with
        // Fusion overrides are also kept out of grouping.
        return (type == PathPackResources.class || type == FilePackResources.class)
                && !FusionPackCompat.hasOverrides(packResources);
    }
}
