/*
 * Before the static renderModels method of another mod's skull block entity renderer runs, this
 * reads the renderer for the block entity type registered as spectrum:skull from the dispatcher's
 * renderer map. That lookup lets a DeferredRendererMap resolve the renderer first. It does nothing
 * when the map is another type or the type is not registered.
 */
package com.nordetix.lightspeed.mixin.compat.spectrum;

import com.nordetix.lightspeed.client.renderer.DeferredRendererMap;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "de.dafuqs.spectrum.blocks.mob_head.client.SpectrumSkullBlockEntityRenderer", remap = false)
public abstract class SpectrumSkullRendererMixin {
    @Unique
    private static final ResourceLocation lightspeed$SKULL_RENDERER = ResourceLocation.fromNamespaceAndPath("spectrum", "skull");

    /**
     * The handler is static to match the static renderModels, and it declares only the
     * CallbackInfo, so none of the target's arguments are read.
     */
    @Inject(
            method = "renderModels",
            at = @At("HEAD"),
            require = 1
    )
    private static void lightspeed$prepareSkullModels(CallbackInfo ci) {
        Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = Minecraft.getInstance().getBlockEntityRenderDispatcher().renderers;
        if (!(renderers instanceof DeferredRendererMap)) {
            return;
        }

        BlockEntityType<?> skull = BuiltInRegistries.BLOCK_ENTITY_TYPE.get(lightspeed$SKULL_RENDERER);
        if (skull != null) {
            // The returned renderer is dropped; only the lookup's effect on the deferred map is
            // wanted.
            renderers.get(skull);
        }
    }
}
