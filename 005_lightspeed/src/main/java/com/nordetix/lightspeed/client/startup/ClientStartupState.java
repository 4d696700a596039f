/*
 * Decides when client start-up is over: finish completes it only once the title screen is showing,
 * initialization has completed and no overlay remains, then re-applies the vsync option and may
 * open the advice screen. The other methods read or clear the GUI overlay.
 */
package com.nordetix.lightspeed.client.startup;

import com.nordetix.lightspeed.client.screen.StartupAdviceScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;

public final class ClientStartupState {
    private ClientStartupState() {
    }

    public static boolean titleReady(Minecraft client) {
        return client.gui.screen() instanceof TitleScreen && ClientStartupCompletion.initializationComplete();
    }

    public static boolean overlayClear(Minecraft client) {
        return client.gui.overlay() == null;
    }

    public static void removeOverlay(Minecraft client) {
        client.gui.setOverlay(null);
    }

    /**
     * Compares by reference, so only the same overlay instance counts.
     */
    public static boolean isCurrentOverlay(Minecraft client, Object overlay) {
        return client.gui.overlay() == overlay;
    }

    public static void finish(Minecraft client) {
        // Once finished, later calls skip everything, so vsync and advice run once.
        if (!ClientStartupCompletion.finished() && titleReady(client) && overlayClear(client)) {
            ClientStartupCompletion.finish();
            // Frame pacing is on from here: the player's vsync, held off during start-up, is applied again.
            client.getWindow().updateVsync(client.options.enableVsync().get());
            StartupAdviceScreen.openIfAdvised(client);
        }
    }
}
