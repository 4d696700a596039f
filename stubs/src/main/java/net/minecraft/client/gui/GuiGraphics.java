// Stand-in for the host (Minecraft), not its code: the GUI drawing surface of one frame. Nothing is rasterised;
// each text drawn is recorded with its place and colour; fills and scissor calls draw nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final int guiHeight;
    private final List<Drawn> drawn = new ArrayList<>();

    public GuiGraphics(int guiWidth, int guiHeight) {
        this.guiHeight = guiHeight;
    }

    public record Drawn(String text, int x, int y, int color) {
    }

    public int guiHeight() {
        return guiHeight;
    }

    public void text(Font font, Component text, int x, int y, int color) {
        drawn.add(new Drawn(text.getString(), x, y, color));
    }

    public void drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawn.add(new Drawn(text.text(), x, y, color));
    }

    /** Centred on x. */
    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        String string = text.getString();
        drawn.add(new Drawn(string, x - font.width(string) / 2, y, color));
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) {
    }

    public void disableScissor() {
    }

    public List<Drawn> drawn() {
        return drawn;
    }
}
