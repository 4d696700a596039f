// Stand-in for the host (NeoForge), not its code: the block-state id map that the block registry's bake fills.
package net.neoforged.neoforge.registries;

import net.minecraft.core.IdMapper;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class GameData {
    private GameData() {
    }

    public static IdMapper<BlockState> getBlockStateIDMap() {
        return Block.BLOCK_STATE_REGISTRY;
    }
}
