/*
 * Mixin accessor that exposes IdMapper's private idToT list through the IdMapperListAccess
 * interface, so code holding an IdMapper cast to that interface can read the list without
 * reflection.
 */
package com.nordetix.lightspeed.mixin.registry;

import com.nordetix.lightspeed.startup.compat.IdMapperListAccess;

import java.util.List;

import net.minecraft.core.IdMapper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the internal id-to-object list of an {@link IdMapper}.
 */
@Mixin(IdMapper.class)
public interface IdMapperAccessor extends IdMapperListAccess {
    @Override
    @Accessor("idToT")
    List<?> lightspeed$getIdToT();
}
