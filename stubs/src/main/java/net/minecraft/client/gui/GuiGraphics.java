// Stand-in for the host (Minecraft), not its code: the GUI drawing surface, here only passed along.
package net.minecraft.client.gui;

public class GuiGraphics {
}
