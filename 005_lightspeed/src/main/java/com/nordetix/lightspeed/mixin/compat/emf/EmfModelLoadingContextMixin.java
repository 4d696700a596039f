/*
 * Attaches to EMFManager when that class is present and exposes its current model name and block
 * entity type fields as a RendererLoadingContext.Source. Each instance registers itself once its
 * constructor returns. Capture copies both fields into a Snapshot, and restore writes a Snapshot's
 * values back, so callers can carry the loading context elsewhere and put it back later.
 */
package com.nordetix.lightspeed.mixin.compat.emf;

import com.nordetix.lightspeed.client.renderer.RendererLoadingContext;

import net.minecraft.world.level.block.entity.BlockEntityType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "traben.entity_model_features.EMFManager", remap = false)
public abstract class EmfModelLoadingContextMixin implements RendererLoadingContext.Source {

    /**
     * In this form the model name is a plain String field shared by all threads.
     */
    @Shadow public String currentSpecifiedModelLoading;
    @Shadow public BlockEntityType<?> currentBlockEntityTypeLoading;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void lightspeed$registerModelContext(final CallbackInfo ci) {
        // Injected at RETURN so that registration happens only after the constructor body has run.
        RendererLoadingContext.setSource(this);
    }

    @Override
    public RendererLoadingContext.Snapshot lightspeed$captureModelContext() {
        return new RendererLoadingContext.Snapshot(currentSpecifiedModelLoading, currentBlockEntityTypeLoading);
    }

    @Override
    public void lightspeed$restoreModelContext(final RendererLoadingContext.Snapshot context) {
        currentSpecifiedModelLoading = context.modelName();
        currentBlockEntityTypeLoading = context.blockEntityType();
    }
}
