/*
 * Plays the same Source role for EMFManager as the plain-field mixin, but for a form where the
 * current model name is held in a ThreadLocal. Capture and restore therefore read and write only
 * the calling thread's name, while the block entity type stays one field shared by all threads.
 */
package com.nordetix.lightspeed.mixin.compat.emf;

import com.nordetix.lightspeed.client.renderer.RendererLoadingContext;

import net.minecraft.world.level.block.entity.BlockEntityType;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "traben.entity_model_features.EMFManager", remap = false)
public abstract class EmfThreadLocalModelLoadingContextMixin implements RendererLoadingContext.Source {

    /**
     * Final because only the ThreadLocal's per-thread contents change, never the ThreadLocal
     * itself.
     */
    @Shadow @Final public ThreadLocal<String> currentSpecifiedModelLoading;
    @Shadow public BlockEntityType<?> currentBlockEntityTypeLoading;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void lightspeed$registerModelContext(final CallbackInfo ci) {
        RendererLoadingContext.setSource(this);
    }

    @Override
    public RendererLoadingContext.Snapshot lightspeed$captureModelContext() {
        // get() returns the calling thread's value, so a snapshot taken on one thread and restored
        // on another moves the name across threads.
        return new RendererLoadingContext.Snapshot(currentSpecifiedModelLoading.get(), currentBlockEntityTypeLoading);
    }

    @Override
    public void lightspeed$restoreModelContext(final RendererLoadingContext.Snapshot context) {
        // Sets the name only for the calling thread; other threads keep their own values, but the
        // block entity type on the next line changes for everyone.
        currentSpecifiedModelLoading.set(context.modelName());
        currentBlockEntityTypeLoading = context.blockEntityType();
    }
}
