// Stand-in for the host (Minecraft), not its code: a block position.
package net.minecraft.core;

public record BlockPos(int getX, int getY, int getZ) {
}
