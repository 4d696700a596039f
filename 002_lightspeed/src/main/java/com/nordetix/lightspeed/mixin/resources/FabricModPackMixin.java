/*
 * Hooks Fabric's per-mod NIO pack class, under either of its two class names, so that namespace
 * scans, single-file lookups and directory listings can be answered from a PackPathIndex. The
 * index is built when the pack is constructed, keyed by "modId@version". Lookups check the index
 * at method entry and record the real result on return, so later calls can be answered from the
 * index. Each hook does nothing when caching is disabled, the index was never built or
 * FusionPackCompat reports overrides for this pack.
 */
package com.nordetix.lightspeed.mixin.resources;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.cache.resource.PackPathIndex;
import com.nordetix.lightspeed.compat.FusionPackCompat;
import com.nordetix.lightspeed.config.FabricLightspeedConfig;
import com.nordetix.lightspeed.interfaces.IndexedPackResources;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Indexes the paths and namespaces of Fabric's per-mod resource packs so lookups and listings
 * can be served from the cache.
 */
@Pseudo
@Mixin(targets = { "net.fabricmc.fabric.impl.resource.loader.ModNioResourcePack", "net.fabricmc.fabric.impl.resource.pack.ModNioPackResources" }, remap = false)
public abstract class FabricModPackMixin implements IndexedPackResources {
    @Shadow(remap = false) public abstract ModMetadata getFabricModMetadata();
    // Calls the target's own hasAbsentNs so cached answers still respect namespaces the pack
    // lacks.
    @Invoker(value = "hasAbsentNs", remap = false) public abstract boolean lightspeed$hasAbsentNamespace(String filename);

    @Shadow @Final private List<Path> basePaths;
    @Shadow @Final private Map<PackType, Set<String>> namespaces;

    // Stays null when caching was off at construction, which disables every per-instance hook
    // below.
    @Unique
    private PackPathIndex lightspeed$index;

    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    private void lightspeed$bindPack(CallbackInfo ci) {
        // Config is loaded here because pack construction can run before anything else has read
        // it.
        FabricLightspeedConfig.load();
        if (GlobalCache.isEnabled) {
            ModMetadata metadata = getFabricModMetadata();
            lightspeed$index = new PackPathIndex(metadata.getId() + "@" + metadata.getVersion().getFriendlyString(), basePaths);
            lightspeed$index.recordNamespaces(namespaces);
        }
    }

    // Static hook on the namespace scan: when the index has namespaces for this mod key and root
    // list, they replace the scan; otherwise the original scan runs.
    @Inject(method = "readNamespaces", at = @At("HEAD"), cancellable = true, remap = false)
    private static void lightspeed$cachedNamespaces(List<Path> roots, String modId, CallbackInfoReturnable<Map<PackType, Set<String>>> cir) {
        FabricLightspeedConfig.load();
        if (!GlobalCache.isEnabled) return;
        Optional<ModContainer> container = FabricLoader.getInstance().getModContainer(modId);
        // Without a loaded mod container there is no version to build the key from, so the real
        // scan runs.
        if (container.isEmpty()) return;
        ModMetadata metadata = container.get().getMetadata();
        Map<PackType, Set<String>> cached = PackPathIndex.cachedNamespaces(metadata.getId() + "@" + metadata.getVersion().getFriendlyString(), roots);
        if (cached != null) cir.setReturnValue(cached);
    }

    @Inject(method = "getPath", at = @At("HEAD"), cancellable = true, remap = false)
    private void lightspeed$cachedPath(String filename, CallbackInfoReturnable<Path> cir) {
        if (!GlobalCache.isEnabled || !GlobalCache.shouldCacheResourceExistence || lightspeed$index == null || FusionPackCompat.hasOverrides(this)) return;
        // A null result means the index has no answer for this file, whereas an empty Optional
        // records that the file is absent.
        Optional<Path> cached = lightspeed$index.cachedPath(filename);
        if (cached != null) {
            // A filename whose namespace the pack lacks still yields null, even if the index holds
            // a path for it.
            cir.setReturnValue(lightspeed$hasAbsentNamespace(filename) ? null : cached.orElse(null));
        }
    }

    @Inject(method = "getPath", at = @At("RETURN"), remap = false)
    private void lightspeed$recordPath(String filename, CallbackInfoReturnable<Path> cir) {
        if (!GlobalCache.isEnabled || !GlobalCache.shouldCacheResourceExistence || lightspeed$index == null || FusionPackCompat.hasOverrides(this)) return;
        // Stores the real result, including null, so the head hook can answer the same filename
        // next time.
        lightspeed$index.recordPath(filename, cir.getReturnValue());
    }

    @Inject(method = {"listResources", "method_14408"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void lightspeed$listIndexed(PackType type, String namespace, String path, PackResources.ResourceOutput output, CallbackInfo ci) {
        // Namespaces this pack does not provide for the given type fall through to the original
        // listing.
        if (!GlobalCache.isEnabled || !GlobalCache.shouldCacheWalkedPaths || lightspeed$index == null || !namespaces.getOrDefault(type, Set.of()).contains(namespace) || FusionPackCompat.hasOverrides(this)) return;
        // The filter accepts every entry; the original walk is cancelled only when the index
        // reports that it handled the listing.
        if (lightspeed$index.listResources(type, namespace, path, output, (location, entry) -> true)) ci.cancel();
    }

    @Override
    public Boolean lightspeed$containsIndexed(String type, String namespace, String path) {
        String className = this.getClass().getName();
        // Matching the exact runtime class name means a subclass of either target gets null, the
        // same answer as a missing index.
        if (lightspeed$index == null || !(className.equals("net.fabricmc.fabric.impl.resource.loader.ModNioResourcePack") || className.equals("net.fabricmc.fabric.impl.resource.pack.ModNioPackResources"))) return null;
        return lightspeed$index.contains(type, namespace, path);
    }
}
