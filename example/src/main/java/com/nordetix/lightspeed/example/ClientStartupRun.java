package com.nordetix.lightspeed.example;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nordetix.lightspeed.client.screen.StartupAdviceScreen;
import com.nordetix.lightspeed.config.LightspeedConfig;
import com.nordetix.lightspeed.events.TitleScreenInjector;
import com.nordetix.lightspeed.startup.metrics.StartupMetrics;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientResourceLoadFinishedEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The client's part: posts, on the game bus, what the client posts while it starts (first resource load,
 * title screen init, ticks, frames) and prints what the mod drew; then goes through the start-up advice
 * screen that opens over the title screen, in a stand-in Prism Launcher instance.
 */
final class ClientStartupRun {
    /**
     * One fixed size for the client and every GuiGraphics, so the printed coordinates refer to the
     * same screen.
     */
    private static final int WIDTH = 427;
    private static final int HEIGHT = 240;

    private ClientStartupRun() {
    }

    static void run(Path gameDir) throws Exception {
        // The mod logs "Launch took" at info; `mvn -q` would hide it.
        System.setProperty("org.slf4j.simpleLogger.log.com.nordetix.lightspeed.client.startup.ClientStartupCompletion", "info");
        try (Reader lang = new InputStreamReader(ClientStartupRun.class.getResourceAsStream(
                "/assets/lightspeed/lang/en_us.json"), StandardCharsets.UTF_8)) {
            // Without these strings the translated labels would not match the button text, and
            // press would find no button.
            Language.getInstance().add(new Gson().fromJson(lang, new TypeToken<Map<String, String>>() { }.getType()));
        }
        // The game runs as a Prism Launcher instance (stand-in folders): the launcher's global config and the
        // instance's own, which already overrides the JVM arguments.
        Path launcher = Files.createDirectories(gameDir.resolve("PrismLauncher"));
        Files.writeString(launcher.resolve("prismlauncher.cfg"), "InstanceDir=instances\nJvmArgs=-Xmx4G\n");
        Path instanceGame = Files.createDirectories(launcher.resolve("instances/Pack/minecraft"));
        Path instanceConfig = launcher.resolve("instances/Pack/instance.cfg");
        // The instance already sets its own JVM arguments; the file is printed again after the
        // write_agent press to show what the screen changed.
        Files.writeString(instanceConfig, "[General]\nname=Pack\nOverrideJavaArgs=true\nJvmArgs=-Xmx6G -XX:+UseZGC\n");
        FMLPaths.setGameDirectory(instanceGame);
        try {
            startClient(instanceConfig);
        } finally {
            FMLPaths.setGameDirectory(gameDir);
        }
    }

    private static void startClient(Path instanceConfig) throws Exception {
        // FML registers the @EventBusSubscriber classes of the client side on the game bus.
        NeoForge.EVENT_BUS.register(TitleScreenInjector.class);
        Minecraft client = new Minecraft(WIDTH, HEIGHT);
        // An empty overlay stands for the loading overlay that is still up; the first printout
        // reports whether the title screen counts as operable while it is there.
        client.gui.setOverlay(new Overlay() {
            @Override
            public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            }
        });
        TitleScreen title = new TitleScreen();
        client.setScreen(title);
        // Title init, first resource load and one tick are posted in the order the client would
        // post them.
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(title));
        NeoForge.EVENT_BUS.post(new ClientResourceLoadFinishedEvent(true));
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        System.out.println("[client] first resource load done, loading overlay up: operable "
                + StartupMetrics.hasRecorded("title-screen-operable") + ", title frame draws " + render(title));
        client.gui.setOverlay(null);
        // With the overlay gone, this tick is where the start-up time is printed and the screen
        // changes.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        System.out.println("[client] overlay gone, tick: operable after " + StartupMetrics.completedStartupMillis()
                + " ms; screen now " + client.screen.getClass().getSimpleName());

        // The reference is kept so the same advice screen can be drawn again after the first
        // press.
        Screen advice = client.screen;
        System.out.println("[client] advice screen shows:\n" + renderScreen(advice));
        press(advice, "write_agent");
        System.out.println("[client] pressed \"" + label("write_agent") + "\"; " + instanceConfig + " now reads:\n"
                + Files.readString(instanceConfig).stripTrailing().indent(4).stripTrailing());
        System.out.println("[client] advice screen shows:\n" + renderScreen(advice));
        press(advice, "dont_show_off");
        press(advice, "close");
        System.out.println("[client] pressed \"" + label("dont_show_off") + "\" and \"" + label("close")
                + "\": saved suppressStartupRecommendations = " + LightspeedConfig.COMMON.suppressStartupRecommendations.get()
                + ", installBootstrapAgent = " + LightspeedConfig.COMMON.installBootstrapAgent.get()
                + "; screen now " + client.screen.getClass().getSimpleName());

        System.out.println("[client] title screen frame draws " + render(title));
        // showStartupTime is set to false for one frame to compare what is drawn, and set back
        // before the next step.
        LightspeedConfig.COMMON.showStartupTime.set(false);
        System.out.println("[client] with showStartupTime = false it draws " + render(title));
        LightspeedConfig.COMMON.showStartupTime.set(true);
        // After "don't show" was saved, this call is expected to leave the title screen in place.
        StartupAdviceScreen.openIfAdvised(client);
        System.out.println("[client] next run, title screen up: screen is " + client.screen.getClass().getSimpleName());
    }

    private static Object render(TitleScreen title) {
        GuiGraphics graphics = new GuiGraphics(WIDTH, HEIGHT);
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(title, graphics, 0, 0, 0F));
        return graphics.drawn();
    }

    private static String renderScreen(Screen screen) {
        GuiGraphics graphics = new GuiGraphics(WIDTH, HEIGHT);
        screen.render(graphics, 0, 0, 0F);
        // Entries with empty text are dropped, and each remaining one prints as "(x,y) text",
        // indented four spaces.
        return graphics.drawn().stream().filter(drawn -> !drawn.text().isEmpty())
                .map(drawn -> "    (" + drawn.x() + "," + drawn.y() + ") " + drawn.text())
                .collect(Collectors.joining("\n"));
    }

    private static String label(String key) {
        return Component.translatable("screen.lightspeed.startup_advice." + key).getString();
    }

    private static void press(Screen screen, String key) {
        // Presses the first child whose label equals the translation; throws if none matches, so a
        // missing button fails the run.
        screen.children().stream().filter(button -> button.getMessage().getString().equals(label(key)))
                .findFirst().orElseThrow().onPress();
    }
}
