// Stand-in for the host (Minecraft), not its code: where an item is drawn.
package net.minecraft.world.item;

public enum ItemDisplayContext {
}
