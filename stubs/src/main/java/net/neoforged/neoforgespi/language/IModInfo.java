// Stand-in for the host (NeoForgeSPI), not its code: one mod declared by a mod file.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();
}
