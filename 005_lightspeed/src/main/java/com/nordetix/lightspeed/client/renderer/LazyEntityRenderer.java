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

/**
 * Extends EntityRenderer rather than wrapping it, so the base fields exist from construction.
 * Shadow values are copied over from the real renderer once it is built.
 */
public final class LazyEntityRenderer<T extends Entity> extends EntityRenderer<T> {
    private final EntityRendererProvider<T> provider;
    private final EntityRendererProvider.Context context;
    private final String rendererId;
    private final RendererLoadingContext.Snapshot modelContext;
    private volatile EntityRenderer<T> delegate;

    public LazyEntityRenderer(
            EntityRendererProvider.Context context, EntityRendererProvider<T> provider, String rendererId) {
        // Builds the base state from the same context the provider will receive later.
        super(context);
        this.context = context;
        this.provider = provider;
        this.rendererId = rendererId;
        this.modelContext = RendererLoadingContext.capture();
    }

    @Override
    public boolean m_5523_(T entity, Frustum frustum, double x, double y, double z) {
        return delegate().m_5523_(entity, frustum, x, y, z);
    }

    @Override
    public Vec3 m_7860_(T entity, float partialTick) {
        return delegate().m_7860_(entity, partialTick);
    }

    @Override
    public void m_7392_(
            T entity,
            float entityYaw,
            float partialTick,
            PoseStack pose,
            MultiBufferSource buffers,
            int packedLight) {
        delegate().m_7392_(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        return delegate().m_5478_(entity);
    }

    @Override
    public Font m_114481_() {
        return delegate().m_114481_();
    }

    @Override
    protected int m_114508_(T entity, BlockPos position) {
        // These light methods are protected on the delegate, so they are reached through the
        // accessor interface rather than called directly.
        return ((EntityRendererAccessor) delegate()).lightspeed$getSkyLightLevel(entity, position);
    }

    @Override
    protected int m_6086_(T entity, BlockPos position) {
        return ((EntityRendererAccessor) delegate()).lightspeed$getBlockLightLevel(entity, position);
    }

    public EntityRenderer<T> resolveDelegate() {
        return delegate();
    }

    /**
     * Loops because a delegate may itself be lazy. Unwrapping forces creation of every layer.
     */
    public static EntityRenderer<?> unwrap(EntityRenderer<?> renderer) {
        EntityRenderer<?> current = renderer;
        while (current instanceof LazyEntityRenderer<?> lazy) {
            current = lazy.resolveDelegate();
        }
        return current;
    }

    /**
     * Created at most once under the lock. On failure the field stays null and the next call
     * retries.
     */
    @SuppressWarnings("unchecked")
    private EntityRenderer<T> delegate() {
        EntityRenderer<T> current = this.delegate;
        if (current != null) {
            return current;
        }
        synchronized (this) {
            current = this.delegate;
            if (current == null) {
                try {
                    current = RendererLoadingContext.create(modelContext, () -> this.provider.m_174009_(this.context));
                } catch (RuntimeException exception) {
                    throw new IllegalStateException("Failed to initialize entity renderer " + this.rendererId, exception);
                }
                EntityRendererAccessor access = (EntityRendererAccessor) current;
                // Shadow radius and strength live in fields on this instance, not behind
                // overridable methods, so they are copied here. Until the first delegate() call
                // they keep the base values. They are written before the volatile publish below,
                // so a thread that sees the delegate also sees them.
                this.f_114477_ = access.lightspeed$shadowRadius();
                this.f_114478_ = access.lightspeed$shadowStrength();
                this.delegate = current;
            }
            return current;
        }
    }
}
