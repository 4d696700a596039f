// Stand-in for the host (Minecraft), not its code: the one-value type.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
