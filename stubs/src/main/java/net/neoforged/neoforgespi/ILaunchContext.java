// Stand-in for the host (NeoForgeSPI), not its code: what FML hands its locators about the launch.
package net.neoforged.neoforgespi;

public interface ILaunchContext {
}
