// Stand-in for the host (Minecraft), not its code: an item kind.
package net.minecraft.world.item;

public class Item {
}
