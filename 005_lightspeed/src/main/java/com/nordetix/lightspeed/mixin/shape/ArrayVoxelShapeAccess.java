/*
 * Exposes ArrayVoxelShape's constructor as a static Mixin invoker, so other code can build a shape
 * from discrete voxels and x, y, z coordinate lists. The AssertionError body runs only if the
 * invoker was never applied.
 */
package com.nordetix.lightspeed.mixin.shape;

import it.unimi.dsi.fastutil.doubles.DoubleList;

import net.minecraft.world.phys.shapes.ArrayVoxelShape;
import net.minecraft.world.phys.shapes.DiscreteVoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ArrayVoxelShape.class)
public interface ArrayVoxelShapeAccess {
    @Invoker(value = "<init>")
    static ArrayVoxelShape lightspeed$create(DiscreteVoxelShape voxels, DoubleList xs, DoubleList ys, DoubleList zs) {
        throw new AssertionError();
    }
}
