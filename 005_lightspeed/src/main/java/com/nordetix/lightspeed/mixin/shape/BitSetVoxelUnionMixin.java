package com.nordetix.lightspeed.mixin.shape;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.geometry.voxel.BitSetVoxelUnion;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.DiscreteVoxelShape;
import net.minecraft.world.phys.shapes.IndexMerger;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BitSetDiscreteVoxelShape.class, priority = 1100)
public abstract class BitSetVoxelUnionMixin {
    /**
     * Cancels vanilla only when the fast path reports it handled the shape. A false return runs
     * the original box iteration unchanged.
     */
    @Inject(method = "forAllBoxes", at = @At("HEAD"), cancellable = true)
    private static void lightspeed$forAllBoxesWords(DiscreteVoxelShape voxels, DiscreteVoxelShape.IntLineConsumer consumer, boolean mergeAdjacent, CallbackInfo callback) {
        if (GlobalCache.isEnabled && BitSetVoxelUnion.forAllBoxes(voxels, consumer, mergeAdjacent)) {
            callback.cancel();
        }
    }

    /**
     * require = 1 makes mixin loading fail if join no longer calls forMergedIndexes on the x
     * merger. The locals depend on join's layout. Left and right are the first and second
     * DiscreteVoxelShape arguments. The y and z mergers are the second and third IndexMerger
     * arguments. Bounds is the first int[] local.
     */
    @WrapOperation(method = "join", require = 1, at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/shapes/IndexMerger;forMergedIndexes(Lnet/minecraft/world/phys/shapes/IndexMerger$IndexConsumer;)Z"))
    private static boolean lightspeed$unionStrips(IndexMerger xMerger, IndexMerger.IndexConsumer consumer, Operation<Boolean> original, @Local(argsOnly = true, ordinal = 0) DiscreteVoxelShape left, @Local(argsOnly = true, ordinal = 1) DiscreteVoxelShape right, @Local(argsOnly = true, ordinal = 1) IndexMerger yMerger, @Local(argsOnly = true, ordinal = 2) IndexMerger zMerger, @Local(argsOnly = true) BooleanOp operation, @Local BitSetDiscreteVoxelShape result, @Local(ordinal = 0) int[] bounds) {
        // If caching is off or fill returns false, the original merge runs. fill must then leave
        // result and bounds as vanilla would.
        return GlobalCache.isEnabled && BitSetVoxelUnion.fill(left, right, result, xMerger, yMerger, zMerger, operation, bounds) || original.call(xMerger, consumer);
    }
}
