// Stand-in for the host (NeoForgeSPI), not its code: where a mod file was found (the jar it is nested
// in, the locator that found it).
package net.neoforged.neoforgespi.locating;

public record ModFileDiscoveryAttributes(IModFile parent, IModFileCandidateLocator locator) {
    public static final ModFileDiscoveryAttributes DEFAULT = new ModFileDiscoveryAttributes(null, null);
}
