/*
 * Cancels PalettedPermutations.createPaletteMapping at its head and returns the operator that
 * PaletteMappingSupport builds from the same source and target color arrays.
 */
package com.nordetix.lightspeed.mixin.client;

import com.nordetix.lightspeed.client.texture.PaletteMappingSupport;

import java.util.function.IntUnaryOperator;

import net.minecraft.client.renderer.texture.atlas.sources.PalettedPermutations;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PalettedPermutations.class)
public abstract class PalettedPermutationsFastMixin {
    /**
     * The class's own logger is handed to PaletteMappingSupport so its messages appear under this
     * class.
     */
    @Shadow @Final static Logger LOGGER;

    /** Build the palette mapping through PaletteMappingSupport instead of Vanilla. */
    @Inject(method = "createPaletteMapping", at = @At("HEAD"), cancellable = true)
    private static void lightspeed$createFastPaletteMapping(int[] source, int[] target, CallbackInfoReturnable<IntUnaryOperator> cir) {
        cir.setReturnValue(PaletteMappingSupport.createPaletteMapping(source, target, LOGGER));
    }
}
