// Stand-in for the host (Minecraft), not its code: the game version.
package net.minecraft;

public final class SharedConstants {
    private static final Version CURRENT = new Version("1.21.1");

    private SharedConstants() {
    }

    public static Version getCurrentVersion() {
        return CURRENT;
    }

    public record Version(String getId) {
    }
}
