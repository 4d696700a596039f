/*
 * Before each renderByItem call in two item renderer classes from another mod, this looks up the
 * block entity type registered under the same id as the item being rendered. It then reads that
 * type from the block entity render dispatcher's renderer map, so a DeferredRendererMap has the
 * renderer ready before the item renderer needs it. When the dispatcher holds any other map type,
 * the hook does nothing.
 */
package com.nordetix.lightspeed.mixin.compat.netmusic;

import com.nordetix.lightspeed.client.renderer.DeferredRendererMap;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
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
@Mixin(targets = {
        "com.github.tartaricacid.netmusic.client.renderer.MusicPlayerItemRenderer",
        "com.github.tartaricacid.netmusic.client.renderer.BigMegaphoneItemRenderer"
}, remap = false)
public abstract class NetMusicItemRendererMixin {
    // require = 1 makes Mixin fail loudly if renderByItem cannot be found in a target that is
    // present.
    @Inject(
            method = "renderByItem",
            at = @At("HEAD"),
            require = 1
    )
    private void lightspeed$resolveBlockEntityRenderer(
            ItemStack stack,
            ItemDisplayContext displayContext,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int light,
            int overlay,
            CallbackInfo info
    ) {
        Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = Minecraft.getInstance().getBlockEntityRenderDispatcher().renderers;
        // Other map types need no priming, so the hook returns before touching the registries.
        if (!(renderers instanceof DeferredRendererMap)) {
            return;
        }

        // Looking up the block entity type named like the item resolves its deferred renderer
        // through Map#get(Object) before the item renderer runs.
        BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.get(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        // Items with no block entity type under their id give null and are skipped; the value
        // returned by get is discarded because only the lookup matters.
        if (type != null) {
            renderers.get(type);
        }
    }
}
