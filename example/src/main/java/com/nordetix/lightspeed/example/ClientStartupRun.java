package com.nordetix.lightspeed.example;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nordetix.lightspeed.config.LightspeedConfig;
import com.nordetix.lightspeed.events.TitleScreenInjector;
import com.nordetix.lightspeed.startup.metrics.StartupMetrics;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.locale.Language;
import net.neoforged.neoforge.client.event.ClientResourceLoadFinishedEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The client's part: posts, on the game bus, what the client posts while it starts (first resource load,
 * title screen init, ticks, frames) and prints what the mod drew on the title screen.
 */
final class ClientStartupRun {
    private static final int WIDTH = 427;
    private static final int HEIGHT = 240;

    private ClientStartupRun() {
    }

    static void run(Path gameDir) throws Exception {
        try (Reader lang = new InputStreamReader(ClientStartupRun.class.getResourceAsStream(
                "/assets/lightspeed/lang/en_us.json"), StandardCharsets.UTF_8)) {
            Language.getInstance().add(new Gson().fromJson(lang, new TypeToken<Map<String, String>>() { }.getType()));
        }
        // FML registers the @EventBusSubscriber classes of the client side on the game bus.
        NeoForge.EVENT_BUS.register(TitleScreenInjector.class);
        Minecraft client = new Minecraft(WIDTH, HEIGHT);
        client.gui.setOverlay(new Overlay() {
            @Override
            public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            }
        });
        TitleScreen title = new TitleScreen();
        client.setScreen(title);
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(title));
        NeoForge.EVENT_BUS.post(new ClientResourceLoadFinishedEvent(true));
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        System.out.println("[client] first resource load done, loading overlay up: operable "
                + StartupMetrics.hasRecorded("title-screen-operable") + ", drawn " + render(title));
        client.gui.setOverlay(null);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        System.out.println("[client] overlay gone, tick: operable after "
                + StartupMetrics.completedStartupMillis() + " ms; screen now "
                + client.gui.screen().getClass().getSimpleName());
        client.setScreen(title);
        System.out.println("[client] title screen frame draws " + render(title));
        LightspeedConfig.COMMON.showStartupTime.set(false);
        System.out.println("[client] with showStartupTime = false it draws " + render(title));
        LightspeedConfig.COMMON.showStartupTime.set(true);
    }

    private static Object render(TitleScreen title) {
        GuiGraphics graphics = new GuiGraphics(WIDTH, HEIGHT);
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(title, graphics, 0, 0, 0F));
        return graphics.drawn();
    }
}
