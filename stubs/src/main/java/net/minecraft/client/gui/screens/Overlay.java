// Stand-in for the host (Minecraft), not its code: something drawn over the current screen.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;

public abstract class Overlay {
    public abstract void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick);
}
