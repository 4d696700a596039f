/*
 * Runs TitleScreenInjector's static handlers on a bare event bus to pin down when start-up counts
 * as finished and how the start-up time is drawn. The config is loaded into a temporary directory,
 * a title screen is opened and announced, and then reload-finished and tick events are posted in
 * an order that rules out each false finish: a non-initial reload first, then an initial reload
 * while an overlay still covers the title. Removing the overlay lets the next tick finish
 * start-up, which restores vsync and fixes the time. Render events then check the drawn line and
 * its config switch. StartupMetrics and LightspeedConfig.COMMON are static and carry over from
 * step to step.
 */
package com.nordetix.lightspeed.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.nordetix.lightspeed.config.LightspeedConfig;
import com.nordetix.lightspeed.startup.metrics.StartupMetrics;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientResourceLoadFinishedEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

class TitleScreenInjectorTest {
    @Test
    void startupFinishesOnceTitleIsUpAndTimeIsDrawnAboveBranding(@TempDir Path configDir) throws Exception {
        // The spec has to be loaded before the COMMON values below can be set or read, and loading
        // it from the temporary directory leaves no file behind.
        new ModConfig(ModConfig.Type.COMMON, LightspeedConfig.SPEC, "lightspeed-common.toml").load(configDir);
        // The advice screen would take over the client once start-up finishes.
        LightspeedConfig.COMMON.suppressStartupRecommendations.set(true);
        // Gives the translation key a known pattern so the drawn string can be matched exactly;
        // the %s receives the already formatted seconds.
        Language.getInstance().add(Map.of("lightspeed.startup_time", "Started in %ss"));
        IEventBus bus = BusBuilder.builder().build();
        // Registering the class rather than an instance subscribes its static listener methods.
        bus.register(TitleScreenInjector.class);
        Minecraft client = new Minecraft(320, 240);
        TitleScreen title = new TitleScreen();
        client.setScreen(title);
        // The injector only learns of the title screen through this init event, so it has to come
        // before the reload and tick events.
        bus.post(new ScreenEvent.Init.Post(title));

        // A later (non-initial) reload does not complete initialization.
        bus.post(new ClientResourceLoadFinishedEvent(false));
        // The finish is only checked on a client tick, so every reload event is followed by a tick
        // before the assertion.
        bus.post(new ClientTickEvent.Post());
        assertFalse(StartupMetrics.hasRecorded("title-screen-operable"));
        // Nor does an initial load while an overlay still covers the title screen.
        client.gui.setOverlay(new Overlay() {
            @Override
            public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            }
        });
        bus.post(new ClientResourceLoadFinishedEvent(true));
        bus.post(new ClientTickEvent.Post());
        assertFalse(StartupMetrics.hasRecorded("title-screen-operable"));
        // Before start-up has finished, nothing is drawn on the title screen.
        assertTrue(render(bus, title).isEmpty());

        // During start-up vsync is held off, although the player's setting is on.
        assertFalse(client.getWindow().isVsync());
        client.gui.setOverlay(null);
        bus.post(new ClientTickEvent.Post());
        // Frame pacing turns on with the finish: the player's vsync (on) is applied again.
        assertTrue(StartupMetrics.isFramePacingEnabled() && client.getWindow().isVsync());
        // The duration is taken once, when start-up finishes, and must not be negative.
        long millis = StartupMetrics.completedStartupMillis();
        assertTrue(millis >= 0);
        // A later tick after a measurable pause must leave the recorded duration unchanged, so the
        // time is not measured again on each tick.
        Thread.sleep(5);
        bus.post(new ClientTickEvent.Post());
        assertEquals(millis, StartupMetrics.completedStartupMillis());

        // Two branding lines: 240 - 10 - 2 * 10.
        String text = String.format(Locale.ROOT, "Started in %.3fs", millis / 1_000.0D);
        // The text uses Locale.ROOT and three decimals, so 1234 ms gives "Started in 1.234s",
        // drawn at x 2 with colour -1 (all bits set).
        assertEquals(List.of(new GuiGraphics.Drawn(text, 2, 210, -1)), render(bus, title));
        // Any screen other than the title screen gets no text.
        assertTrue(render(bus, new Screen(Component.literal("other")) { }).isEmpty());
        LightspeedConfig.COMMON.showStartupTime.set(false);
        assertTrue(render(bus, title).isEmpty());
        // The option is static state, so it is set back to true for anything run later.
        LightspeedConfig.COMMON.showStartupTime.set(true);
    }

    /**
     * Posts one render event on a fresh 320x240 canvas and returns what was drawn on it, in order.
     */
    private static List<GuiGraphics.Drawn> render(IEventBus bus, Screen screen) {
        GuiGraphics graphics = new GuiGraphics(320, 240);
        bus.post(new ScreenEvent.Render.Post(screen, graphics, 0, 0, 0F));
        return graphics.drawn();
    }
}
