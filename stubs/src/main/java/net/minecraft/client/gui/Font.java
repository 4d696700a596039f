// Stand-in for the host (Minecraft), not its code: the text renderer, here only passed along.
package net.minecraft.client.gui;

public class Font {
}
