// Stand-in for the host (Minecraft), not its code: keeps the baked model of every block state.
package net.minecraft.client.resources.model;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager {
    private Map<BlockState, BakedModel> modelsByState = Map.of();

    /** Bakes a model for every state of every registered block. */
    public void loadModels(Function<BlockState, BakedModel> baker) {
        IdentityHashMap<BlockState, BakedModel> byState = new IdentityHashMap<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                byState.put(state, baker.apply(state));
            }
        }
        this.modelsByState = byState;
    }
}
