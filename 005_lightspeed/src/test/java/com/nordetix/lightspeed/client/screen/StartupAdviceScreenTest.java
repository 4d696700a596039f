/*
 * Tests StartupAdviceScreen end to end against temporary game directories. Each test points
 * FMLPaths at its own directory, loads the common config, shows a TitleScreen and lets
 * openIfAdvised replace it, then restores the previous game directory in finally because FMLPaths
 * is shared global state. The first test lays out a Prism launcher tree and checks that writing
 * the agent extracts the jar, appends it to the instance's JVM arguments and persists suppression.
 * The second has no launcher layout and checks the manual arguments and the staged jar.
 */
package com.nordetix.lightspeed.client.screen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import com.nordetix.lightspeed.config.LightspeedConfig;
import com.nordetix.lightspeed.startup.installation.BootstrapAgentInstaller;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;

class StartupAdviceScreenTest {
    @Test
    void writeAgentIntoPrismThenDontShowAgainAndSkipKeepsTheScreenClosed(@TempDir Path root) throws Exception {
        Path previousGameDir = FMLPaths.GAMEDIR.get();
        // The root holds prismlauncher.cfg pointing at instances, and the game directory sits two
        // levels below its instance folder, next to instance.cfg.
        Files.writeString(root.resolve("prismlauncher.cfg"), "InstanceDir=instances\n");
        Path game = Files.createDirectories(root.resolve("instances/Pack/minecraft"));
        Path instanceConfig = root.resolve("instances/Pack/instance.cfg");
        // Java argument overriding is on with one existing argument, so the agent flag has to be
        // appended after -Xmx6G with a single space.
        Files.writeString(instanceConfig, "OverrideJavaArgs=true\nJvmArgs=-Xmx6G\n");
        try {
            FMLPaths.setGameDirectory(game);
            // load returns the config file path, which is read again later to check the persisted
            // suppression flag.
            Path configFile = new ModConfig(ModConfig.Type.COMMON, LightspeedConfig.SPEC, "lightspeed-common.toml")
                    .load(FMLPaths.CONFIGDIR.get());
            Minecraft client = new Minecraft(427, 240);
            TitleScreen title = new TitleScreen();
            client.setScreen(title);
            StartupAdviceScreen.openIfAdvised(client);
            Screen screen = assertInstanceOf(StartupAdviceScreen.class, client.screen);

            press(screen, "write_agent");
            Path agent = game.resolve(".lightspeed/bootstrap/agent/lightspeed-bootstrap-agent.jar");
            assertTrue(Files.isRegularFile(agent));
            // The whole file is compared, so other lines stay unchanged and the trailing newline
            // is kept.
            assertEquals("OverrideJavaArgs=true\nJvmArgs=-Xmx6G -javaagent:" + agent + "\n", Files.readString(instanceConfig));
            assertTrue(LightspeedConfig.COMMON.installBootstrapAgent.get());

            press(screen, "dont_show_off");
            // Closing returns to the title screen that was open before, not to a new screen.
            press(screen, "close");
            assertSame(title, client.screen);
            assertTrue(Files.readString(configFile).contains("suppressStartupRecommendations = true"));
            // A second openIfAdvised now leaves the title screen in place because suppression was
            // saved.
            StartupAdviceScreen.openIfAdvised(client);
            assertSame(title, client.screen);
        } finally {
            FMLPaths.setGameDirectory(previousGameDir);
        }
    }

    @Test
    void manualSetupStagesTheBundledAgentJarItsArgumentsName(@TempDir Path game) throws Exception {
        Path previousGameDir = FMLPaths.GAMEDIR.get();
        try {
            // A game dir that no launcher lays out: the screen opens in its manual phase.
            FMLPaths.setGameDirectory(game);
            new ModConfig(ModConfig.Type.COMMON, LightspeedConfig.SPEC, "lightspeed-common.toml").load(FMLPaths.CONFIGDIR.get());
            Minecraft client = new Minecraft(427, 240);
            client.setScreen(new TitleScreen());
            StartupAdviceScreen.openIfAdvised(client);
            assertInstanceOf(StartupAdviceScreen.class, client.screen);

            // The expected path is absolute because the argument string names the jar by its
            // absolute location.
            Path agent = game.toAbsolutePath().resolve(".lightspeed/bootstrap/agent/lightspeed-bootstrap-agent.jar");
            assertEquals("-javaagent:" + agent, BootstrapAgentInstaller.manualJvmArguments());
            // The staged file must equal the jar bundled as a classpath resource byte for byte.
            try (InputStream bundled = BootstrapAgentInstaller.class.getResourceAsStream("/lightspeed-bootstrap-agent.jar")) {
                assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(agent));
            }
        } finally {
            FMLPaths.setGameDirectory(previousGameDir);
        }
    }

    /**
     * Buttons are found by their translated label, so the test follows the screen's visible text.
     * A missing label fails with an AssertionError naming it.
     */
    private static void press(Screen screen, String key) {
        String label = Component.translatable("screen.lightspeed.startup_advice." + key).getString();
        Button button = screen.children().stream().filter(b -> b.getMessage().getString().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + label));
        button.onPress();
    }
}
