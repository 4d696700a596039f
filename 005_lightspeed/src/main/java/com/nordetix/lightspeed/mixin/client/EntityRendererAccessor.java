/*
 * Mixin interface applied to EntityRenderer that lets outside code call its protected light-level
 * methods and read its shadow fields; callers cast a renderer instance to this interface.
 */
package com.nordetix.lightspeed.mixin.client;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Reaches the protected light methods and the shadow fields of a built renderer, for
 * LazyEntityRenderer.
 */
@Mixin(EntityRenderer.class)
public interface EntityRendererAccessor {
    /**
     * The invoker and accessor names must match the target members exactly, and the lightspeed$
     * prefix keeps these methods from clashing with the renderer's own.
     */
    @Invoker("getSkyLightLevel")
    int lightspeed$getSkyLightLevel(Entity entity, BlockPos position);

    @Invoker("getBlockLightLevel")
    int lightspeed$getBlockLightLevel(Entity entity, BlockPos position);

    @Accessor("shadowRadius")
    float lightspeed$shadowRadius();

    @Accessor("shadowStrength")
    float lightspeed$shadowStrength();
}
