/*
 * Registers client lifecycle, tick and screen callbacks that record startup timing marks and show
 * the measured startup time on the title screen. The startup-complete mark fires once the client
 * has started. Every end-of-tick callback goes to ClientStartupState.finish. Each time a title
 * screen is initialised, it records a mark and attaches a render hook that draws the text once the
 * overlay check passes.
 */
package com.nordetix.lightspeed.client;

import com.nordetix.lightspeed.client.startup.ClientStartupState;
import com.nordetix.lightspeed.client.startup.StartupTimeText;
import com.nordetix.lightspeed.startup.metrics.StartupMetrics;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.gui.screens.TitleScreen;

public final class FabricClientInitializer implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> StartupMetrics.mark("client-initialization-complete"));

        ClientTickEvents.END_CLIENT_TICK.register(ClientStartupState::finish);

        // Draws the startup time in the bottom-left corner of the title screen.
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            // The AFTER_INIT callback fires for every screen, so anything other than the title
            // screen is ignored.
            if (!(screen instanceof TitleScreen)) {
                return;
            }

            StartupMetrics.mark("title-screen-init");
            // The render hook is attached to this screen instance only, so it is registered again
            // each time a title screen is initialised.
            ScreenEvents.afterExtract(screen).register((rendered, graphics, mouseX, mouseY, dt) -> {
                // Nothing is drawn until the overlay check passes and the text exists; the
                // 0xFFFFFFFF colour is opaque white in ARGB, placed 2 px from the left edge and 20
                // px above the bottom.
                if (ClientStartupState.overlayClear(client) && StartupTimeText.get() != null) {
                    graphics.text(client.font, StartupTimeText.get(), 2, graphics.guiHeight() - 20, 0xFFFFFFFF);
                }
            });
        });
    }
}
