/*
 * Edits and detects per-launcher instance settings. For Prism/MultiMC instance INI text,
 * enablePrismOverrideWithGlobalArgs first validates the layout. It then finds the global config
 * whose instance directory holds this instance and writes OverrideJavaArgs=true plus a copy of
 * that config's JvmArgs into [General]. decodePrismValue and encodePrismValue translate values
 * between the legacy quoting rules and those of ConfigVersion 1.2/1.3. tryUpdateAtLauncher merges
 * desired arguments into an ATLauncher instance.json, and the remaining checks look for CurseForge
 * and BakaXL marker files.
 */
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Launcher-specific helpers for Prism/MultiMC, ATLauncher, CurseForge and BakaXL installations.
 */
final class ExtendedLauncherProfiles {
    /**
     * HTML escaping is off, so characters such as '=' and '<' in JVM arguments are written
     * literally rather than as Unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
    private static final List<String> PRISM_GLOBAL_CONFIGS = List.of("prismlauncher.cfg", "multimc.cfg", "polymc.cfg");

    private ExtendedLauncherProfiles() {
    }

    /**
     * Returns rewritten text without writing any file. Lines are rejoined with CRLF if the input
     * contains any CRLF, otherwise LF, and the result ends with exactly one separator.
     */
    static String enablePrismOverrideWithGlobalArgs(Path instanceConfig, String content) throws Exception {
        validatePrismInstanceSettings(instanceConfig, content);
        String lineSeparator = content.contains("\r\n") ? "\r\n" : "\n";
        // The -1 limit keeps trailing empty strings; removing the last one undoes the final
        // newline, so "a\nb\n" becomes [a, b] and rejoins as "a\nb\n" without an added blank line.
        List<String> lines = new ArrayList<>(List.of(content.split("\\R", -1)));
        if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        int overrideIndex = -1;
        int jvmArgsIndex = -1;
        // Existing entries are found so they can be replaced in place; validation already allows
        // at most one of each.
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.startsWith("OverrideJavaArgs=")) {
                if (overrideIndex >= 0) {
                    throw new IOException("Multiple OverrideJavaArgs entries in " + instanceConfig);
                }
                overrideIndex = i;
            } else if (line.startsWith("JvmArgs=")) {
                if (jvmArgsIndex >= 0) {
                    throw new IOException("Multiple JvmArgs entries in " + instanceConfig);
                }
                jvmArgsIndex = i;
            }
        }

        // The inherited value is decoded under the global file's format and re-encoded under the
        // instance file's format, which may differ.
        String inherited = findGlobalPrismJvmArgs(instanceConfig);
        String encoded = encodePrismValue(instanceConfig, inherited);
        if (overrideIndex >= 0) {
            lines.set(overrideIndex, "OverrideJavaArgs=true");
        }
        if (jvmArgsIndex >= 0) {
            lines.set(jvmArgsIndex, "JvmArgs=" + encoded);
        }
        // Missing entries go at the end of [General]; OverrideJavaArgs is inserted first, so it
        // precedes JvmArgs.
        if (overrideIndex < 0) {
            insertPrismGeneralSetting(lines, "OverrideJavaArgs=true");
        }
        if (jvmArgsIndex < 0) {
            insertPrismGeneralSetting(lines, "JvmArgs=" + encoded);
        }
        return String.join(lineSeparator, lines) + lineSeparator;
    }

    /**
     * Returns null when instance.json is absent or not recognisable as ATLauncher's. Returns false
     * when the merge leaves javaArguments unchanged and nothing is written, and true after the
     * file is rewritten.
     */
    static Boolean tryUpdateAtLauncher(Path gameDirectory, List<String> desiredArguments)
            throws Exception {
        Path instanceFile = gameDirectory.resolve("instance.json");
        if (!Files.isRegularFile(instanceFile)) return null;
        String content = Files.readString(instanceFile, StandardCharsets.UTF_8);
        JsonElement parsed = JsonParser.parseString(content);
        if (!parsed.isJsonObject()) return null;
        JsonObject root = parsed.getAsJsonObject();
        if (!root.has("launcher") || !root.get("launcher").isJsonObject()) return null;
        JsonObject launcher = root.getAsJsonObject("launcher");
        if (!root.has("id") && !launcher.has("javaArguments")
                && !launcher.has("loaderVersion")) return null;

        // A missing or non-primitive javaArguments counts as empty and is replaced by the merged
        // string.
        String existing = launcher.has("javaArguments")
                && launcher.get("javaArguments").isJsonPrimitive()
                ? launcher.get("javaArguments").getAsString() : "";
        String updated = LaunchProfileInstaller.mergeArgumentLine(existing, desiredArguments);
        if (updated.equals(existing)) return false;
        launcher.addProperty("javaArguments", updated);
        // The whole tree is reserialised pretty-printed, ending with the platform line separator,
        // so the original formatting is not kept.
        AtomicFileWriter.write(instanceFile,
                (GSON.toJson(root) + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
        return true;
    }

    /**
     * True if the official profiles file sits in a directory named Install (any case), or if
     * minecraftinstance.json is in the game directory or one of its three nearest ancestors.
     */
    static boolean isCurseForgeInstance(Path gameDirectory, Path officialProfilesFile) {
        if (officialProfilesFile != null && officialProfilesFile.getParent() != null
                && "Install".equalsIgnoreCase(officialProfilesFile.getParent().getFileName().toString())) return true;
        Path current = gameDirectory.toAbsolutePath().normalize();
        for (int depth = 0; current != null && depth < 4;
             current = current.getParent(), depth++) {
            if (Files.isRegularFile(current.resolve("minecraftinstance.json"))) return true;
        }
        return false;
    }

    static boolean isBakaXlPresent(Path gameDirectory, String versionId) {
        Path normalized = gameDirectory.toAbsolutePath().normalize();
        if (Files.isRegularFile(normalized.resolve("BakaXL_VerInfo.json"))) {
            return true;
        }
        if (versionId != null && !versionId.isBlank()
                && Files.isRegularFile(normalized.resolve("versions")
                .resolve(versionId).resolve("BakaXL_VerInfo.json"))) {
            return true;
        }
        return Files.isDirectory(normalized.resolve("BakaXL"));
    }

    /**
     * Candidates are each global config name in the instance directory and its four nearest
     * ancestors, followed by fixed locations under APPDATA and the user home. The LinkedHashSet
     * drops repeated paths and keeps that order.
     */
    private static String findGlobalPrismJvmArgs(Path instanceConfig) throws IOException {
        Set<Path> candidates = new LinkedHashSet<>();
        Path current = instanceConfig.toAbsolutePath().normalize().getParent();
        for (int depth = 0; current != null && depth < 5;
             current = current.getParent(), depth++) {
            for (String name : PRISM_GLOBAL_CONFIGS) {
                candidates.add(current.resolve(name));
            }
        }
        String appData = System.getenv("APPDATA");
        if (appData != null && !appData.isBlank()) {
            candidates.add(Path.of(appData, "PrismLauncher", "prismlauncher.cfg"));
            candidates.add(Path.of(appData, "MultiMC", "multimc.cfg"));
        }
        String userHome = System.getProperty("user.home");
        if (userHome != null && !userHome.isBlank()) {
            candidates.add(Path.of(userHome, ".local", "share", "PrismLauncher",
                    "prismlauncher.cfg"));
        }

        // For /x/instances/Foo/instance.cfg, the instance directory is /x/instances/Foo and the
        // instances directory is /x/instances.
        Path instanceDirectory = instanceConfig.toAbsolutePath().normalize().getParent();
        Path instancesDirectory = instanceDirectory == null ? null : instanceDirectory.getParent();
        if (instancesDirectory == null) {
            throw new IOException("Cannot identify the instance directory for " + instanceConfig);
        }
        Path matchedConfig = null;
        String matchedArgs = null;
        // A candidate matches when its InstanceDir (default "instances"), resolved against the
        // candidate's own directory, is the instances directory; /x/prismlauncher.cfg without
        // InstanceDir matches the example. Two distinct matching files throw, and so does finding
        // none. A match without JvmArgs yields an empty string.
        for (Path candidate : candidates) {
            if (!Files.isRegularFile(candidate)) continue;
            String configuredInstances = readIniProperty(candidate, "InstanceDir");
            if (configuredInstances == null) {
                configuredInstances = "instances";
            } else {
                configuredInstances = decodePrismValue(candidate, configuredInstances);
            }
            if (configuredInstances.isBlank()) continue;
            Path configuredDirectory;
            try {
                configuredDirectory = candidate.getParent().resolve(configuredInstances).normalize();
            } catch (RuntimeException exception) {
                continue;
            }
            if (!Files.isDirectory(configuredDirectory)
                    || !Files.isSameFile(instancesDirectory, configuredDirectory)) continue;
            if (matchedConfig != null && !Files.isSameFile(matchedConfig, candidate)) {
                throw new IOException("Multiple launcher configurations claim instance directory "
                        + instancesDirectory);
            }
            String args = readIniProperty(candidate, "JvmArgs");
            matchedConfig = candidate;
            matchedArgs = args == null ? "" : decodePrismValue(candidate, args);
        }
        if (matchedConfig == null) {
            throw new IOException(
                    "Cannot identify the global Prism/MultiMC configuration for " + instanceConfig);
        }
        return matchedArgs;
    }

    /**
     * Legacy files accept escaped backslash, quote and '#', treat quotes as plain characters, and
     * strip one outer quote pair only if the value holds '=', ',' or ';'. In 1.2/1.3 files an
     * unescaped quote toggles quoting and is dropped, and an unquoted ',' or ';' is rejected, so a
     * quoted "-Xmx4G, -Da=b" decodes to -Xmx4G, -Da=b. Both formats reject a raw '#', a leading
     * '@' and line breaks.
     */
    static String decodePrismValue(Path file, String encoded) throws IOException {
        boolean legacy = legacyPrismFormat(file);
        StringBuilder value = new StringBuilder(encoded.length());
        boolean quoted = false;
        for (int i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(i);
            if (c == '\\') {
                i++;
                if (i >= encoded.length()) throw new IOException("Incomplete INI escape in " + file);
                char escaped = encoded.charAt(i);
                if (escaped != '\\' && escaped != '"' && (!legacy || escaped != '#')) {
                    throw new IOException("Unsupported INI escape in " + file);
                }
                value.append(escaped);
            } else if (!legacy && c == '"') {
                quoted = !quoted;
            } else if (c == '#' || !legacy
                    && !quoted && (c == ',' || c == ';')) {
                throw new IOException("Unsupported INI value syntax in " + file);
            } else {
                value.append(c);
            }
        }
        if (quoted) throw new IOException("Unterminated INI string in " + file);
        String decoded = value.toString();
        if (legacy && decoded.length() >= 2 && decoded.startsWith("\"")
                && decoded.endsWith("\"") && (decoded.indexOf('=') >= 0
                || decoded.indexOf(',') >= 0 || decoded.indexOf(';') >= 0)) {
            decoded = decoded.substring(1, decoded.length() - 1);
        }
        if (decoded.startsWith("@") || decoded.indexOf('\n') >= 0 || decoded.indexOf('\r') >= 0) {
            throw new IOException("Unsupported INI value in " + file);
        }
        return decoded;
    }

    /**
     * Escapes backslashes and quotes, then wraps the value in quotes unless the file is legacy and
     * the value has no '=', ',' or ';'. For example, -Xmx4G stays bare in a legacy file but
     * becomes "-Xmx4G" in a 1.2/1.3 file.
     */
    static String encodePrismValue(Path file, String value) throws IOException {
        boolean legacy = legacyPrismFormat(file);
        if (value.startsWith("@") || value.indexOf('#') >= 0
                || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
            throw new IOException("Unsupported INI value in " + file);
        }
        String escaped = value.replace("\\", "\\\\").replace("\"", "\\\"");
        if (legacy && value.indexOf('=') < 0 && value.indexOf(',') < 0 && value.indexOf(';') < 0) {
            return escaped;
        }
        return '"' + escaped + '"';
    }

    /**
     * ConfigVersion is read raw from the general section: absent means legacy, 1.2 or 1.3 means
     * the newer rules, and any other value throws.
     */
    private static boolean legacyPrismFormat(Path file) throws IOException {
        String version = readGeneralIniProperty(file, "ConfigVersion");
        if (version == null) return true;
        if (version.equals("1.2") || version.equals("1.3")) return false;
        throw new IOException("Unsupported Prism INI ConfigVersion " + version + " in " + file);
    }

    /**
     * Lines before any header count as general. Headers may not have surrounding whitespace, which
     * lets insertPrismGeneralSetting find "[General]" by exact match. OverrideJavaArgs and JvmArgs
     * must sit in the general section, start at column zero, have no space before '=' and appear
     * at most once each.
     */
    static void validatePrismInstanceSettings(Path file, String content) throws IOException {
        boolean general = true;
        boolean seenOverride = false;
        boolean seenJvmArgs = false;
        for (String raw : content.split("\\R")) {
            String line = raw.trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                if (!raw.equals(line)) {
                    throw new IOException("Unsupported INI section syntax in " + file);
                }
                general = line.equals("[General]");
                continue;
            }
            if (line.startsWith("#") || line.startsWith(";")) continue;
            int separator = line.indexOf('=');
            if (separator < 0) continue;
            String key = line.substring(0, separator).trim();
            if ((key.equals("OverrideJavaArgs") || key.equals("JvmArgs"))
                    && (!general || !raw.startsWith(key + "="))) {
                throw new IOException("Unsupported " + key + " entry in " + file);
            }
            if (key.equals("OverrideJavaArgs")) {
                if (seenOverride) throw new IOException("Multiple OverrideJavaArgs entries in " + file);
                seenOverride = true;
            } else if (key.equals("JvmArgs")) {
                if (seenJvmArgs) throw new IOException("Multiple JvmArgs entries in " + file);
                seenJvmArgs = true;
            }
        }
    }

    /**
     * Adds the setting as the last line of [General], just before the next header. If other
     * sections exist but [General] does not, a new [General] and the setting go at the top; the
     * second add(0) pushes the setting below the header. A file with no headers gets the setting
     * appended.
     */
    static void insertPrismGeneralSetting(List<String> lines, String setting) {
        int general = lines.indexOf("[General]");
        if (general >= 0) {
            int index = general + 1;
            while (index < lines.size()
                    && (!lines.get(index).startsWith("[") || !lines.get(index).endsWith("]"))) {
                index++;
            }
            lines.add(index, setting);
        } else if (lines.stream().anyMatch(line -> line.startsWith("[") && line.endsWith("]"))) {
            lines.add(0, setting);
            lines.add(0, "[General]");
        } else {
            lines.add(setting);
        }
    }

    /**
     * Legacy files are searched in every section, newer ones only in the general section.
     */
    private static String readIniProperty(Path file, String key) throws IOException {
        return readIniProperty(file, key, readGeneralIniProperty(file, "ConfigVersion") == null);
    }

    private static String readGeneralIniProperty(Path file, String key) throws IOException {
        return readIniProperty(file, key, false);
    }

    /**
     * Returns the trimmed, still-encoded text after the first '=', or null if the key is absent; a
     * second matching entry throws.
     */
    private static String readIniProperty(Path file, String key, boolean legacy)
            throws IOException {
        String content = Files.readString(file, StandardCharsets.UTF_8);
        boolean general = true;
        String value = null;
        for (String raw : content.split("\\R")) {
            String line = raw.trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                general = line.equals("[General]");
                continue;
            }
            if (!(legacy || general) || line.startsWith("#") || line.startsWith(";")) continue;
            int separator = line.indexOf('=');
            if (separator < 0 || !line.substring(0, separator).trim().equals(key)) continue;
            if (value != null) throw new IOException("Multiple " + key + " entries in " + file);
            value = line.substring(separator + 1).trim();
        }
        return value;
    }
}
