/*
 * Tests how `LaunchProfileInstaller` adds a JVM agent argument to an instance's launcher settings.
 * The `mergeArgumentLine` cases cover whitespace, leaving a line that is already merged untouched,
 * replacing another path of the same agent jar, and quoting. The `install` cases cover a Prism
 * Launcher / MultiMC `instance.cfg`, an ATLauncher `instance.json` and the official
 * `launcher_profiles.json`. A game directory holding `minecraftinstance.json` is expected to be
 * neither located nor changed.
 */
package com.nordetix.lightspeed.startup.installation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LaunchProfileInstallerTest {
    private static final List<String> AGENT = List.of("-javaagent:/opt/mc/agent/lightspeed-bootstrap-agent.jar");

    @Test
    void mergeAddsMissingArgumentsAndKeepsTheOthers() {
        String line = "-Xmx4G  -XX:+UseG1GC";
        // The double space collapses to one, and the agent is appended at the end.
        assertEquals("-Xmx4G -XX:+UseG1GC " + AGENT.get(0), LaunchProfileInstaller.mergeArgumentLine(line, AGENT));
        String merged = "-Xmx4G " + AGENT.get(0);
        // When the agent is already present, the very same String object comes back, not an equal
        // copy.
        assertSame(merged, LaunchProfileInstaller.mergeArgumentLine(merged, AGENT));
        // An older path of the same agent jar gives way; quoted arguments stay whole.
        assertEquals("\"-Dname=a b\" -Xmx2G " + AGENT.get(0), LaunchProfileInstaller.mergeArgumentLine(
                "-Dname=\"a b\" -javaagent:C:\\old\\lightspeed-bootstrap-agent.jar=debug -Xmx2G", AGENT));
        assertEquals("\"-javaagent:/a b/x.jar\"", LaunchProfileInstaller.mergeArgumentLine("", List.of("-javaagent:/a b/x.jar")));
    }

    @Test
    void prismInstanceGetsOverrideWithGlobalOrOwnArguments(@TempDir Path root) throws Exception {
        // The global config gives the instance folder, relative to the root, and the default JVM
        // arguments. An instance without its own arguments is expected to gain
        // `OverrideJavaArgs=true` and those defaults plus the agent.
        Files.writeString(root.resolve("prismlauncher.cfg"), "InstanceDir=instances\nJvmArgs=-Xmx4G\n");
        Path game = Files.createDirectories(root.resolve("instances/Pack/minecraft"));
        Path config = root.resolve("instances/Pack/instance.cfg");
        Files.writeString(config, "[General]\nname=Pack\n");
        assertTrue(LaunchProfileInstaller.install(game, AGENT).startsWith("Prism Launcher / MultiMC"));
        assertEquals("[General]\nname=Pack\nOverrideJavaArgs=true\nJvmArgs=-Xmx4G " + AGENT.get(0) + "\n", Files.readString(config));

        // An instance that already overrides keeps its CRLF line ends, and the agent is added
        // inside the existing quotes.
        Files.writeString(config, "ConfigVersion=1.2\r\nOverrideJavaArgs=true\r\nJvmArgs=\"-Xmx6G -Da=b\"\r\n");
        LaunchProfileInstaller.install(game, AGENT);
        assertEquals("ConfigVersion=1.2\r\nOverrideJavaArgs=true\r\nJvmArgs=\"-Xmx6G -Da=b " + AGENT.get(0) + "\"\r\n",
                Files.readString(config));
    }

    @Test
    void atLauncherAndOfficialProfilesAreMergedCurseForgeIsLeftAlone(@TempDir Path root) throws Exception {
        Path at = Files.createDirectories(root.resolve("at"));
        Files.writeString(at.resolve("instance.json"), "{\"id\":\"pack\",\"launcher\":{\"javaArguments\":\"-Xmx3G\"}}");
        assertTrue(LaunchProfileInstaller.install(at, AGENT).startsWith("ATLauncher"));
        assertEquals("-Xmx3G " + AGENT.get(0), read(at.resolve("instance.json")).getAsJsonObject("launcher")
                .get("javaArguments").getAsString());

        Path launcher = Files.createDirectories(root.resolve("official"));
        Path game = Files.createDirectories(launcher.resolve("games/neo"));
        // Two profiles point at the game directory; only `neo`, the more recently used one, is
        // expected to change. The profile without a `gameDir` must be left alone.
        Files.writeString(launcher.resolve("launcher_profiles.json"), """
                {"profiles": {
                  "old": {"gameDir": "%1$s", "lastUsed": "2024-01-01T00:00:00Z", "javaArgs": "-Xmx2G"},
                  "neo": {"gameDir": "%1$s", "lastUsed": "2025-06-01T00:00:00Z", "javaArgs": "-Xmx8G"},
                  "vanilla": {"lastUsed": "2026-01-01T00:00:00Z"}
                }}""".formatted(game.toString().replace("\\", "\\\\")));
        assertTrue(LaunchProfileInstaller.install(game, AGENT).startsWith("the Minecraft Launcher"));
        JsonObject profiles = read(launcher.resolve("launcher_profiles.json")).getAsJsonObject("profiles");
        assertEquals("-Xmx8G " + AGENT.get(0), profiles.getAsJsonObject("neo").get("javaArgs").getAsString());
        assertEquals("-Xmx2G", profiles.getAsJsonObject("old").get("javaArgs").getAsString());
        assertTrue(!profiles.getAsJsonObject("vanilla").has("javaArgs"));

        // Once this file is present, `locate` and `install` both return null, even though the
        // launcher profile still matches the game directory.
        Files.writeString(game.resolve("minecraftinstance.json"), "{}");
        assertNull(LaunchProfileInstaller.locate(game));
        assertNull(LaunchProfileInstaller.install(game, AGENT));
    }

    private static JsonObject read(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }
}
