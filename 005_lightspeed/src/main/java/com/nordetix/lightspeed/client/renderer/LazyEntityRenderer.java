/*
 * Defers building an entity renderer until first use, using the same scheme as the block-entity
 * wrapper: a RendererLoadingContext snapshot taken at construction, creation inside it on first
 * delegate() call, double-checked locking on a volatile field, and failures rethrown as
 * IllegalStateException with rendererId. Unlike that wrapper, it extends EntityRenderer, so it
 * also carries inherited state. On creation it copies the delegate's shadow radius and strength
 * into its own inherited fields. It reaches the delegate's protected light-level methods through
 * the EntityRendererAccessor cast. resolveDelegate exposes creation to callers such as unwrap.
 */
package com.nordetix.lightspeed.client.renderer;

import com.nordetix.lightspeed.mixin.client.EntityRendererAccessor;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class LazyEntityRenderer<T extends Entity> extends EntityRenderer<T> {
    private final EntityRendererProvider<T> provider;
    private final EntityRendererProvider.Context context;
    private final String rendererId;
    private final RendererLoadingContext.Snapshot modelContext;
    private volatile EntityRenderer<T> delegate;

    public LazyEntityRenderer(
            EntityRendererProvider.Context context, EntityRendererProvider<T> provider, String rendererId) {
        // The superclass constructor sets the inherited fields, including the shadow values, from
        // the context; those values stay in effect until the first delegate() call replaces them.
        super(context);
        this.context = context;
        this.provider = provider;
        this.rendererId = rendererId;
        this.modelContext = RendererLoadingContext.capture();
    }

    @Override
    public boolean shouldRender(T entity, Frustum frustum, double x, double y, double z) {
        return delegate().shouldRender(entity, frustum, x, y, z);
    }

    @Override
    public Vec3 getRenderOffset(T entity, float partialTick) {
        return delegate().getRenderOffset(entity, partialTick);
    }

    @Override
    public void render(
            T entity,
            float entityYaw,
            float partialTick,
            PoseStack pose,
            MultiBufferSource buffers,
            int packedLight) {
        delegate().render(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return delegate().getTextureLocation(entity);
    }

    @Override
    public Font getFont() {
        return delegate().getFont();
    }

    @Override
    protected int getSkyLightLevel(T entity, BlockPos position) {
        // Protected methods of another instance are reached through EntityRendererAccessor; the
        // cast only works if the delegate's class implements that interface.
        return ((EntityRendererAccessor) delegate()).lightspeed$getSkyLightLevel(entity, position);
    }

    @Override
    protected int getBlockLightLevel(T entity, BlockPos position) {
        return ((EntityRendererAccessor) delegate()).lightspeed$getBlockLightLevel(entity, position);
    }

    /**
     * Public entry point that forces creation and can throw the same IllegalStateException.
     */
    public EntityRenderer<T> resolveDelegate() {
        return delegate();
    }

    public static EntityRenderer<?> unwrap(EntityRenderer<?> renderer) {
        EntityRenderer<?> current = renderer;
        // Unwraps nested lazy wrappers layer by layer, creating each delegate along the way.
        while (current instanceof LazyEntityRenderer<?> lazy) {
            current = lazy.resolveDelegate();
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    private EntityRenderer<T> delegate() {
        // Single volatile read; the returned local is the value that was checked.
        EntityRenderer<T> current = this.delegate;
        if (current != null) {
            return current;
        }
        synchronized (this) {
            // Re-checked under the lock so only one thread runs the provider.
            current = this.delegate;
            if (current == null) {
                try {
                    current = RendererLoadingContext.create(modelContext, () -> this.provider.create(this.context));
                } catch (RuntimeException exception) {
                    throw new IllegalStateException("Failed to initialize entity renderer " + this.rendererId, exception);
                }
                EntityRendererAccessor access = (EntityRendererAccessor) current;
                // The shadow fields are written before the volatile store below, so a thread that
                // sees a non-null delegate also sees these copied values.
                this.shadowRadius = access.lightspeed$shadowRadius();
                this.shadowStrength = access.lightspeed$shadowStrength();
                // Published last, and only after a successful create and copy; on failure the
                // field stays null and the next call retries.
                this.delegate = current;
            }
            return current;
        }
    }
}
