/*
 * While GlobalCache.isEnabled is set, the whole of VoxelShape.optimize is replaced by cancelling
 * at its head and returning FastVoxelOptimize's result for the same shape. When it is unset, the
 * vanilla body runs.
 */
package com.nordetix.lightspeed.mixin.shape;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.geometry.voxel.FastVoxelOptimize;

import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VoxelShape.class)
public abstract class VoxelShapeOptimizeMixin {
    @Inject(method = "optimize", at = @At("HEAD"), cancellable = true)
    private void lightspeed$optimizeSinglePass(CallbackInfoReturnable<VoxelShape> callback) {
        if (GlobalCache.isEnabled) {
            // The cast through Object lets the mixin class pass itself as the target VoxelShape.
            callback.setReturnValue(FastVoxelOptimize.optimize((VoxelShape) (Object) this));
        }
    }
}
