package com.nordetix.lightspeed.startup.installation;

import com.nordetix.lightspeed.cache.persistence.AtomicFileWriter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Writes JVM arguments into the launch profile of the launcher that starts this instance: Prism/MultiMC
 * (instance.cfg), ATLauncher (instance.json) or the official launcher (launcher_profiles.json). CurseForge and
 * BakaXL keep the arguments in their own settings, so those are left to the user.
 */
final class LaunchProfileInstaller {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    enum Kind {
        PRISM("Prism Launcher / MultiMC"),
        AT_LAUNCHER("ATLauncher"),
        OFFICIAL("the Minecraft Launcher");

        private final String label;

        Kind(String label) {
            this.label = label;
        }
    }

    record Target(Kind kind, Path file) {
        String description() {
            return kind.label + " (" + file + ")";
        }
    }

    private LaunchProfileInstaller() {
    }

    /** The profile file this instance launches from, or null when there is none to write. */
    static Target locate(Path gameDirectory) {
        Path game = gameDirectory.toAbsolutePath().normalize();
        // Prism/MultiMC keep instance.cfg next to the instance's game folder (minecraft or .minecraft).
        if (game.getParent() != null && Files.isRegularFile(game.getParent().resolve("instance.cfg"))) {
            return new Target(Kind.PRISM, game.getParent().resolve("instance.cfg"));
        }
        if (Files.isRegularFile(game.resolve("instance.json"))) {
            return new Target(Kind.AT_LAUNCHER, game.resolve("instance.json"));
        }
        Path profiles = officialProfiles(game);
        if (ExtendedLauncherProfiles.isCurseForgeInstance(game, profiles) || ExtendedLauncherProfiles.isBakaXlPresent(game, null)) {
            return null;
        }
        return profiles == null ? null : new Target(Kind.OFFICIAL, profiles);
    }

    /** Writes the arguments into the located profile; returns its description, or null when none fits. */
    static String install(Path gameDirectory, List<String> arguments) throws Exception {
        Target target = locate(gameDirectory);
        if (target == null) {
            return null;
        }
        switch (target.kind()) {
            case PRISM -> {
                String content = Files.readString(target.file(), StandardCharsets.UTF_8);
                String updated = updatePrism(target.file(), content, arguments);
                if (!updated.equals(content)) {
                    AtomicFileWriter.write(target.file(), updated.getBytes(StandardCharsets.UTF_8));
                }
            }
            case AT_LAUNCHER -> {
                if (ExtendedLauncherProfiles.tryUpdateAtLauncher(gameDirectory.toAbsolutePath().normalize(), arguments) == null) {
                    return null;
                }
            }
            case OFFICIAL -> {
                if (!updateOfficial(target.file(), gameDirectory.toAbsolutePath().normalize(), arguments)) {
                    return null;
                }
            }
        }
        return target.description();
    }

    /**
     * Adds each wanted argument the line lacks after the existing ones; an older -javaagent: of the same jar
     * name (another path) gives way to it. The line comes back as it was when nothing is missing; otherwise
     * the arguments are joined by single spaces, quoted where they hold whitespace.
     */
    static String mergeArgumentLine(String existing, List<String> desiredArguments) {
        List<String> tokens = tokenize(existing);
        List<String> merged = new ArrayList<>(tokens);
        for (String argument : desiredArguments) {
            if (merged.contains(argument)) continue;
            String jar = agentJarName(argument);
            merged.removeIf(token -> jar != null && jar.equals(agentJarName(token)));
            merged.add(argument);
        }
        if (merged.equals(tokens)) return existing;
        return merged.stream()
                .map(token -> token.chars().anyMatch(Character::isWhitespace) ? '"' + token + '"' : token)
                .collect(Collectors.joining(" "));
    }

    /** Splits at whitespace outside double quotes; the quotes themselves are dropped. */
    private static List<String> tokenize(String line) {
        List<String> tokens = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        boolean quoted = false;
        boolean started = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                started = true;
            } else if (!quoted && Character.isWhitespace(c)) {
                if (started) tokens.add(token.toString());
                token.setLength(0);
                started = false;
            } else {
                token.append(c);
                started = true;
            }
        }
        if (started) tokens.add(token.toString());
        return tokens;
    }

    /** "-javaagent:/a/b/x.jar=opts" gives "x.jar"; null for other arguments. */
    private static String agentJarName(String argument) {
        if (!argument.startsWith("-javaagent:")) return null;
        String path = argument.substring("-javaagent:".length()).split("=", 2)[0];
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    /** Merges into JvmArgs; an instance that inherits the global arguments gets them copied in first. */
    static String updatePrism(Path instanceConfig, String content, List<String> arguments) throws Exception {
        if (content.lines().noneMatch(line -> line.strip().equals("OverrideJavaArgs=true"))) {
            content = ExtendedLauncherProfiles.enablePrismOverrideWithGlobalArgs(instanceConfig, content);
        } else {
            ExtendedLauncherProfiles.validatePrismInstanceSettings(instanceConfig, content);
        }
        String separator = content.contains("\r\n") ? "\r\n" : "\n";
        List<String> lines = new ArrayList<>(content.lines().toList());
        int index = -1;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith("JvmArgs=")) index = i;
        }
        String existing = index < 0 ? ""
                : ExtendedLauncherProfiles.decodePrismValue(instanceConfig, lines.get(index).substring("JvmArgs=".length()).trim());
        String line = "JvmArgs=" + ExtendedLauncherProfiles.encodePrismValue(instanceConfig, mergeArgumentLine(existing, arguments));
        if (index < 0) {
            ExtendedLauncherProfiles.insertPrismGeneralSetting(lines, line);
        } else {
            lines.set(index, line);
        }
        return String.join(separator, lines) + separator;
    }

    /**
     * Merges into javaArgs of the profile that uses this game directory (a profile without gameDir uses the
     * launcher's own folder); among several, the one used last. False when no profile uses it.
     */
    private static boolean updateOfficial(Path file, Path game, List<String> arguments) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        if (!root.has("profiles") || !root.get("profiles").isJsonObject()) return false;
        JsonObject chosen = null;
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("profiles").entrySet()) {
            if (!entry.getValue().isJsonObject()) continue;
            JsonObject profile = entry.getValue().getAsJsonObject();
            Path dir = profile.has("gameDir") ? file.getParent().resolve(profile.get("gameDir").getAsString()) : file.getParent();
            if (!dir.toAbsolutePath().normalize().equals(game)) continue;
            if (chosen == null || lastUsed(profile).compareTo(lastUsed(chosen)) > 0) chosen = profile;
        }
        if (chosen == null) return false;
        String existing = chosen.has("javaArgs") ? chosen.get("javaArgs").getAsString() : "";
        String merged = mergeArgumentLine(existing, arguments);
        if (!merged.equals(existing)) {
            chosen.addProperty("javaArgs", merged);
            AtomicFileWriter.write(file, (GSON.toJson(root) + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
        }
        return true;
    }

    private static String lastUsed(JsonObject profile) {
        return profile.has("lastUsed") ? profile.get("lastUsed").getAsString() : "";
    }

    /**
     * launcher_profiles.json in the game directory or one of its three nearest ancestors, else in the
     * official launcher's default folder; null when there is none.
     */
    private static Path officialProfiles(Path game) {
        Path current = game;
        for (int depth = 0; current != null && depth < 4; current = current.getParent(), depth++) {
            if (Files.isRegularFile(current.resolve("launcher_profiles.json"))) return current.resolve("launcher_profiles.json");
        }
        String appData = System.getenv("APPDATA");
        String home = System.getProperty("user.home", "");
        Path folder = appData != null && !appData.isBlank() ? Path.of(appData, ".minecraft")
                : System.getProperty("os.name", "").startsWith("Mac") ? Path.of(home, "Library", "Application Support", "minecraft")
                : Path.of(home, ".minecraft");
        return Files.isRegularFile(folder.resolve("launcher_profiles.json")) ? folder.resolve("launcher_profiles.json") : null;
    }
}
