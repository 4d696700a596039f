package com.nordetix.lightspeed.mixin.resources;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.cache.resource.ResourceListingScope;
import com.nordetix.lightspeed.cache.resource.ResourcePackEntry;
import com.nordetix.lightspeed.cache.resource.ResourcePackLookup;
import com.nordetix.lightspeed.compat.FusionPackCompat;
import com.nordetix.lightspeed.interfaces.IndexedPackResources;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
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
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets an index built from cached directory walks skip pack listings and replaces getResource with
 * the indexed, parallel lookup when those options are on.
 */
@Mixin(FallbackResourceManager.class)
public abstract class FallbackResourceManagerMixin implements ResourcePackLookup.Access<Identifier> {
	@Shadow
	@Final
	protected List<?> fallbacks;
	@Shadow
	@Final
	private PackType type;
	@Shadow
	@Final
	private String namespace;

	/**
	 * When the cached directory walk shows nothing under this subtree in any pack layer,
	 * an empty listing is returned without iterating the packs.
	 *
	 * <p>Bulk scopes receive an immutable empty map; ordinary scopes receive a new TreeMap.
	 */
	@Inject(
			method = "listResources",
			at = @At("HEAD"),
			cancellable = true)
	private void lightspeed$skipEmptyListResources(String basePath, Predicate<Identifier> filter,
												   CallbackInfoReturnable<Map<Identifier, Resource>> cir) {
		if (lightspeed$allPacksEmptyUnder(basePath)) {
			cir.setReturnValue(ResourceListingScope.bulk() ? Map.of() : new TreeMap<>());
		}
	}

	@Inject(
			method = "listResourceStacks",
			at = @At("HEAD"),
			cancellable = true)
	private void lightspeed$skipEmptyListResourceStacks(String basePath, Predicate<Identifier> filter,
														CallbackInfoReturnable<Map<Identifier, List<Resource>>> cir) {
		if (lightspeed$allPacksEmptyUnder(basePath)) {
			cir.setReturnValue(ResourceListingScope.bulk() ? Map.of() : new TreeMap<>());
		}
	}

	/**
	 * Skips a single pack's listing when its cached walk reports no entries under the
	 * requested prefix. Only a definite {@code false} from {@code hasAnyUnder} skips the call.
	 */
	@WrapOperation(
			method = {"listResources", "listPackResources"},
			at = @At(value = "INVOKE", target = "Lnet/minecraft/server/packs/PackResources;listResources"
					+ "(Lnet/minecraft/server/packs/PackType;Ljava/lang/String;Ljava/lang/String;"
					+ "Lnet/minecraft/server/packs/PackResources$ResourceOutput;)V"))
	private void lightspeed$skipEmptyPackListing(PackResources instance, PackType packType, String namespace,
	                                             String basePrefix, PackResources.ResourceOutput output, Operation<Void> original) {
		// Only indexed packs with walk caching on can be skipped; every other pack always goes
		// through the original listResources call.
		if (GlobalCache.isEnabled && GlobalCache.shouldCacheWalkedPaths && instance instanceof IndexedPackResources indexed) {
			// Fusion overrides may add virtual entries the cached walk doesn't know about.
			if (!FusionPackCompat.hasOverrides(instance)
					&& Boolean.FALSE.equals(indexed.lightspeed$hasAnyUnder(packType, namespace, basePrefix))) {
				return;
			}
		}
		original.call(instance, packType, namespace, basePrefix, output);
	}

	@Unique
	private boolean lightspeed$allPacksEmptyUnder(String basePath) {
		if (!GlobalCache.isEnabled || !GlobalCache.shouldCacheWalkedPaths) return false;
		int n = fallbacks.size();
		// No packs at all: the listing is empty either way.
		if (n == 0) return true;
		for (int i = 0; i < n; i++) {
			// The cast holds because the fallbacks hold FallbackResourceManager$PackEntry values,
			// which the accessor mixin makes implement this interface.
			FallbackResourceManagerPackEntryAccessor entry =
					(FallbackResourceManagerPackEntryAccessor) fallbacks.get(i);
			PackResources pack = entry.lightspeed$resources();
			// Entries with no pack resources contribute nothing to a listing, so they don't block
			// the empty result.
			if (pack == null) continue;
			// Packs without an index can't claim emptiness.
			if (!(pack instanceof IndexedPackResources indexed)) return false;
			// Fusion-overridden packs may list virtual entries the cached walk doesn't hold.
			if (FusionPackCompat.hasOverrides(pack)) return false;
			if (!Boolean.FALSE.equals(indexed.lightspeed$hasAnyUnder(type, namespace, basePath))) {
				// Unknown or non-empty: this pack has to be listed normally.
				return false;
			}
		}
		// Every pack reported no entries under this prefix.
		return true;
	}

	@Invoker("createStackMetadataFinder")
	protected abstract IoSupplier<ResourceMetadata> lightspeed$metadata(Identifier file, int stackIndex);

	@Invoker("createResource")
	private static Resource lightspeed$resource(PackResources fallback, Identifier fileId, IoSupplier<InputStream> streamSupplier, IoSupplier<ResourceMetadata> metadataSupplier) {
		// Mixin replaces this body with the real call; the throw only runs if the invoker was
		// never applied.
		throw new AssertionError();
	}

	@Inject(method = "getResource", at = @At("HEAD"), cancellable = true)
	private void lightspeed$findIndexed(Identifier resourceLocation, CallbackInfoReturnable<Optional<Resource>> cir) {
		// When enabled, the vanilla lookup never runs; the indexed lookup's Optional is returned
		// for every location, including misses.
		if (!GlobalCache.isEnabled || !GlobalCache.shouldParallelizeResourcePackLookup) return;
		cir.setReturnValue(ResourcePackLookup.indexed(fallbacks, resourceLocation, this));
	}

	@Override
	public boolean lightspeed$lookupFiltered(ResourcePackEntry entry, Identifier location) {
		return ((FallbackResourceManagerPackEntryAccessor) entry).lightspeed$isFiltered(location);
	}

	@Override
	public IoSupplier<InputStream> lightspeed$lookupRead(PackResources pack, Identifier location) {
		return pack.getResource(this.type, location);
	}

	@Override
	public Resource lightspeed$lookupResource(PackResources pack, Identifier location, IoSupplier<InputStream> stream, int index) {
		// The stack index picks which layer's metadata finder is used, so it must match the
		// position of the pack in fallbacks.
		return lightspeed$resource(pack, location, stream, lightspeed$metadata(location, index));
	}

	@Override
	public Boolean lightspeed$lookupContains(PackResources pack, Identifier location) {
		// Null means "unknown", so the caller has to read the pack. Unindexed packs and
		// Fusion-overridden packs always report unknown.
		if (!(pack instanceof IndexedPackResources indexed) || FusionPackCompat.hasOverrides(pack)) return null;
		return indexed.lightspeed$containsIndexed(type.getDirectory(), location.getNamespace(), location.getPath());
	}
}
