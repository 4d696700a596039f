/*
 * Exposes the primary pack and the ordered stack of packs inside a composite pack, so the fallback
 * manager mixin can ask each stacked pack whether anything lies under a path.
 */
package com.nordetix.lightspeed.mixin.resources;

import java.util.List;

import net.minecraft.server.packs.CompositePackResources;
import net.minecraft.server.packs.PackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CompositePackResources.class)
public interface CompositePackResourcesAccessor {

    @Accessor("primaryPackResources")
    PackResources lightspeed$getPrimaryPackResources();

    @Accessor("packResourcesStack")
    List<PackResources> lightspeed$getPackResourcesStack();
}
