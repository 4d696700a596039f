// Stand-in for the host (Minecraft), not its code: a GUI screen.
package net.minecraft.client.gui.screens;

public class Screen {
}
