/*
 * Base ModLauncher service for the early bootstrap. It pins the instance directory at construction
 * and refuses to load unless FML is present. It checks that FML's published game directory is that
 * same instance, and runs EarlyBootstrap once when scanning begins. The subclass supplies
 * transformers().
 */
package com.nordetix.lightspeed.startup.bootstrap;

import com.mojang.logging.LogUtils;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.IncompatibleEnvironmentException;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public abstract class EarlyBootstrapService implements ITransformationService {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Path instance;
    /**
     * compareAndSet lets only the first beginScanning call start the bootstrap.
     */
    private final AtomicBoolean bootstrapStarted = new AtomicBoolean();

    protected EarlyBootstrapService() {
        this.instance = BootstrapGamePaths.gameDirectory().toAbsolutePath().normalize();
    }

    @Override
    public String name() {
        return "lightspeed";
    }

    @Override
    public void onLoad(IEnvironment environment, Set<String> otherServices) throws IncompatibleEnvironmentException {
        if (!otherServices.contains("fml")) {
            throw new IncompatibleEnvironmentException("Lightspeed early bootstrap requires FML");
        }
    }

    @Override
    public void initialize(IEnvironment environment) {
        Path publishedGameDir = environment.getProperty(IEnvironment.Keys.GAMEDIR.get())
                .orElseThrow(() -> new IllegalStateException("FML did not publish the current game directory"));
        // Both sides are absolute and normalized, so a path such as dir/./ still matches dir.
        if (!publishedGameDir.toAbsolutePath().normalize().equals(instance)) {
            throw new IllegalStateException("FML service discovery and game arguments identify different instances");
        }
    }

    @Override
    public List<ITransformationService.Resource> beginScanning(IEnvironment environment) {
        if (bootstrapStarted.compareAndSet(false, true)) {
            try {
                EarlyBootstrap.start(instance, BootstrapGamePaths.configFile());
            } catch (Exception | LinkageError e) {
                System.setProperty("lightspeed.bootstrapAgent.failure", e.toString());
                LOGGER.error("Lightspeed early bootstrap activation failed", e);
            }
        }
        // This service contributes no extra resources.
        return List.of();
    }
}
