/*
 * Mixin interface on FallbackResourceManager's PackEntry that exposes its name, resources, filter
 * and isFiltered through invokers. This lets the entries in the fallbacks list be cast and read as
 * ResourcePackEntry.
 */
package com.nordetix.lightspeed.mixin.resources;

import com.nordetix.lightspeed.cache.resource.ResourcePackEntry;

import java.util.function.Predicate;

import net.minecraft.resources.Identifier;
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
	Predicate<Identifier> lightspeed$filter();

	/**
	 * Not part of ResourcePackEntry, so callers reach it by casting, as lightspeed$lookupFiltered
	 * does.
	 */
	@Invoker("isFiltered")
	boolean lightspeed$isFiltered(Identifier file);
}
