/*
 * Targets the item renderer of a mod's alfsteel pylon and applies only when that class exists.
 * Both handlers pass the renderer returned by the dispatcher's renderer lookup through
 * LazyBlockEntityRenderer.unwrap before the item renderer uses it. One handler matches the call by
 * its mapped name and the other by its SRG name. They share a group with min 1 and max 1, so
 * exactly one of them must apply. require = 0 keeps the handler that does not match from failing
 * on its own.
 */
package com.nordetix.lightspeed.mixin.compat;

import com.nordetix.lightspeed.client.renderer.LazyBlockEntityRenderer;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;

@Pseudo
@Mixin(
        targets = "mythicbotany.pylon.RenderAlfsteelPylon$ItemRenderer",
        remap = false
)
public abstract class MythicBotanyPylonItemRendererMixin {
    /**
     * allow = 1 limits this handler to a single matching call inside the target method.
     */
    @ModifyExpressionValue(
            method = {"renderByItem", "m_108829_"},
            remap = false,
            allow = 1,
            require = 0,
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/blockentity/BlockEntityRenderDispatcher;getRenderer(Lnet/minecraft/world/level/block/entity/BlockEntity;)Lnet/minecraft/client/renderer/blockentity/BlockEntityRenderer;"
            )
    )
    @Group(name = "lightspeed$pylonRenderer", min = 1, max = 1)
    private BlockEntityRenderer<?> lightspeed$unwrapNamedPylonRenderer(BlockEntityRenderer<?> renderer) {
        return LazyBlockEntityRenderer.unwrap(renderer);
    }

    /**
     * Used where the target method calls the lookup under its SRG name instead of getRenderer.
     */
    @ModifyExpressionValue(
            method = {"renderByItem", "m_108829_"},
            remap = false,
            allow = 1,
            require = 0,
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/blockentity/BlockEntityRenderDispatcher;m_112265_(Lnet/minecraft/world/level/block/entity/BlockEntity;)Lnet/minecraft/client/renderer/blockentity/BlockEntityRenderer;"
            )
    )
    @Group(name = "lightspeed$pylonRenderer", min = 1, max = 1)
    private BlockEntityRenderer<?> lightspeed$unwrapSrgPylonRenderer(BlockEntityRenderer<?> renderer) {
        return LazyBlockEntityRenderer.unwrap(renderer);
    }
}
