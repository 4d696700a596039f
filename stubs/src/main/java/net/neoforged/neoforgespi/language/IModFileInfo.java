// Stand-in for the host (NeoForgeSPI), not its code: the metadata of a loaded mod file.
package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();
}
