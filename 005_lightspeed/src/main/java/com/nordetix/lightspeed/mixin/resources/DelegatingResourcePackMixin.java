/*
 * Narrows Forge's delegating resource pack to the delegates that can actually serve a namespace,
 * for listings, existence checks and asset reads. At construction it records which delegates are
 * static (instances of Forge's resource pack loader class with no Fusion overrides), how many
 * delegates there are, and whether the namespace keys are lowercase. Each later shortcut rechecks
 * these snapshots and hands control back to Forge's own code when they don't hold. Per-namespace
 * candidate lists and asset route maps are built once and kept in concurrent maps for the life of
 * the pack. Indexed answers have three values, true, false or null for unknown, and a null always
 * falls back to the regular lookup.
 */
package com.nordetix.lightspeed.mixin.resources;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.cache.resource.ResourcePathIndex;
import com.nordetix.lightspeed.cache.resource.ResourcePathValidationCache;
import com.nordetix.lightspeed.compat.FusionPackCompat;
import com.nordetix.lightspeed.interfaces.IPathResourcePack;
import com.nordetix.lightspeed.interfaces.IndexedPackResources;
import com.nordetix.lightspeed.interfaces.NamespaceFilteredPack;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraftforge.resource.DelegatingPackResources;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Namespace routing for Forge's delegating pack resources.
 *
 * <p>Delegates created by Forge's ResourcePackLoader without Fusion overrides are treated as static.
 * Lookups are narrowed to the delegates that can serve a namespace, early path indexes of static
 * delegates skip listings that are known to be empty, and asset lookups are routed directly to the
 * owning delegate when every candidate is indexed.
 */
@Mixin(DelegatingPackResources.class)
public abstract class DelegatingResourcePackMixin implements NamespaceFilteredPack, IndexedPackResources {
    @Shadow(remap = false) @Final private List<PackResources> delegates;
    @Shadow(remap = false) @Final private Map<String, List<PackResources>> namespacesAssets;
    @Shadow(remap = false) @Final private Map<String, List<PackResources>> namespacesData;

    /**
     * Identity-based membership, so a delegate that overrides equals cannot match another pack by
     * mistake.
     */
    @Unique private final Set<PackResources> lightspeed$staticDelegates =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Memoised result of lightspeed$namespaceCandidates for client resources, keyed by namespace;
     * an entry is never invalidated.
     */
    @Unique private final Map<String, List<PackResources>> lightspeed$assetDelegates =
            new ConcurrentHashMap<>();

    @Unique private final Map<String, List<PackResources>> lightspeed$dataDelegates =
            new ConcurrentHashMap<>();

    /**
     * Per namespace, either a path-to-owning-pack map or the LIGHTSPEED$UNINDEXED sentinel, which
     * means direct routing is not possible for that namespace.
     */
    @Unique private final Map<String, Object> lightspeed$assetRouteMaps = new ConcurrentHashMap<>();
    @Unique private static final Object LIGHTSPEED$UNINDEXED = new Object();
    /**
     * Stays -1 until the constructor hook runs; every shortcut compares it with the live delegate
     * count and falls back to Forge's code on a mismatch.
     */
    @Unique private int lightspeed$expectedDelegateCount = -1;
    @Unique private boolean lightspeed$hasNonStaticDelegates;
    /**
     * Candidate filtering depends on these flags: if any namespace key of a pack type has
     * uppercase letters, lightspeed$namespaceCandidates returns null for that type.
     */
    @Unique private boolean lightspeed$assetsLowercase;
    @Unique private boolean lightspeed$dataLowercase;
    @Unique private final ResourcePathValidationCache lightspeed$pathValidation =
            new ResourcePathValidationCache();

    /**
     * Runs after Forge's constructor has filled delegates and both namespace maps, which every
     * snapshot taken here depends on.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void lightspeed$identifyStaticDelegates(CallbackInfo callback) {
        lightspeed$expectedDelegateCount = delegates.size();
        boolean nonStatic = false;
        for (PackResources delegate : delegates) {
            // Static means the anonymous class Forge's ResourcePackLoader creates, with no Fusion
            // overrides; any other delegate marks the whole pack as mixed.
            if (delegate.getClass().getName().equals(
                            "net.minecraftforge.resource.ResourcePackLoader$1")
                    && !FusionPackCompat.hasOverrides(delegate)) {
                lightspeed$staticDelegates.add(delegate);
            } else {
                nonStatic = true;
            }
        }
        lightspeed$hasNonStaticDelegates = nonStatic;
        lightspeed$assetsLowercase = lightspeed$allLowercase(namespacesAssets);
        lightspeed$dataLowercase = lightspeed$allLowercase(namespacesData);
    }

    @Unique private static boolean lightspeed$allLowercase(
            Map<String, List<PackResources>> map) {
        for (String key : map.keySet()) {
            // Locale.ROOT keeps the comparison free of locale-specific case rules.
            if (!key.equals(key.toLowerCase(Locale.ROOT))) return false;
        }
        return true;
    }

    /**
     * Returns null when the pack type's namespace keys are not all lowercase; otherwise returns
     * the delegates, in original order, that may hold the namespace, memoised per namespace.
     */
    @Unique private List<PackResources> lightspeed$namespaceCandidates(
            PackType type, String namespace) {
        boolean isAssets = type == PackType.CLIENT_RESOURCES;
        if (isAssets ? !lightspeed$assetsLowercase : !lightspeed$dataLowercase) return null;
        var namespaces = isAssets ? namespacesAssets : namespacesData;
        return (isAssets ? lightspeed$assetDelegates : lightspeed$dataDelegates)
                .computeIfAbsent(namespace, ignored -> {
            var namespacePacks = namespaces.get(namespace);
            // When every delegate is static, Forge's own list for the namespace is returned as is,
            // not copied.
            if (!lightspeed$hasNonStaticDelegates) {
                return namespacePacks == null ? List.<PackResources>of() : namespacePacks;
            }

            // Static delegates are kept only if Forge lists them under this namespace, while
            // non-static ones are always kept. Example: delegates [A static listing "minecraft", B
            // non-static, C static without it] give [A, B] for "minecraft".
            Set<PackResources> contributors = Collections.newSetFromMap(new IdentityHashMap<>());
            if (namespacePacks != null) contributors.addAll(namespacePacks);
            var filtered = new ArrayList<PackResources>(
                    namespacePacks == null ? 8 : namespacePacks.size() + 4);
            for (PackResources delegate : delegates) {
                // Skip static delegates that do not list this namespace; keep all others in order.
                if (lightspeed$staticDelegates.contains(delegate)
                        && !contributors.contains(delegate)) continue;
                filtered.add(delegate);
            }
            return filtered.isEmpty() ? List.<PackResources>of() : List.copyOf(filtered);
        });
    }

    @Override
    public List<PackResources> lightspeed$candidatesForStack(
            PackType type, String namespace, Collection<PackResources> children) {
        // Reference comparison: only a stack that is this pack's own delegates list is narrowed.
        if (!GlobalCache.isEnabled || children != delegates
                || delegates.size() != lightspeed$expectedDelegateCount
                || lightspeed$staticDelegates.isEmpty()) return null;
        return lightspeed$namespaceCandidates(type, namespace);
    }

    /**
     * Always unknown, so callers never get an indexed containment answer from this pack.
     */
    @Override
    public Boolean lightspeed$containsIndexed(String categoryPath, String namespace,
            String resourcePath) {
        return null;
    }

    /**
     * Returns false only when every candidate is a static indexed delegate reporting false, true
     * as soon as one reports true, and null if any candidate cannot answer.
     */
    @Override
    public Boolean lightspeed$hasAnyUnder(PackType type, String namespace, String subdirectory) {
        if (!GlobalCache.isEnabled || !GlobalCache.shouldCacheWalkedPaths
                || delegates.size() != lightspeed$expectedDelegateCount
                || lightspeed$staticDelegates.isEmpty()
                || lightspeed$pathValidation.error(subdirectory).isPresent()) return null;
        var filtered = lightspeed$namespaceCandidates(type, namespace);
        if (filtered == null) return null;
        // No delegate serves the namespace, so nothing can exist under the subdirectory.
        if (filtered.isEmpty()) return Boolean.FALSE;
        // Any candidate that cannot answer from its index makes the result unknown.
        for (int index = 0; index < filtered.size(); index++) {
            PackResources delegate = filtered.get(index);
            if (!lightspeed$staticDelegates.contains(delegate)
                    || !(delegate instanceof IndexedPackResources indexed)) {
                return null;
            }
            Boolean hasAny = indexed.lightspeed$hasAnyUnder(type, namespace, subdirectory);
            if (hasAny == null) return null;
            if (hasAny) return true;
        }
        return false;
    }

    /**
     * Replaces the iterator that listResources walks over delegates, so only candidate packs are
     * visited while Forge's listing loop stays unchanged.
     */
    @WrapOperation(
            method = "listResources",
            at = @At(
                    value = "INVOKE",
                    target = "Ljava/util/List;iterator()Ljava/util/Iterator;",
                    remap = false))
    private Iterator<PackResources> lightspeed$listCandidatePacks(
            List<PackResources> originalDelegates,
            Operation<Iterator<PackResources>> original,
            PackType type, String namespace, String subdirectory,
            PackResources.ResourceOutput output) {
        // The same guards as lightspeed$hasAnyUnder; a subdirectory that fails path validation
        // keeps Forge's full iteration.
        if (!GlobalCache.isEnabled || originalDelegates != delegates
                || originalDelegates.size() != lightspeed$expectedDelegateCount
                || lightspeed$staticDelegates.isEmpty()
                || lightspeed$pathValidation.error(subdirectory).isPresent()) {
            return original.call(originalDelegates);
        }
        List<PackResources> filtered = lightspeed$namespaceCandidates(type, namespace);
        if (filtered == null) return original.call(originalDelegates);
        if (filtered.isEmpty()) return Collections.emptyIterator();

        // Without walked-path caching only the namespace filter applies.
        if (!GlobalCache.shouldCacheWalkedPaths) return filtered.iterator();
        // A single candidate is handled apart from the loop so that no list is allocated.
        int size = filtered.size();
        if (size == 1) {
            PackResources only = filtered.get(0);
            if (lightspeed$staticDelegates.contains(only)
                    && only instanceof IndexedPackResources indexed
                    && Boolean.FALSE.equals(indexed.lightspeed$hasAnyUnder(
                    type, namespace, subdirectory))) return Collections.emptyIterator();
            return filtered.iterator();
        }

        // Created lazily at the first empty delegate, copying the ones before it. Example: [A, B,
        // C] with B empty gives active [A] at index 1, then [A, C]; if none is empty, filtered's
        // own iterator is returned.
        List<PackResources> active = null;
        for (int index = 0; index < size; index++) {
            PackResources delegate = filtered.get(index);
            boolean empty = lightspeed$staticDelegates.contains(delegate)
                    && delegate instanceof IndexedPackResources indexed
                    && Boolean.FALSE.equals(indexed.lightspeed$hasAnyUnder(
                    type, namespace, subdirectory));
            if (empty) {
                if (active == null) {
                    active = new ArrayList<>(Math.min(size, 16));
                    for (int previous = 0; previous < index; previous++) {
                        active.add(filtered.get(previous));
                    }
                }
                continue;
            }
            if (active != null) active.add(delegate);
        }
        if (active == null) return filtered.iterator();
        return active.isEmpty() ? Collections.<PackResources>emptyIterator() : active.iterator();
    }

    /**
     * Answers client asset reads straight from the owning delegate, cancelling Forge's scan of
     * delegates, when routing is possible.
     */
    @Inject(method = "getResource", at = @At("HEAD"), cancellable = true)
    private void lightspeed$getIndexedDelegateResource(PackType type, ResourceLocation location,
            CallbackInfoReturnable<IoSupplier<InputStream>> cir) {
        // Direct routing requires every delegate to be static, so no pack can serve a path that is
        // absent from its index.
        if (!GlobalCache.isEnabled || type != PackType.CLIENT_RESOURCES
                || !lightspeed$assetsLowercase || lightspeed$staticDelegates.isEmpty()
                || lightspeed$hasNonStaticDelegates
                || delegates.size() != lightspeed$expectedDelegateCount) {
            return;
        }

        String namespace = location.m_135827_();
        // Built once per namespace. The namespace is left unindexed if it has fewer than four
        // packs or if any pack is non-static, lacks IPathResourcePack or has no early path index.
        Object routeObj = lightspeed$assetRouteMaps.computeIfAbsent(namespace, ns -> {
            var candidates = namespacesAssets.get(ns);
            // Namespaces with fewer than four packs are left to the regular lookup.
            if (candidates == null || candidates.size() < 4) return LIGHTSPEED$UNINDEXED;
            var builder = new HashMap<String, PackResources>(64);
            for (PackResources pack : candidates) {
                if (pack instanceof IPathResourcePack indexed
                        && lightspeed$staticDelegates.contains(pack)) {
                    ResourcePathIndex pathIndex = indexed.lightspeed$earlyPathIndex(
                            PackType.CLIENT_RESOURCES, ns);
                    if (pathIndex == null) return LIGHTSPEED$UNINDEXED;
                    for (String path : pathIndex.rawSortedPaths()) {
                        // putIfAbsent keeps the first pack in Forge's namespace list for each
                        // path, so precedence follows that list's order.
                        builder.putIfAbsent(path, pack);
                    }
                } else {
                    return LIGHTSPEED$UNINDEXED;
                }
            }
            return builder;
        });
        if (routeObj == LIGHTSPEED$UNINDEXED) return;

        @SuppressWarnings("unchecked")
        var routes = (Map<String, PackResources>) routeObj;
        PackResources owner = routes.get(location.m_135815_());
        // A path no index lists returns null and still cancels the lookup, so the other delegates
        // are not scanned.
        cir.setReturnValue(owner == null ? null : owner.m_214146_(type, location));
    }
}
