/*
 * Caches the set returned by getSupportedGlyphs on each UnihexProvider instance. The HEAD hook
 * returns the cached set when one exists and cancels the original body, and the RETURN hook stores
 * any non-null result.
 */
package com.nordetix.lightspeed.mixin.client;

import it.unimi.dsi.fastutil.ints.IntSet;

import net.minecraft.client.gui.font.providers.UnihexProvider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(UnihexProvider.class)
public abstract class UnihexProviderMixin {

    /**
     * Volatile so that a set stored by one thread is visible to others; concurrent first calls may
     * each compute and store a result.
     */
    @Unique
    private volatile IntSet lightspeed$supportedGlyphs;

    @Inject(method = "getSupportedGlyphs", at = @At("HEAD"), cancellable = true)
    private void lightspeed$returnCachedGlyphs(final CallbackInfoReturnable<IntSet> cir) {
        final IntSet cached = lightspeed$supportedGlyphs;
        if (cached != null) {
            cir.setReturnValue(cached);
        }
    }

    @Inject(method = "getSupportedGlyphs", at = @At("RETURN"), cancellable = true)
    private void lightspeed$cacheSupportedGlyphs(final CallbackInfoReturnable<IntSet> cir) {
        final IntSet returned = cir.getReturnValue();
        // Null results are not cached, so the next call runs the original body again.
        if (returned != null) {
            lightspeed$supportedGlyphs = returned;
        }
    }
}
