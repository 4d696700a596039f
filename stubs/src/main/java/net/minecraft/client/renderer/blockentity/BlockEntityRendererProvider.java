// Stand-in for the host (Minecraft), not its code: builds the renderer of one block entity type.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    /** What renderers are built with. */
    class Context {
        public Context(BlockEntityRenderDispatcher blockEntityRenderDispatcher) {
        }
    }
}
