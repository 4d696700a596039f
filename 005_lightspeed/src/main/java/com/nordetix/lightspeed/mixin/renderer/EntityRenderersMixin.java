/*
 * Applies the same three-hook rewrite to EntityRenderers.createEntityRenderers for entity
 * renderers. The builder that createEntityRenderers starts with is replaced by a
 * CapturingMapBuilder. When the loop over providers is reached, that builder, the providers and
 * the registration action go to DeferredRendererMap.tryDefer, which decides whether the loop runs
 * at all. At return, DeferredRendererMap.resolveDeferred may substitute its own map. The hooks
 * depend on running in this order within one call, because the last two see the builder the first
 * one created.
 */
package com.nordetix.lightspeed.mixin.renderer;

import com.nordetix.lightspeed.client.renderer.CapturingMapBuilder;
import com.nordetix.lightspeed.client.renderer.DeferredRendererMap;
import com.google.common.collect.ImmutableMap;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.world.entity.EntityType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.EntityRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Optimizes the creation of Entity Renderers by deferring it.
 */
@Mixin(value = EntityRenderers.class, priority = 900)
public abstract class EntityRenderersMixin {
    @WrapOperation(
            method = "createEntityRenderers",
            at = @At(value = "INVOKE", target = "Lcom/google/common/collect/ImmutableMap;builder()Lcom/google/common/collect/ImmutableMap$Builder;")
    )
    private static ImmutableMap.Builder<EntityType<?>, EntityRenderer<?>> lightspeed$captureBuilder(
            Operation<ImmutableMap.Builder<EntityType<?>, EntityRenderer<?>>> original) {
        // original is deliberately not called, so there is never a second, vanilla builder in this
        // method for the @Local parameters below to pick up.
        return new CapturingMapBuilder<>();
    }

    @WrapOperation(
            method = "createEntityRenderers",
            at = @At(value = "INVOKE", target = "Ljava/util/Map;forEach(Ljava/util/function/BiConsumer;)V")
    )
    private static void lightspeed$deferEntityRenderers(
            Map<EntityType<?>, EntityRendererProvider<?>> providers,
            BiConsumer<EntityType<?>, EntityRendererProvider<?>> registrationAction,
            Operation<Void> original,
            @Local ImmutableMap.Builder<EntityType<?>, EntityRenderer<?>> builder) {
        // Skipping the call means registrationAction never runs for any provider during this
        // method. A false from tryDefer keeps the full vanilla loop over all providers.
        if (!DeferredRendererMap.tryDefer(providers, registrationAction, builder)) {
            original.call(providers, registrationAction);
        }
    }

    @Inject(
            method = "createEntityRenderers",
            at = @At("RETURN"),
            cancellable = true
    )
    private static void lightspeed$returnDeferredMap(
            EntityRendererProvider.Context context,
            CallbackInfoReturnable<Map<EntityType<?>, EntityRenderer<?>>> cir,
            @Local ImmutableMap.Builder<EntityType<?>, EntityRenderer<?>> builder) {
        Map<EntityType<?>, EntityRenderer<?>> deferred = DeferredRendererMap.resolveDeferred(builder);
        // setReturnValue overrides whatever map the method was about to return. When
        // resolveDeferred yields null, that original map stays untouched.
        if (deferred != null) cir.setReturnValue(deferred);
    }
}
