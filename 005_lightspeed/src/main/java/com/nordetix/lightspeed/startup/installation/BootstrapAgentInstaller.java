package com.nordetix.lightspeed.startup.installation;

import com.nordetix.lightspeed.cache.persistence.AtomicFileWriter;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Sets the bootstrap agent up for the next launch, on the user's consent: stages the agent jar that the mod
 * bundles in the instance's agent directory and writes its -javaagent: argument into the launcher profile of
 * this instance ({@link LaunchProfileInstaller}). Where no profile can be written, the arguments are shown
 * for the user to add by hand.
 */
public final class BootstrapAgentInstaller {
    private static final Logger LOGGER = LogUtils.getLogger();
    static final String AGENT_JAR = "lightspeed-bootstrap-agent.jar";
    /** The profile written this run; null until then. */
    private static volatile String installedLauncher;
    private static volatile boolean installFailed;

    private BootstrapAgentInstaller() {
    }

    public static Path agentDirectory() {
        return FMLPaths.GAMEDIR.get().toAbsolutePath().normalize().resolve(".lightspeed/bootstrap/agent");
    }

    /**
     * The JVM arguments that load the agent, staging the bundled jar they name when it is not there yet; ""
     * while there is no agent jar to point at.
     */
    public static synchronized String manualJvmArguments() {
        try {
            if (!Files.isRegularFile(agentJar()) && !stageBundledJar()) {
                return "";
            }
        } catch (IOException exception) {
            LOGGER.warn("Lightspeed: could not stage the bootstrap agent jar at {}", agentJar(), exception);
            return "";
        }
        return LaunchProfileInstaller.mergeArgumentLine("", agentArguments());
    }

    public static synchronized void installFromUserConsent() {
        try {
            stageBundledJar();
            if (!Files.isRegularFile(agentJar())) {
                throw new IOException("No bootstrap agent jar to install at " + agentJar());
            }
            installedLauncher = LaunchProfileInstaller.install(FMLPaths.GAMEDIR.get(), agentArguments());
            installFailed = installedLauncher == null;
            if (installFailed) {
                LOGGER.warn("Lightspeed: no launcher profile of this instance to write the bootstrap agent into");
            } else {
                LOGGER.info("Lightspeed: bootstrap agent argument written to {}", installedLauncher);
            }
        } catch (Exception exception) {
            installFailed = true;
            LOGGER.warn("Lightspeed: could not write the bootstrap agent into the launcher profile", exception);
        }
    }

    /** True when the arguments must be added by hand: no agent jar, no writable profile, or writing failed. */
    public static boolean manualConfigurationRequired() {
        return installFailed || !Files.isRegularFile(agentJar()) && BootstrapAgentInstaller.class.getResource("/" + AGENT_JAR) == null
                || LaunchProfileInstaller.locate(FMLPaths.GAMEDIR.get()) == null;
    }

    /** The profile written this run, else the one that would be written ("" when none). */
    public static String installedLauncherDescription() {
        if (installedLauncher != null) {
            return installedLauncher;
        }
        LaunchProfileInstaller.Target target = LaunchProfileInstaller.locate(FMLPaths.GAMEDIR.get());
        return target == null ? "" : target.description();
    }

    /** Writes the agent jar the mod bundles into the agent directory; false when the mod bundles none. */
    private static boolean stageBundledJar() throws IOException {
        try (InputStream bundled = BootstrapAgentInstaller.class.getResourceAsStream("/" + AGENT_JAR)) {
            if (bundled == null) {
                return false;
            }
            AtomicFileWriter.write(agentJar(), bundled.readAllBytes());
            return true;
        }
    }

    private static Path agentJar() {
        return agentDirectory().resolve(AGENT_JAR);
    }

    private static List<String> agentArguments() {
        return List.of("-javaagent:" + agentJar());
    }
}
