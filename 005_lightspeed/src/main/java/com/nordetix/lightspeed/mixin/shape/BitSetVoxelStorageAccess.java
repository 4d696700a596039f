/*
 * Mixin accessor over BitSetDiscreteVoxelShape. It reads or swaps the whole bit storage and
 * overwrites the six min and max bound fields in place, so callers can reshape an existing
 * instance instead of allocating a new one.
 */
package com.nordetix.lightspeed.mixin.shape;

import java.util.BitSet;

import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BitSetDiscreteVoxelShape.class)
public interface BitSetVoxelStorageAccess {
    @Accessor(value = "storage")
    BitSet lightspeed$storage();

    @Accessor(value = "storage")
    @Mutable
    void lightspeed$setStorage(BitSet storage);

    @Accessor(value = "xMin")
    void lightspeed$setXMin(int xMin);

    @Accessor(value = "yMin")
    void lightspeed$setYMin(int yMin);

    @Accessor(value = "zMin")
    void lightspeed$setZMin(int zMin);

    @Accessor(value = "xMax")
    void lightspeed$setXMax(int xMax);

    @Accessor(value = "yMax")
    void lightspeed$setYMax(int yMax);

    @Accessor(value = "zMax")
    void lightspeed$setZMax(int zMax);
}
