/*
 * Combines PackResources with the existence cache and lets a mod file be attached.
 */
package com.nordetix.lightspeed.interfaces;

import net.minecraft.server.packs.PackResources;
import net.minecraftforge.forgespi.locating.IModFile;

public interface IPathResourcePack extends PackResources, IPackResources {
    void setModFile(IModFile modFile);
}
