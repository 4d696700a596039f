// Stand-in for the host (Minecraft), not its code: the horizontal directions.
package net.minecraft.core;

public enum Direction {
    NORTH, SOUTH, WEST, EAST
}
