// Stand-in for the host (Minecraft), not its code: the clipboard, kept in memory.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String text) {
        clipboard = text;
    }
}
