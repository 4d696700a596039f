// Stand-in for the host (NeoForgeSPI), not its code: a service that FML finds through ServiceLoader and
// asks for mod file candidates.
package net.neoforged.neoforgespi.locating;

import net.neoforged.neoforgespi.ILaunchContext;

public interface IModFileCandidateLocator {
    void findCandidates(ILaunchContext context, IDiscoveryPipeline pipeline);
}
