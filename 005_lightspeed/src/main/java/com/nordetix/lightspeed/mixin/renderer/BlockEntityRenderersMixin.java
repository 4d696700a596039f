package com.nordetix.lightspeed.mixin.renderer;

import com.nordetix.lightspeed.client.renderer.CapturingMapBuilder;
import com.nordetix.lightspeed.client.renderer.DeferredRendererMap;
import com.google.common.collect.ImmutableMap;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.class_2591;
import net.minecraft.class_5614;
import net.minecraft.class_5616;
import net.minecraft.class_827;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Optimizes the creation of Block Entity Renderers by deferring it.
 */
@Mixin(value = class_5616.class, priority = 900)
public abstract class BlockEntityRenderersMixin {
    @WrapOperation(
            method = "createEntityRenderers",
            at = @At(value = "INVOKE", target = "Lcom/google/common/collect/ImmutableMap;builder()Lcom/google/common/collect/ImmutableMap$Builder;")
    )
    private static ImmutableMap.Builder<class_2591<?>, class_827<?>> lightspeed$captureBuilder(
            Operation<ImmutableMap.Builder<class_2591<?>, class_827<?>>> original) {
        return new CapturingMapBuilder<>();
    }

    @WrapOperation(
            method = "createEntityRenderers",
            at = @At(value = "INVOKE", target = "Ljava/util/Map;forEach(Ljava/util/function/BiConsumer;)V")
    )
    private static void lightspeed$deferBlockEntityRenderers(
            Map<class_2591<?>, class_5614<?>> providers,
            BiConsumer<class_2591<?>, class_5614<?>> renderer,
            Operation<Void> original,
            @Local ImmutableMap.Builder<class_2591<?>, class_827<?>> builder) {
        // When tryDefer declines, the original forEach runs and the renderers are created eagerly
        // into the builder.
        if (!DeferredRendererMap.tryDefer(providers, renderer, builder)) {
            original.call(providers, renderer);
        }
    }

    /**
     * Runs on every return of the method. It replaces the result only when the builder holds
     * deferred entries.
     */
    @Inject(
            method = "createEntityRenderers",
            at = @At("RETURN"),
            cancellable = true
    )
    private static void lightspeed$returnDeferredMap(
            class_5614.class_5615 context,
            CallbackInfoReturnable<Map<class_2591<?>, class_827<?>>> cir,
            @Local ImmutableMap.Builder<class_2591<?>, class_827<?>> builder) {
        // A null result keeps the map the method built itself.
        Map<class_2591<?>, class_827<?>> deferred = DeferredRendererMap.resolveDeferred(builder);
        if (deferred != null) cir.setReturnValue(deferred);
    }
}
