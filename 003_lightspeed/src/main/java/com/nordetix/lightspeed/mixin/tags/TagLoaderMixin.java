/*
 * Memoizes TagLoader.load results per resource manager and per loader key f_13449_. The head
 * injection returns a stored result when one exists, which skips the load. The return injection
 * stores a copy of each fresh non-empty result. Both steps are bypassed when the global or
 * tag-loader cache switch is off, or when the key matches an entry of
 * GlobalCache.tagLoaderBlacklist.
 */
package com.nordetix.lightspeed.mixin.tags;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagLoader;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TagLoader.class)
public class TagLoaderMixin {

    @Shadow
    @Final
    private String f_13449_;

    /**
     * Weak keys let an unreachable resource manager, along with all its stored tag maps, be
     * collected. Guava's weak-keyed maps compare keys by identity, so only the very same manager
     * instance finds a stored result.
     */
    @Unique
    private static final ConcurrentMap<ResourceManager, ConcurrentMap<String, Map<ResourceLocation, List<TagLoader.EntryWithSource>>>> TAG_CACHE = new MapMaker().weakKeys().makeMap();

    @Inject(
            method = "load",
            at = @At("HEAD"),
            cancellable = true
    )
    private void cacheTagLoad(ResourceManager resourceManager, CallbackInfoReturnable<Map<ResourceLocation, List<TagLoader.EntryWithSource>>> cir) {
        if (!GlobalCache.isEnabled || !GlobalCache.enableTagLoaderCache) return;
        if (isBlacklisted(this.f_13449_)) return;

        ConcurrentMap<String, Map<ResourceLocation, List<TagLoader.EntryWithSource>>> inner = TAG_CACHE.get(resourceManager);
        if (inner == null) return;

        Map<ResourceLocation, List<TagLoader.EntryWithSource>> cached = inner.get(this.f_13449_);
        if (cached != null) {
            cir.setReturnValue(cached);
        }
    }

    @Inject(
            method = "load",
            at = @At("RETURN")
    )
    private void saveTagLoad(ResourceManager resourceManager, CallbackInfoReturnable<Map<ResourceLocation, List<TagLoader.EntryWithSource>>> cir) {
        if (!GlobalCache.isEnabled || !GlobalCache.enableTagLoaderCache) return;
        if (isBlacklisted(this.f_13449_)) return;

        Map<ResourceLocation, List<TagLoader.EntryWithSource>> result = cir.getReturnValue();
        // Null or empty results are never stored, so such a load runs again on every call.
        if (result != null && !result.isEmpty()) {
            // The stored HashMap copy is the very object returned to every later caller for the
            // same manager and key.
            TAG_CACHE.computeIfAbsent(resourceManager, k -> new ConcurrentHashMap<>())
                     .put(this.f_13449_, Maps.newHashMap(result));
        }
    }

    @Unique
    private static boolean isBlacklisted(String key) {
        // Matching is by substring: with a blacklist entry of "block", a key such as "tags/blocks"
        // is excluded. A null key or a null entry never matches.
        if (key == null) return false;
        List<String> bl = GlobalCache.tagLoaderBlacklist;
        if (bl.isEmpty()) return false;
        int n = bl.size();
        for (int i = 0; i < n; i++) {
            String entry = bl.get(i);
            if (entry != null && key.contains(entry)) {
                return true;
            }
        }
        return false;
    }
}
