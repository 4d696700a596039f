/*
 * Short-circuits FileToIdConverter's two listing methods when the resource manager itself
 * implements ResourceListingCache. The query passed to the cache is this converter's prefix and
 * extension.
 */
package com.nordetix.lightspeed.mixin.resources;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.cache.resource.ResourceListingCache;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.resources.FileToIdConverter;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FileToIdConverter.class)
public abstract class FileToIdConverterMixin {
    @Shadow @Final private String prefix;
    @Shadow @Final private String extension;

    @Inject(
            method = "listMatchingResources",
            at = @At("HEAD"),
            cancellable = true
    )
    private void lightspeed$reuseReloadListing(ResourceManager resourceManager, CallbackInfoReturnable<Map<ResourceLocation, Resource>> cir) {
        // The cache is used only if GlobalCache is enabled and the manager implements
        // ResourceListingCache. In every other case the vanilla listing runs unchanged. When it
        // applies, the cache's map is returned as is and the original method body never executes.
        if (GlobalCache.isEnabled && resourceManager instanceof ResourceListingCache cache) cir.setReturnValue(cache.lightspeed$listMatchingResources(this.prefix, this.extension));
    }

    @Inject(
            method = "listMatchingResourceStacks",
            at = @At("HEAD"),
            cancellable = true
    )
    private void lightspeed$reuseReloadStackListing(ResourceManager resourceManager, CallbackInfoReturnable<Map<ResourceLocation, List<Resource>>> cir) {
        // The same rule applies to the stacked form, whose map gives each ResourceLocation a list
        // of Resources rather than a single one.
        if (GlobalCache.isEnabled && resourceManager instanceof ResourceListingCache cache) cir.setReturnValue(cache.lightspeed$listMatchingResourceStacks(this.prefix, this.extension));
    }
}
