// Stand-in for Resourceful Lib (another mod), not its code: the static getStates(StateDefinition, String) whose body
// StateVariantTransformer replaces. This body is a plain scan that reports unknown names as an error result.
package com.teamresourceful.resourcefullib.client.highlights.state;

import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public final class StateVariant {
    private StateVariant() {
    }

    public static DataResult<List<BlockState>> getStates(StateDefinition<Block, BlockState> definition, String input) {
        List<BlockState> matched = new ArrayList<>(definition.getPossibleStates());
        for (String pair : input.isEmpty() ? new String[0] : input.split(",")) {
            String[] parts = pair.split("=", 2);
            Property<?> property = definition.getProperty(parts[0]);
            if (property == null || parts.length < 2) return DataResult.error(() -> "Unknown property " + pair);
            matched.removeIf(state -> !String.valueOf(state.getValue(property)).equals(parts[1]));
        }
        return matched.isEmpty() ? DataResult.error(() -> "No states found for " + input) : DataResult.success(matched);
    }
}
