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
import net.minecraft.class_3262;
import net.minecraft.class_3264;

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
 * Fabric's built-in mod resource packs. The pack class exists under two names, so the mixin targets
 * both via {@code @Pseudo}; only one is present at runtime.
 */
@Pseudo
@Mixin(targets = {
        "net.fabricmc.fabric.impl.resource.loader.ModNioResourcePack",
        "net.fabricmc.fabric.impl.resource.pack.ModNioPackResources"
}, remap = false)
public abstract class FabricModPackMixin implements IndexedPackResources {
    @Shadow @Final private List<Path> basePaths;
    @Shadow @Final private Map<class_3264, Set<String>> namespaces;
    @Shadow(remap = false) public abstract ModMetadata getFabricModMetadata();
    // Used so that cached getPath answers still apply Fabric's absent-namespace check.
    @Invoker(value = "hasAbsentNs", remap = false)
    public abstract boolean lightspeed$hasAbsentNamespace(String file);

    // Stays null when caching was off at construction. Every handler checks for null and leaves
    // such a pack to Fabric's own code.
    @Unique private PackPathIndex lightspeed$index;

    /**
     * Creates the path index for this pack and seeds it from Fabric's namespace map.
     */
    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    private void lightspeed$bindPack(CallbackInfo ci) {
        // The config is loaded before isEnabled is read.
        FabricLightspeedConfig.load();
        if (!GlobalCache.isEnabled) return;
        ModMetadata metadata = getFabricModMetadata();
        lightspeed$index = new PackPathIndex(metadata.getId() + "@" + metadata.getVersion().getFriendlyString(), basePaths);
        // Seeds the index with the namespaces Fabric has already read for this pack.
        lightspeed$index.recordNamespaces(namespaces);
    }

    /**
     * Reuses cached namespace discovery for the mod, keyed by mod id and version.
     */
    @Inject(method = "readNamespaces", at = @At("HEAD"), cancellable = true, remap = false)
    private static void lightspeed$cachedNamespaces(List<Path> basePaths, String id, CallbackInfoReturnable<Map<class_3264, Set<String>>> cir) {
        FabricLightspeedConfig.load();
        if (!GlobalCache.isEnabled) return;
        Optional<ModContainer> mod = FabricLoader.getInstance().getModContainer(id);
        // An id with no mod container falls through to Fabric's own namespace scan.
        if (mod.isEmpty()) return;
        ModMetadata metadata = mod.get().getMetadata();
        var namespaces = PackPathIndex.cachedNamespaces(metadata.getId() + "@" + metadata.getVersion().getFriendlyString(), basePaths);
        // A null result means nothing is cached, so Fabric's scan runs.
        if (namespaces != null) cir.setReturnValue(namespaces);
    }

    /**
     * Answers {@code getPath} from the {@link PackPathIndex} when the path is already cached, skipping
     * the walk over every base path. Packs with overrides are never served from the cache.
     *
     * <p>{@link #lightspeed$recordPath} populates the cache after the original method resolves a path.
     */
    @Inject(method = "getPath", at = @At("HEAD"), cancellable = true, remap = false)
    private void lightspeed$cachedPath(String file, CallbackInfoReturnable<Path> cir) {
        // The index has three answers. null means unknown and falls through to the original. An
        // empty Optional means known absent. A present Optional means known path.
        if (!GlobalCache.isEnabled || !GlobalCache.shouldCacheResourceExistence || lightspeed$index == null || FusionPackCompat.hasOverrides(this)) return;
        Optional<Path> hit = lightspeed$index.cachedPath(file);
        if (hit != null) {
            // A cached answer still honours Fabric's absent-namespace check.
            cir.setReturnValue(lightspeed$hasAbsentNamespace(file) ? null : hit.orElse(null));
        }
    }

    @Inject(method = "getPath", at = @At("RETURN"), remap = false)
    private void lightspeed$recordPath(String file, CallbackInfoReturnable<Path> cir) {
        // Only reached when the original body ran, since a cache hit returns at HEAD. A null
        // return value is recorded too, as a known absence.
        if (!GlobalCache.isEnabled || !GlobalCache.shouldCacheResourceExistence || lightspeed$index == null || FusionPackCompat.hasOverrides(this)) return;
        lightspeed$index.recordPath(file, cir.getReturnValue());
    }

    /**
     * Lists resources from the index instead of walking {@code basePaths}, for namespaces this pack
     * provides. Falls back to Fabric's own listing when the index can't answer.
     */
    @Inject(method = {"listResources", "method_14408"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void lightspeed$listIndexed(class_3264 type, String namespace, String prefix, class_3262.class_7664 visitor, CallbackInfo ci) {
        if (!GlobalCache.isEnabled || !GlobalCache.shouldCacheWalkedPaths || lightspeed$index == null) return;
        // Namespaces this pack does not provide are left to Fabric's listing.
        if (!namespaces.getOrDefault(type, Set.of()).contains(namespace) || FusionPackCompat.hasOverrides(this)) return;
        // The filter accepts every path. If the index cannot answer, Fabric walks basePaths as
        // usual.
        if (lightspeed$index.listResources(type, namespace, prefix, visitor, (p, a) -> true)) ci.cancel();
    }

    /**
     * Answers existence checks from the index. Returns {@code null} whenever it can't give an
     * authoritative answer.
     */
    @Override
    public Boolean lightspeed$containsIndexed(String packType, String namespace, String file) {
        // Only the exact Fabric classes are answered. Any other class name gets null, meaning
        // unknown.
        final String me = this.getClass().getName();
        if (lightspeed$index == null || (
                !me.equals("net.fabricmc.fabric.impl.resource.loader.ModNioResourcePack")
                        && !me.equals("net.fabricmc.fabric.impl.resource.pack.ModNioPackResources")
        )) return null;
        return lightspeed$index.contains(packType, namespace, file);
    }

    @Override
    public Boolean lightspeed$hasAnyUnder(class_3264 type, String namespace, String prefix) {
        // null means the caller must fall back to a real listing.
        if (!GlobalCache.isEnabled || !GlobalCache.shouldCacheWalkedPaths || FusionPackCompat.hasOverrides(this)) return null;
        final String me = this.getClass().getName();
        if (lightspeed$index == null || (
                !me.equals("net.fabricmc.fabric.impl.resource.loader.ModNioResourcePack")
                        && !me.equals("net.fabricmc.fabric.impl.resource.pack.ModNioPackResources")
        )) return null;

        // A namespace the pack lacks is a definite "nothing under this prefix".
        if (!namespaces.getOrDefault(type, Set.of()).contains(namespace)) return Boolean.FALSE;
        return lightspeed$index.hasAnyUnder(type, namespace, prefix);
    }
}
