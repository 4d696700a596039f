// Stand-in for the host (Minecraft), not its code: a kind of block entity, named by its registry id.
package net.minecraft.world.level.block.entity;

import net.minecraft.resources.ResourceLocation;

public final class BlockEntityType<T extends BlockEntity> {
    private final ResourceLocation id;

    public BlockEntityType(ResourceLocation id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
