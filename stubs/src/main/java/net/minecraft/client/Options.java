// Stand-in for the host (Minecraft), not its code: the player's video options, reduced to vsync (on by default).
package net.minecraft.client;

public class Options {
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>(true);

    public OptionInstance<Boolean> enableVsync() {
        return enableVsync;
    }
}
