/*
 * Hooks three points of BlockEntityRenderers.createEntityRenderers so block entity renderers need
 * not all be built inside that call. The method's own builder is swapped for a
 * CapturingMapBuilder. That same builder object, read back through @Local, is handed to
 * DeferredRendererMap when the provider loop is reached and again when the method returns. The
 * loop hook and the return hook fall back to the vanilla behaviour whenever DeferredRendererMap
 * declines, by returning false or null.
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

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Optimizes the creation of Block Entity Renderers by deferring it.
 */
@Mixin(value = BlockEntityRenderers.class, priority = 900)
public abstract class BlockEntityRenderersMixin {
    /**
     * Replaces the ImmutableMap.builder() call without invoking original. The local builder that
     * the two later hooks receive is therefore always a CapturingMapBuilder, which lets
     * DeferredRendererMap recognise and resolve it.
     */
    @WrapOperation(
            method = "createEntityRenderers",
            at = @At(value = "INVOKE", target = "Lcom/google/common/collect/ImmutableMap;builder()Lcom/google/common/collect/ImmutableMap$Builder;")
    )
    private static ImmutableMap.Builder<BlockEntityType<?>, BlockEntityRenderer<?>> lightspeed$captureBuilder(
            Operation<ImmutableMap.Builder<BlockEntityType<?>, BlockEntityRenderer<?>>> original) {
        return new CapturingMapBuilder<>();
    }

    @WrapOperation(
            method = "createEntityRenderers",
            at = @At(value = "INVOKE", target = "Ljava/util/Map;forEach(Ljava/util/function/BiConsumer;)V")
    )
    private static void lightspeed$deferBlockEntityRenderers(
            Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> providers,
            BiConsumer<BlockEntityType<?>, BlockEntityRendererProvider<?>> registrationAction,
            Operation<Void> original,
            @Local ImmutableMap.Builder<BlockEntityType<?>, BlockEntityRenderer<?>> builder) {
        // Map.forEach calls registrationAction once per provider, which is where the renderers get
        // made. When tryDefer returns true, the loop is skipped entirely and no provider is run
        // here. When it returns false, every provider runs as in vanilla.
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
            BlockEntityRendererProvider.Context context,
            CallbackInfoReturnable<Map<BlockEntityType<?>, BlockEntityRenderer<?>>> cir,
            @Local ImmutableMap.Builder<BlockEntityType<?>, BlockEntityRenderer<?>> builder) {
        // Runs at the method's return. A null result keeps the map the method built itself. Any
        // other result replaces it, which is why this injection is cancellable.
        Map<BlockEntityType<?>, BlockEntityRenderer<?>> deferred = DeferredRendererMap.resolveDeferred(builder);
        if (deferred != null) cir.setReturnValue(deferred);
    }
}
