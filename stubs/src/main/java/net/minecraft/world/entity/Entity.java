// Stand-in for the host (Minecraft), not its code: an entity of some type.
package net.minecraft.world.entity;

public class Entity {
    public Entity(EntityType<?> type) {
    }
}
