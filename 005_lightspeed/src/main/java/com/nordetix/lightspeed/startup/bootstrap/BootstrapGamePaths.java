/*
 * Gives early bootstrap the instance game directory and lightspeed-common.toml inside FML's config
 * directory.
 */
package com.nordetix.lightspeed.startup.bootstrap;

import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

final class BootstrapGamePaths {
    private BootstrapGamePaths() {
    }

    static Path gameDirectory() {
        return FMLPaths.GAMEDIR.get();
    }

    static Path configFile() {
        return FMLPaths.CONFIGDIR.get().resolve("lightspeed-common.toml");
    }
}
