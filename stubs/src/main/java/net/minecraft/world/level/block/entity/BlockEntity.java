// Stand-in for the host (Minecraft), not its code: a block entity of some type.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
    private final BlockEntityType<?> type;

    public BlockEntity(BlockEntityType<?> type) {
        this.type = type;
    }

    public BlockEntityType<?> getType() {
        return type;
    }
}
