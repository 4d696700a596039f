// Stand-in for the host (Minecraft), not its code: the resource manager of one reload over a list of packs.
package net.minecraft.server.packs.resources;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements ResourceManager, AutoCloseable {
    private final Map<String, FallbackResourceManager> namespacedManagers;
    private final List<PackResources> packs;

    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.packs = List.copyOf(packs);
        Map<String, FallbackResourceManager> managers = new HashMap<>();
        for (PackResources pack : packs) {
            for (String namespace : pack.getNamespaces(type)) {
                // Every pack is pushed without a filter; Minecraft reads each pack's filter
                // section from its pack.mcmeta and passes it here, so a pack can hide files of the
                // packs below it.
                managers.computeIfAbsent(namespace, ignored -> new FallbackResourceManager(type, namespace)).push(pack);
            }
        }
        this.namespacedManagers = managers;
    }

    @Override
    public Set<String> getNamespaces() {
        return namespacedManagers.keySet();
    }

    @Override
    public Stream<PackResources> listPacks() {
        return packs.stream();
    }

    @Override
    public List<Resource> getResourceStack(ResourceLocation location) {
        FallbackResourceManager manager = namespacedManagers.get(location.getNamespace());
        return manager == null ? List.of() : manager.getResourceStack(location);
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        FallbackResourceManager manager = namespacedManagers.get(location.getNamespace());
        return manager == null ? Optional.empty() : manager.getResource(location);
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> merged = new TreeMap<>();
        for (FallbackResourceManager manager : namespacedManagers.values()) {
            merged.putAll(manager.listResources(path, filter));
        }
        return merged;
    }

    @Override
    public Map<ResourceLocation, List<Resource>> listResourceStacks(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, List<Resource>> merged = new TreeMap<>();
        for (FallbackResourceManager manager : namespacedManagers.values()) {
            merged.putAll(manager.listResourceStacks(path, filter));
        }
        return merged;
    }

    @Override
    public void close() {
        packs.forEach(PackResources::close);
    }
}
