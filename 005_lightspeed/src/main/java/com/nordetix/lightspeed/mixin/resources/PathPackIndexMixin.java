/*
 * Gives a plain path pack a path index built at construction when caching is enabled, and
 * registers the pack with GlobalCache. Namespace sets are cached per pack type: a RETURN hook
 * records them and a HEAD hook serves them afterwards. Resource listings are served from the index
 * when it can answer, otherwise the original directory walk runs. Containment and emptiness
 * queries return null whenever the index may not be used. persistAndClearCache clears the
 * namespace and existence caches but keeps the index.
 */
package com.nordetix.lightspeed.mixin.resources;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.cache.resource.PackPathIndex;
import com.nordetix.lightspeed.cache.resource.ResourcePathRules;
import com.nordetix.lightspeed.cache.resource.ResourcePathValidationCache;
import com.nordetix.lightspeed.compat.FusionPackCompat;
import com.nordetix.lightspeed.interfaces.IPackResources;
import com.nordetix.lightspeed.interfaces.IndexedPackResources;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PathPackResources.class)
public abstract class PathPackIndexMixin implements IPackResources, IndexedPackResources {

    @Shadow
    @Final
    private Path root;

    /**
     * Stays null when caching was off at construction, which makes ownsPath false for the life of
     * the pack.
     */
    @Unique
    private PackPathIndex lightspeed$index;

    @Unique
    private final Map<PackType, Set<String>> lightspeed$namespaces =
            new ConcurrentHashMap<>();

    @Unique
    private final ResourcePathValidationCache lightspeed$validation =
            new ResourcePathValidationCache();

    /**
     * Not final, because the setter can swap in a map supplied from outside.
     */
    @Unique
    private Map<String, Boolean> lightspeed$existence = new ConcurrentHashMap<>();

    @Inject(method = "<init>", at = @At("RETURN"))
    private void lightspeed$bindPath(CallbackInfo ci) {
        if (GlobalCache.isEnabled) {
            // The index covers only this pack's root directory.
            this.lightspeed$index = new PackPathIndex("path", List.of(this.root));
            GlobalCache.add(this);
        }
    }

    @Inject(method = "getNamespaces(Lnet/minecraft/server/packs/PackType;)Ljava/util/Set;", at = @At("HEAD"), cancellable = true)
    private void lightspeed$cachedNamespaces(PackType packType, CallbackInfoReturnable<Set<String>> cir) {
        // Nothing is returned early until a set has been recorded for this pack type, so the first
        // call always runs the original method.
        if (this.lightspeed$ownsPath()) {
            Set<String> cached = this.lightspeed$namespaces.get(packType);
            if (cached != null) {
                cir.setReturnValue(cached);
            }
        }
    }

    @Inject(method = "getNamespaces(Lnet/minecraft/server/packs/PackType;)Ljava/util/Set;", at = @At("RETURN"))
    private void lightspeed$recordNamespaces(PackType packType, CallbackInfoReturnable<Set<String>> cir) {
        // Empty sets are stored only when shouldCacheEmptyNamespaces is on; otherwise an empty
        // result is recomputed on every call.
        if (this.lightspeed$ownsPath()
                && (GlobalCache.shouldCacheEmptyNamespaces || !cir.getReturnValue().isEmpty())) {
            this.lightspeed$namespaces.put(packType, cir.getReturnValue());
        }
    }

    @Inject(method = "listResources(Lnet/minecraft/server/packs/PackType;Ljava/lang/String;Ljava/lang/String;Lnet/minecraft/server/packs/PackResources$ResourceOutput;)V", at = @At("HEAD"), cancellable = true)
    private void lightspeed$listIndexed(PackType packType, String namespace, String path, PackResources.ResourceOutput output, CallbackInfo ci) {
        // Returning without cancelling leaves the original walk to produce the listing.
        if (!this.lightspeed$ownsPath() || !GlobalCache.shouldCacheWalkedPaths) {
            return;
        }
        // A path that fails validation is left to the original method so that it handles the path
        // itself.
        if (this.lightspeed$validation.error(path).isPresent()) {
            return;
        }
        // The original walk is cancelled only when the index reports that it served the listing;
        // ResourcePathRules.includeFile decides which files are emitted.
        if (this.lightspeed$index.listResources(packType, namespace, path, output, ResourcePathRules::includeFile)) {
            ci.cancel();
        }
    }

    // Only plain path packs without Fusion overrides are served from the index
    @Unique
    private boolean lightspeed$ownsPath() {
        // Checked on every call, so turning GlobalCache off stops index use without rebuilding
        // anything.
        return GlobalCache.isEnabled
                && this.lightspeed$index != null
                && ((Object) this).getClass() == PathPackResources.class
                && !FusionPackCompat.hasOverrides(this);
    }

    @Override
    public Boolean lightspeed$containsIndexed(String directory, String namespace, String identifierPath) {
        // Null tells callers that this pack cannot answer from its index.
        return this.lightspeed$ownsPath() ? this.lightspeed$index.contains(directory, namespace, identifierPath) : null;
    }

    @Override
    public Boolean lightspeed$hasAnyUnder(PackType packType, String namespace, String startingPath) {
        // Also returns null when walked-path caching is off or the starting path fails validation,
        // so callers fall back to real listing.
        return this.lightspeed$ownsPath() && GlobalCache.shouldCacheWalkedPaths
                && this.lightspeed$validation.error(startingPath).isEmpty()
                ? this.lightspeed$index.hasAnyUnder(packType, namespace, startingPath)
                : null;
    }

    @Override
    public Map<String, Boolean> lightspeed$getExistenceByResource() {
        return this.lightspeed$existence;
    }

    @Override
    public void lightspeed$setExistenceByResource(Map<String, Boolean> existenceByResource) {
        this.lightspeed$existence = existenceByResource;
    }

    @Override
    public void lightspeed$persistAndClearCache() {
        // The path index itself is not cleared here.
        this.lightspeed$namespaces.clear();
        this.lightspeed$getExistenceByResource().clear();
    }
}
