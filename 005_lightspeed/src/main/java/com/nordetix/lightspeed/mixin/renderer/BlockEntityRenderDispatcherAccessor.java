package com.nordetix.lightspeed.mixin.renderer;

import java.util.Map;

import net.minecraft.class_2591;
import net.minecraft.class_824;
import net.minecraft.class_827;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_824.class)
public interface BlockEntityRenderDispatcherAccessor {

	/**
	 * Reads the dispatcher's private map through its field name renderers.
	 */
	@Accessor("renderers")
	Map<class_2591<?>, class_827<?>> lightspeed$getRenderers();

}
