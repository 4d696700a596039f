// Stand-in for the host (Minecraft), not its code: a kind of entity, named by its registry id.
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceLocation;

public final class EntityType<T extends Entity> {
    private final ResourceLocation id;

    public EntityType(ResourceLocation id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
