/*
 * Caches lookups on a directory- or mod-file-backed resource pack so that repeated resolve,
 * getNamespaces, hasResource and directory walks are served from memory. Each pack registers
 * itself with CacheControl on construction, which can later call clearCaches to empty every map at
 * once. Lookups follow a check-then-fill pattern. A HEAD injection returns a cached answer if
 * there is one. Otherwise the original method runs, and a RETURN injection, or the walk redirect,
 * stores its result. All caches are concurrent maps, and CacheControl.enabled gates every lookup.
 */
package com.nordetix.lightspeed.mixin;

import com.nordetix.lightspeed.cache.CacheControl;
import com.nordetix.lightspeed.interfaces.CacheClearable;
import com.nordetix.lightspeed.interfaces.ModFileReceiver;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.server.packs.PackType;
import net.minecraftforge.forgespi.locating.IModFile;
import net.minecraftforge.resource.PathResourcePack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PathResourcePack.class)
public abstract class PathResourcePackMixin implements CacheClearable, ModFileReceiver {

    /**
     * Keyed by Arrays.toString of the path segments, so {"assets", "a.png"} becomes "[assets,
     * a.png]".
     */
    private final Map<String, Path> resolvedPaths = Maps.newConcurrentMap();

    private final Map<PackType, Set<String>> namespacesByType = Maps.newConcurrentMap();

    /**
     * Keyed by the exact resource path string passed to hasResource.
     */
    private final Map<String, Boolean> resourceExistence = Maps.newConcurrentMap();

    /**
     * Built with one inner map per PackType up front, so getTypePaths never returns null for a
     * real pack type.
     */
    private final Map<PackType, Map<String, List<Path>>> cachedPathsByType = createTypeMaps();

    /**
     * Set through setModFile; while it stays null, resolve falls through to the original method.
     */
    private IModFile modFile;

    @Inject(at = @At("RETURN"), method = "<init>")
    public void onConstructed(String packName, Path source, CallbackInfo ci) {
        CacheControl.register(this);
    }

    @Inject(at = @At("HEAD"), method = "resolve", remap = false, cancellable = true)
    public void onResolve(final String[] paths, final CallbackInfoReturnable<Path> cir) {

        if (modFile == null) {
            return;
        }

        if (!CacheControl.enabled) {
            // Even with caching off, resolution goes to the mod file directly and the original
            // body is skipped, but nothing is stored.
            cir.setReturnValue(modFile.findResource(paths));
            return;
        }

        Path path = findCachedPath(paths);
        // A null from the cache means a miss. The mod file is then queried and its answer is
        // stored under the same string key used by findCachedPath.
        if (path == null) {
            resolvedPaths.put(Arrays.toString(paths), path = modFile.findResource(paths));
        }

        cir.setReturnValue(path);
    }

    public Path findCachedPath(String... paths) {
        return resolvedPaths.get(Arrays.toString(paths));
    }

    @Inject(at = @At("HEAD"), method = "getNamespaces", cancellable = true)
    public void onGetNamespaces(PackType packType, CallbackInfoReturnable<Set<String>> callbackInfoReturnable) {

        // On a cache hit the call is cancelled. On a miss the original body runs, and
        // afterGetNamespaces stores what it returns.
        if (!CacheControl.enabled) {
            return;
        }

        Set<String> cached = getCachedNamespaces(packType);
        if (cached != null) {
            callbackInfoReturnable.setReturnValue(cached);
        }
    }

    @Inject(at = @At("RETURN"), method = "getNamespaces")
    public void afterGetNamespaces(PackType packType, CallbackInfoReturnable<Set<String>> callbackInfoReturnable) {

        if (!CacheControl.enabled) {
            return;
        }

        cacheNamespaces(packType, callbackInfoReturnable.getReturnValue());
    }

    @Inject(at = @At("HEAD"), method = "hasResource(Ljava/lang/String;)Z", cancellable = true)
    public void onHasResource(final String resourcePath, final CallbackInfoReturnable<Boolean> callbackInfoReturnable) {

        if (!CacheControl.enabled) {
            return;
        }

        // A stored false is a valid cached answer, so only null counts as a miss.
        Boolean cached = getResourceExists(resourcePath);
        if (cached != null) {
            callbackInfoReturnable.setReturnValue(cached);
        }
    }

    @Inject(at = @At("RETURN"), method = "hasResource(Ljava/lang/String;)Z")
    public void afterHasResource(final String resourcePath, final CallbackInfoReturnable<Boolean> callbackInfoReturnable) {

        if (!CacheControl.enabled) {
            return;
        }

        cacheExistence(resourcePath, callbackInfoReturnable.getReturnValue());
    }

    private static Map<PackType, Map<String, List<Path>>> createTypeMaps() {
        Map<PackType, Map<String, List<Path>>> map = Maps.newConcurrentMap();
        for (PackType type : PackType.values()) {
            map.put(type, Maps.newConcurrentMap());
        }
        return map;
    }

    /**
     * Replaces the Files.walk call inside getResources. The trailing type and namespace parameters
     * receive that method's own arguments, and they form the cache key. rootDir is not part of the
     * key.
     */
    @Redirect(
            at = @At(value = "INVOKE", target = "Ljava/nio/file/Files;walk(Ljava/nio/file/Path;[Ljava/nio/file/FileVisitOption;)Ljava/util/stream/Stream;"),
            method = "getResources"
    )
    public Stream<Path> redirectWalk(Path rootDir, FileVisitOption[] dummy, PackType type, String namespace) throws IOException {

        // Walk caching needs both the global switch and cacheWalks. Otherwise the walk is done
        // fresh each time.
        if (!CacheControl.enabled || !CacheControl.cacheWalks) {
            return Files.walk(rootDir);
        }

        List<Path> paths = getCachedPaths(type, namespace);

        if (paths == null) {
            // The walk is collected eagerly and its stream closed here. The finally block stores
            // the list, or an empty one if the walk threw, and the exception still propagates.
            try (Stream<Path> pathStream = Files.walk(rootDir)) {
                paths = pathStream.collect(Collectors.toList());
            } finally {
                // A failed walk is cached as an empty list
                cachePaths(type, namespace, paths != null ? paths : Collections.emptyList());
            }
        }

        // Each call gets a new stream over the same cached list.
        return paths.stream();
    }

    @Override
    public void clearCaches() {
        resourceExistence.clear();
        resolvedPaths.clear();
        namespacesByType.clear();
        // Inner maps are emptied rather than removed, which keeps the invariant that every
        // PackType has an entry.
        cachedPathsByType.values().forEach(Map::clear);
    }

    @Override
    public void setModFile(IModFile modFile) {
        this.modFile = modFile;
    }

    public Boolean getResourceExists(String path) {
        return resourceExistence.get(path);
    }

    public void cacheExistence(String path, boolean exists) {
        resourceExistence.put(path, exists);
    }

    public void cachePaths(PackType type, String namespace, List<Path> paths) {
        // putIfAbsent means the first list stored for a type and namespace wins until clearCaches
        // runs.
        getTypePaths(type).putIfAbsent(namespace, paths);
    }

    public List<Path> getCachedPaths(PackType type, String namespace) {
        return getTypePaths(type).get(namespace);
    }

    private Map<String, List<Path>> getTypePaths(PackType type) {
        return cachedPathsByType.get(type);
    }

    public void cacheNamespaces(PackType type, Set<String> namespaces) {
        namespacesByType.put(type, namespaces);
    }

    public Set<String> getCachedNamespaces(PackType type) {
        return namespacesByType.get(type);
    }
}
