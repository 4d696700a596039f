// Stand-in for the host (Minecraft), not its code: a block with one combination of its property values.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends StateHolder<Block, BlockState> {
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values, MapCodec<BlockState> propertiesCodec) {
        super(owner, values, propertiesCodec);
    }

    public boolean is(Block block) {
        return owner == block;
    }
}
