/*
 * Defers building a block-entity renderer until first use: the constructor stores the provider and
 * context and captures a RendererLoadingContext snapshot, and every BlockEntityRenderer call goes
 * through delegate(), which creates the real renderer inside that snapshot via
 * RendererLoadingContext.create. Creation uses double-checked locking on a volatile field, so
 * concurrent first calls build a single delegate. If the provider throws a RuntimeException, it
 * surfaces as an IllegalStateException naming rendererId, the field stays null, and the next call
 * tries again.
 */
package com.nordetix.lightspeed.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class LazyBlockEntityRenderer<T extends BlockEntity> implements BlockEntityRenderer<T> {
    private final BlockEntityRendererProvider<T> provider;
    private final BlockEntityRendererProvider.Context context;
    private final String rendererId;
    /**
     * Captured at construction, so the delegate is later built with the loading context that was
     * current when the wrapper was made, not when it is first rendered.
     */
    private final RendererLoadingContext.Snapshot modelContext;
    /**
     * Volatile so the unlocked read in delegate() sees a fully built renderer once another thread
     * publishes it.
     */
    private volatile BlockEntityRenderer<T> delegate;

    public LazyBlockEntityRenderer(
            BlockEntityRendererProvider.Context context,
            BlockEntityRendererProvider<T> provider,
            String rendererId) {
        this.context = context;
        this.provider = provider;
        this.rendererId = rendererId;
        this.modelContext = RendererLoadingContext.capture();
    }

    @Override
    public void render(
            T blockEntity,
            float partialTick,
            PoseStack pose,
            MultiBufferSource buffers,
            int packedLight,
            int packedOverlay) {
        // The first call on any of these methods can trigger renderer creation and its exception.
        delegate()
                .render(blockEntity, partialTick, pose, buffers, packedLight, packedOverlay);
    }

    @Override
    public boolean shouldRenderOffScreen(T blockEntity) {
        return delegate().shouldRenderOffScreen(blockEntity);
    }

    @Override
    public int getViewDistance() {
        return delegate().getViewDistance();
    }

    @Override
    public boolean shouldRender(T blockEntity, Vec3 cameraPosition) {
        return delegate().shouldRender(blockEntity, cameraPosition);
    }

    /**
     * Loops because a delegate can itself be a lazy wrapper; each step forces that layer's
     * renderer to be created.
     */
    public static BlockEntityRenderer<?> unwrap(BlockEntityRenderer<?> renderer) {
        BlockEntityRenderer<?> current = renderer;
        while (current instanceof LazyBlockEntityRenderer<?> lazy) {
            current = lazy.delegate();
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    private BlockEntityRenderer<T> delegate() {
        // Fast path: the field is read once into a local so the null check and the return use the
        // same value.
        BlockEntityRenderer<T> current = this.delegate;
        if (current != null) {
            return current;
        }
        synchronized (this) {
            // Re-read under the lock, because another thread may have finished creation while this
            // one waited.
            current = this.delegate;
            if (current == null) {
                try {
                    current = RendererLoadingContext.create(modelContext, () -> this.provider.create(this.context));
                } catch (RuntimeException exception) {
                    throw new IllegalStateException(
                            "Failed to initialize block-entity renderer " + this.rendererId,
                            exception);
                }
                // Assigned only after creation succeeds, so a failed attempt leaves null and is
                // retried.
                this.delegate = current;
            }
            return current;
        }
    }
}
