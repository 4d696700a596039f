/*
 * start resolves the instance root and its .lightspeed/bootstrap/runtime folder, clears version
 * folders there, then pre-indexes. A cleanup IOException is only logged, so indexing still runs,
 * while any indexing failure propagates to the caller.
 */
package com.nordetix.lightspeed.startup.bootstrap;

import com.nordetix.lightspeed.startup.bootstrap.index.EarlyZipResourceIndex;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Runs the early-startup work: removes leftover bootstrap agent payloads and
 * pre-indexes the instance's zip resources.
 */
public final class EarlyBootstrap {
    private static final Logger LOGGER = LogUtils.getLogger();

    private EarlyBootstrap() {
    }

    public static void start(Path gameDirectory, Path configFile) throws Exception {
        Path instance = gameDirectory.toAbsolutePath().normalize();
        Path runtime = instance.resolve(".lightspeed/bootstrap/runtime");
        // Read from a system property, false when unset, and used only to choose the log message.
        boolean agentActive = Boolean.getBoolean("lightspeed.bootstrapAgent.active");

        try {
            removePayloads(instance, runtime);
        } catch (IOException e) {
            LOGGER.warn("Failed to clean legacy Lightspeed bootstrap runtime directory {}", runtime, e);
        }

        EarlyZipResourceIndex.preindexInstance(instance);
        LOGGER.info(agentActive
                ? "Lightspeed early bootstrap initialized with JVM bootstrap agent active"
                : "Lightspeed early bootstrap initialized in loader-native mode (no JVM agent)");
    }

    private static void removePayloads(Path instance, Path runtime) throws IOException {
        // NOFOLLOW_LINKS makes a symlinked runtime folder fail this check, so nothing is done.
        if (!Files.isDirectory(runtime, LinkOption.NOFOLLOW_LINKS)) return;
        Path realInstance = instance.toRealPath();
        // Real paths are compared, so a runtime folder that resolves outside the instance through
        // links is refused before anything is deleted.
        if (!runtime.toRealPath().startsWith(realInstance)) {
            throw new IOException("The bootstrap runtime directory resolves outside the current instance: " + runtime);
        }
        try (Stream<Path> entries = Files.list(runtime)) {
            // Only entries named by exactly 64 lowercase hex characters are touched, and all other
            // entries stay.
            for (Path version : entries.filter(path -> path.getFileName().toString().matches("[0-9a-f]{64}"))
                    .toList()) {
                if (!Files.isDirectory(version, LinkOption.NOFOLLOW_LINKS)) continue;
                Path agent = version.resolve("lightspeed-bootstrap-agent.jar");
                if (Files.isRegularFile(agent, LinkOption.NOFOLLOW_LINKS)) Files.delete(agent);
                // Files.delete removes only an empty directory. A folder holding more than the
                // agent JAR throws DirectoryNotEmptyException, which stops the loop and ends in
                // start's warning.
                Files.delete(version);
            }
        }
    }
}
