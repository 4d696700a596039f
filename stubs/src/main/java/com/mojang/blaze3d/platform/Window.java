// Stand-in for the host (blaze3d), not its code: the game window, reduced to its vsync switch (off until
// updateVsync is called, as the start-up mixin holds it at window creation).
package com.mojang.blaze3d.platform;

public final class Window {
    private boolean vsync;

    public void updateVsync(boolean vsync) {
        this.vsync = vsync;
    }

    public boolean isVsync() {
        return vsync;
    }
}
