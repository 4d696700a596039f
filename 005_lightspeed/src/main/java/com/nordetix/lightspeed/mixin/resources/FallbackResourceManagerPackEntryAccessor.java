/*
 * Exposes the pack entry's name, resources and filter accessors, plus its filter check, so the
 * entry can serve as a ResourcePackEntry for grouped lookups and empty-path checks.
 */
package com.nordetix.lightspeed.mixin.resources;

import com.nordetix.lightspeed.cache.resource.ResourcePackEntry;

import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(targets = "net.minecraft.server.packs.resources.FallbackResourceManager$PackEntry")
public interface FallbackResourceManagerPackEntryAccessor extends ResourcePackEntry {

    @Override
    @Invoker("name")
    String lightspeed$name();

    @Override
    @Invoker("resources")
    PackResources lightspeed$resources();

    @Override
    @Invoker("filter")
    Predicate<ResourceLocation> lightspeed$filter();

    /**
     * Returns true when the entry's filter hides the location; FallbackResourceManagerMixin uses
     * this as the grouped lookup's filter callback.
     */
    @Invoker("isFiltered")
    boolean lightspeed$isFiltered(ResourceLocation location);
}
