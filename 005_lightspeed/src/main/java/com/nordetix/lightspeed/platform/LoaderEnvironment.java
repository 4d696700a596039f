/*
 * Answers platform questions for the rest of the mod on NeoForge: the startup profile, fixed to
 * NEOFORGE here, the FML game directory, the running game version id, and whether a mod id is
 * loaded.
 */
package com.nordetix.lightspeed.platform;

import java.nio.file.Path;

import net.minecraft.SharedConstants;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

public final class LoaderEnvironment {
    public static final boolean CLEAN_LEGACY_CACHES = false;

    private LoaderEnvironment() {
    }

    public static StartupCachePlatform.Profile startupProfile() {
        return StartupCachePlatform.Profile.NEOFORGE;
    }

    public static Path gameDirectory() {
        return FMLPaths.GAMEDIR.get();
    }

    public static String gameVersion() {
        return SharedConstants.getCurrentVersion().getId();
    }

    public static boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }
}
