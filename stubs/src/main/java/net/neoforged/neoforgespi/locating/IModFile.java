// Stand-in for the host (NeoForgeSPI), not its code: a mod file found by a locator.
package net.neoforged.neoforgespi.locating;

import cpw.mods.jarhandling.SecureJar;

import java.nio.file.Path;
import java.util.List;

import net.neoforged.neoforgespi.language.IModInfo;

public interface IModFile {
    SecureJar getSecureJar();

    Path getFilePath();

    List<IModInfo> getModInfos();

    ModFileDiscoveryAttributes getDiscoveryAttributes();
}
