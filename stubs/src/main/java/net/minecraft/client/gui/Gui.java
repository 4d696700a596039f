// Stand-in for the host (Minecraft), not its code: the client's current screen and overlay, read through
// the client.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return minecraft.screen;
    }

    public Overlay overlay() {
        return minecraft.getOverlay();
    }

    public void setOverlay(Overlay overlay) {
        minecraft.setOverlay(overlay);
    }
}
