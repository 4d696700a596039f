/*
 * Mixin applies this interface to BlockEntityRenderDispatcher, so casting a dispatcher to it gives
 * read access to its map of renderers by block entity type.
 */
package com.nordetix.lightspeed.mixin.renderer;

import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BlockEntityRenderDispatcher.class)
public interface BlockEntityRenderDispatcherAccessor {

	/**
	 * Mixin generates this getter at load time to return the dispatcher's renderers field.
	 */
	@Accessor("renderers")
	Map<BlockEntityType<?>, BlockEntityRenderer<?>> lightspeed$getRenderers();

}
