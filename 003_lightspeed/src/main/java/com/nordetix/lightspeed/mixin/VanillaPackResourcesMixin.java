/*
 * Caches hasResource answers for the built-in pack, keeping client-resource results apart from
 * those of every other pack type. The instance registers with CacheControl on construction so that
 * clearCaches can empty both maps. When CacheControl.enabled is set, a HEAD injection returns a
 * stored answer and cancels the call. On a miss the original method runs, and a RETURN injection
 * records its result.
 */
package com.nordetix.lightspeed.mixin;

import com.nordetix.lightspeed.cache.CacheControl;
import com.nordetix.lightspeed.interfaces.CacheClearable;
import com.google.common.collect.Maps;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.VanillaPackResources;
import net.minecraft.server.packs.metadata.pack.PackMetadataSection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VanillaPackResources.class)
public abstract class VanillaPackResourcesMixin implements CacheClearable {

    /**
     * Keyed by ResourceLocation.toString, for example "minecraft:textures/block/stone.png".
     */
    private final Map<String, Boolean> clientExistence = Maps.newConcurrentMap();

    /**
     * Holds answers for every pack type other than CLIENT_RESOURCES.
     */
    private final Map<String, Boolean> sharedExistence = Maps.newConcurrentMap();

    @Inject(at = @At("RETURN"), method = "<init>")
    public void onVanillaInit(PackMetadataSection metadataSection, String[] namespaces, CallbackInfo ci) {
        CacheControl.register(this);
    }

    @Inject(
            at = @At(value = "HEAD"),
            method = "hasResource",
            cancellable = true
    )
    public void onHasResource(PackType type, ResourceLocation location, CallbackInfoReturnable<Boolean> callbackInfoReturnable) {

        if (!CacheControl.enabled) {
            return;
        }

        // Both true and false are cached answers. Only null means the original lookup must run.
        Boolean cached = getExistence(type, location.toString());
        if (cached != null) {
            callbackInfoReturnable.setReturnValue(cached);
        }
    }

    @Inject(
            at = @At(value = "RETURN"),
            method = "hasResource"
    )
    public void afterHasResource(PackType type, ResourceLocation location, CallbackInfoReturnable<Boolean> callbackInfoReturnable) {
        if (!CacheControl.enabled) {
            return;
        }

        putExistence(type, location.toString(), callbackInfoReturnable.getReturnValue());
    }

    public Boolean getExistence(PackType type, String path) {
        // Every type other than CLIENT_RESOURCES shares one map, so those types see each other's
        // cached answers for the same location.
        if (type == PackType.CLIENT_RESOURCES) {
            return clientExistence.get(path);
        } else {
            return sharedExistence.get(path);
        }
    }

    public void putExistence(PackType type, String path, boolean exists) {
        if (type == PackType.CLIENT_RESOURCES) {
            clientExistence.put(path, exists);
        } else {
            sharedExistence.put(path, exists);
        }
    }

    @Override
    public void clearCaches() {
        clientExistence.clear();
        sharedExistence.clear();
    }
}
