// Stand-in for the host (Minecraft), not its code: the packs of a reload, read together.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;

public interface ResourceManager {
    Set<String> getNamespaces();

    /** Every pack's copy of the file, lowest pack first. */
    List<Resource> getResourceStack(ResourceLocation location);

    Stream<PackResources> listPacks();

    /** The copy of the highest pack holding the file. */
    Optional<Resource> getResource(ResourceLocation location);

    /** The files under the folder whose ids pass the filter, each from the highest pack holding it. */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);

    /** The files under the folder whose ids pass the filter, every pack's copy, lowest pack first. */
    Map<ResourceLocation, List<Resource>> listResourceStacks(String path, Predicate<ResourceLocation> filter);
}
