// Stand-in for the host (Minecraft), not its code: the loading screen over a resource reload. Once the
// reload is done it reports to the callback, fades out for a second and then removes itself.
package net.minecraft.client.gui.screens;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.packs.resources.ReloadInstance;

public class LoadingOverlay extends Overlay {
    private static final long FADE_OUT_MILLIS = 1000L;
    private final Minecraft minecraft;
    private final ReloadInstance reload;
    private final Consumer<Optional<Throwable>> onFinish;
    private long fadeOutStart = -1L;

    public LoadingOverlay(Minecraft minecraft, ReloadInstance reload, Consumer<Optional<Throwable>> onFinish, boolean fadeIn) {
        this.minecraft = minecraft;
        this.reload = reload;
        this.onFinish = onFinish;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        long now = System.currentTimeMillis();
        if (fadeOutStart == -1L && reload.isDone()) {
            fadeOutStart = now;
            Optional<Throwable> failure = reload.done().isCompletedExceptionally()
                    ? Optional.of(new IllegalStateException("Resource reload failed")) : Optional.empty();
            onFinish.accept(failure);
        }
        if (fadeOutStart >= 0L && now - fadeOutStart >= FADE_OUT_MILLIS) {
            minecraft.setOverlay(null);
        }
    }
}
