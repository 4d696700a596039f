/*
 * Adds this mod's own JAR, located through BootstrapLocation.owner, to NeoForge mod discovery with
 * default attributes, and reports an incompatible file as an error rather than skipping it.
 */
package com.nordetix.lightspeed.startup.bootstrap;

import cpw.mods.jarhandling.JarContents;

import net.neoforged.neoforgespi.ILaunchContext;
import net.neoforged.neoforgespi.locating.IDiscoveryPipeline;
import net.neoforged.neoforgespi.locating.IModFileCandidateLocator;
import net.neoforged.neoforgespi.locating.IncompatibleFileReporting;
import net.neoforged.neoforgespi.locating.ModFileDiscoveryAttributes;

public final class BootstrapModLocator implements IModFileCandidateLocator {
    @Override
    public void findCandidates(ILaunchContext context, IDiscoveryPipeline pipeline) {
        pipeline.addJarContent(JarContents.of(BootstrapLocation.owner()), ModFileDiscoveryAttributes.DEFAULT, IncompatibleFileReporting.ERROR);
    }
}
