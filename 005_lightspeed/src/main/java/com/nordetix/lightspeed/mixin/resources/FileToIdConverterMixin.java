package com.nordetix.lightspeed.mixin.resources;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.cache.resource.ResourceListingCache;

import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_7654;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_7654.class)
public abstract class FileToIdConverterMixin {
    @Shadow @Final private String field_39966;
    @Shadow @Final private String field_39967;

    @Inject(
            method = "listMatchingResources",
            at = @At("HEAD"),
            cancellable = true
    )
    private void lightspeed$reuseReloadListing(class_3300 resourceManager, CallbackInfoReturnable<Map<class_2960, class_3298>> cir) {
        // Only managers implementing ResourceListingCache are served from the cache. The cached
        // listing replaces the scan entirely, and other managers run the original.
        if (GlobalCache.isEnabled && resourceManager instanceof ResourceListingCache cache) cir.setReturnValue(cache.lightspeed$listMatchingResources(this.field_39966, this.field_39967));
    }

    @Inject(
            method = "listMatchingResourceStacks",
            at = @At("HEAD"),
            cancellable = true
    )
    private void lightspeed$reuseReloadStackListing(class_3300 resourceManager, CallbackInfoReturnable<Map<class_2960, List<class_3298>>> cir) {
        // This applies the same rule as the single-resource listing, for resource stacks.
        if (GlobalCache.isEnabled && resourceManager instanceof ResourceListingCache cache) cir.setReturnValue(cache.lightspeed$listMatchingResourceStacks(this.field_39966, this.field_39967));
    }
}
