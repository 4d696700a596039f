/*
 * Static helpers that read the client's current screen and overlay, and record startup completion
 * only when the title screen is shown, initialization is complete and no overlay remains.
 */
package com.nordetix.lightspeed.client.startup;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;

public final class ClientStartupState {
    private ClientStartupState() {
    }

    public static boolean titleReady(Minecraft minecraft) {
        return minecraft.screen instanceof TitleScreen
            && ClientStartupCompletion.initializationComplete();
    }

    public static boolean overlayClear(Minecraft minecraft) {
        return minecraft.getOverlay() == null;
    }

    public static void removeOverlay(Minecraft minecraft) {
        minecraft.setOverlay(null);
    }

    /**
     * Compares by reference, so only that exact overlay instance matches, and passing null matches
     * when no overlay is set.
     */
    public static boolean isCurrentOverlay(Minecraft minecraft, Object overlay) {
        return minecraft.getOverlay() == overlay;
    }

    public static void finish(Minecraft minecraft) {
        if (ClientStartupCompletion.finished()
            || !titleReady(minecraft)
            || !overlayClear(minecraft)) {
            return;
        }

        ClientStartupCompletion.finish();
    }
}
