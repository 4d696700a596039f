/*
 * At the start of NeoForge's block registry bake callback, this counts every possible state of
 * every block in the registry. It then presizes the block state id mapper to that total so the
 * mapper does not have to grow while it is filled.
 */
package com.nordetix.lightspeed.mixin.registry;

import com.nordetix.lightspeed.startup.compat.IdMapperCapacity;

import net.minecraft.core.IdMapper;
import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.registries.GameData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.neoforged.neoforge.registries.NeoForgeRegistryCallbacks$BlockCallbacks", remap = false)
public abstract class NeoForgeBlockCallbacksMixin {
    /**
     * require = 0 means the hook is simply skipped, without an error, if this onBake signature is
     * not found.
     */
    @Inject(
            method = "onBake(Lnet/minecraft/core/Registry;)V",
            at = @At("HEAD"),
            require = 0
    )
    private void lightspeed$preallocateBlockStateIds(Registry<Block> registry, CallbackInfo ci) {
        IdMapper<BlockState> mapper = GameData.getBlockStateIDMap();
        // Presizing is skipped when the mapper does not implement IdMapperCapacity.
        if (!(mapper instanceof IdMapperCapacity capacity)) return;

        // Example: two blocks with 1 and 16 possible states give a total of 17.
        int totalStates = 0;
        for (Block block : registry) {
            totalStates += block.getStateDefinition().getPossibleStates().size();
        }

        capacity.lightspeed$ensureCapacity(totalStates);
    }
}
