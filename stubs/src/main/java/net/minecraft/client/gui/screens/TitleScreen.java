// Stand-in for the host (Minecraft), not its code: the title screen.
package net.minecraft.client.gui.screens;

public class TitleScreen extends Screen {
}
