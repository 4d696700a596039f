/*
 * Builds one mod file's containers; ModContainerPreparation may call it from several threads.
 */
package com.nordetix.lightspeed.startup.loading;

import java.util.List;

import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.forgespi.locating.IModFile;

public interface ModLoaderBridge {
    List<ModContainer> lightspeed$buildMods(IModFile modFile);
}
