// Stand-in for the host (Minecraft), not its code: holds the block entity renderers of the last reload.
// NeoForge's access transformer makes the renderers field public.
package net.minecraft.client.renderer.blockentity;

import java.util.Map;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderDispatcher implements ResourceManagerReloadListener {
    public Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = Map.of();

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getType());
    }

    @Override
    public void onResourceManagerReload(ResourceManager resourceManager) {
        this.renderers = BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context(this));
    }
}
