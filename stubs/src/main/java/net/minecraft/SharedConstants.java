// Stand-in for the host (Minecraft), not its code: the game version and the IDE switch.
package net.minecraft;

public final class SharedConstants {
    /** Set by the host when the game runs from a development environment. */
    public static final boolean IS_RUNNING_IN_IDE = false;
    private static final Version CURRENT = new Version("1.21.1");

    private SharedConstants() {
    }

    public static Version getCurrentVersion() {
        return CURRENT;
    }

    public record Version(String getId) {
    }
}
