// Stand-in for the host (NeoForgeSPI), not its code: FML's mod discovery, which locators hand candidates to.
package net.neoforged.neoforgespi.locating;

import cpw.mods.jarhandling.JarContents;

public interface IDiscoveryPipeline {
    void addJarContent(JarContents contents, ModFileDiscoveryAttributes attributes, IncompatibleFileReporting reporting);
}
