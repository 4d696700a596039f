// Stand-in for the host (Minecraft), not its code: the packs of a reload, read together.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;

public interface ResourceManager {
    Set<String> getNamespaces();

    /** Every pack's copy of the file, lowest pack first. */
    List<Resource> getResourceStack(ResourceLocation location);

    Stream<PackResources> listPacks();
}
