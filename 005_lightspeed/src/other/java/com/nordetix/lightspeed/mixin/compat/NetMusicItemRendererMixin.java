/*
 * Runs at the start of renderByItem in two item renderer classes, and applies only to those that
 * exist. It turns the stack's item into a block entity type through two built-in registry calls.
 * It then fetches that type's renderer from the dispatcher's renderer map and passes it to
 * LazyBlockEntityRenderer.unwrap, ignoring the result.
 */
package com.nordetix.lightspeed.mixin.compat;

import com.nordetix.lightspeed.client.renderer.LazyBlockEntityRenderer;
import com.nordetix.lightspeed.mixin.renderer.BlockEntityRenderDispatcherAccessor;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
        targets = {
                "com.github.tartaricacid.netmusic.client.renderer.MusicPlayerItemRenderer",
                "com.github.tartaricacid.netmusic.client.renderer.BigMegaphoneItemRenderer"
        },
        remap = false
)
public abstract class NetMusicItemRendererMixin {
    @Inject(method = {"renderByItem", "m_108829_"}, at = @At("HEAD"))
    private void lightspeed$initializeModelDependency(
            ItemStack stack,
            ItemDisplayContext displayContext,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int light,
            int overlay,
            CallbackInfo ci
    ) {
        // The accessor interface is what exposes the dispatcher's renderer map.
        BlockEntityRenderDispatcherAccessor dispatcher = (BlockEntityRenderDispatcherAccessor)
                Minecraft.m_91087_().m_167982_();
        BlockEntityType<?> type = BuiltInRegistries.f_257049_.m_7745_(
                BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_())
        );
        // Only unwrap's side effect is wanted, and it happens before the item renderer draws
        // anything.
        LazyBlockEntityRenderer.unwrap(dispatcher.lightspeed$getRenderers().get(type));
    }
}
