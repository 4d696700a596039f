package com.nordetix.lightspeed.mixin.model;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.IdentityHashMap;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ModelManager.class)
public abstract class ModelManagerPreallocMixin {
    /**
     * Sizes the block state model map up front to {@code totalStates + 64} so it does not have to
     * grow while {@code loadModels} fills it; with 32 states or fewer the original map is kept.
     */
    @WrapOperation(
            method = "loadModels",
            at = @At(value = "NEW", target = "()Ljava/util/IdentityHashMap;")
    )
    private IdentityHashMap<BlockState, BakedModel> lightspeed$presizeBlockStateModelMap(
            Operation<IdentityHashMap<BlockState, BakedModel>> original
    ) {
        int totalStates = 0;
        // The sum covers every registered block's possible states and is recomputed each time
        // loadModels runs.
        for (Block block : BuiltInRegistries.BLOCK) {
            totalStates += block.getStateDefinition().getPossibleStates().size();
        }
        if (totalStates <= 32) {
            return original.call();
        }
        // For example, 20,000 states request a capacity of 20,064.
        return new IdentityHashMap<>(totalStates + 64);
    }
}
