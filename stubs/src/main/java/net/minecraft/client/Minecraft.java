// Stand-in for the host (Minecraft), not its code: the client, with its screen, overlay and block entity
// renderers, its font, clipboard and window (GUI) size. It has no game loop: work submitted to it runs at
// once on the calling thread.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;

public class Minecraft {
    private static Minecraft instance;

    public Screen screen;
    private Overlay overlay;
    private volatile boolean running = true;
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    /** The same screen and overlay, as the start-up code reads them. */
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final Options options = new Options();
    private final Window window = new Window();
    private final int guiWidth;
    private final int guiHeight;

    public Minecraft() {
        this(427, 240);
    }

    public Minecraft(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Overlay getOverlay() {
        return overlay;
    }

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }

    /** Shows the screen (null for none) and lays it out for the window. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, guiWidth, guiHeight);
        }
    }

    public Window getWindow() {
        return window;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public boolean isRunning() {
        return running;
    }

    public void stop() {
        running = false;
    }

    public CompletableFuture<Void> submit(Runnable task) {
        return CompletableFuture.runAsync(task, Runnable::run);
    }
}
