// Stand-in for the host (NeoForgeSPI), not its code: how discovery reports a candidate it cannot load.
package net.neoforged.neoforgespi.locating;

public enum IncompatibleFileReporting {
    ERROR
}
