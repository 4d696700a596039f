// Stand-in for the host (Minecraft), not its code: the packs of one namespace, later packs winning.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class FallbackResourceManager implements ResourceManager {
    public final List<PackEntry> fallbacks = new ArrayList<>();
    private final PackType type;
    private final String namespace;

    public FallbackResourceManager(PackType type, String namespace) {
        this.type = type;
        this.namespace = namespace;
    }

    public void push(PackResources resources) {
        push(resources, null);
    }

    public void push(PackResources resources, Predicate<ResourceLocation> filter) {
        fallbacks.add(new PackEntry(resources.packId(), resources, filter));
    }

    @Override
    public Set<String> getNamespaces() {
        return Set.of(namespace);
    }

    @Override
    public Stream<PackResources> listPacks() {
        return fallbacks.stream().map(PackEntry::resources).filter(Objects::nonNull);
    }

    @Override
    public List<Resource> getResourceStack(ResourceLocation location) {
        List<Resource> stack = new ArrayList<>();
        for (int i = 0; i < fallbacks.size(); i++) {
            PackEntry entry = fallbacks.get(i);
            if (entry.filter() != null) stack.removeIf(resource -> entry.isFiltered(location));
            PackResources pack = entry.resources();
            IoSupplier<InputStream> resource = pack == null ? null : pack.getResource(type, location);
            // Each copy in this stack takes its .mcmeta from the highest pack at or below its own;
            // in Minecraft each copy of a stack reads the .mcmeta of its own pack only.
            if (resource != null) stack.add(createResource(pack, location, resource, createStackMetadataFinder(location, i)));
        }
        return stack;
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        for (int i = fallbacks.size() - 1; i >= 0; i--) {
            PackEntry entry = fallbacks.get(i);
            PackResources pack = entry.resources();
            if (pack != null) {
                IoSupplier<InputStream> resource = pack.getResource(type, location);
                if (resource != null) {
                    return Optional.of(createResource(pack, location, resource, createStackMetadataFinder(location, i)));
                }
            }
            if (entry.isFiltered(location)) return Optional.empty();
        }
        return Optional.empty();
    }

    private static Resource createResource(PackResources pack, ResourceLocation location, IoSupplier<InputStream> resource,
                                           IoSupplier<ResourceMetadata> metadata) {
        return new Resource(pack, resource, metadata);
    }

    /** The ".mcmeta" of the location from the packs at stackSize and below, the highest first. */
    private IoSupplier<ResourceMetadata> createStackMetadataFinder(ResourceLocation location, int stackSize) {
        return () -> {
            ResourceLocation metadataLocation = ResourceLocation.tryBuild(location.getNamespace(), location.getPath() + ".mcmeta");
            // The .mcmeta is kept as raw text, and no pack's filter ends this search; Minecraft
            // parses it as JSON and stops at the first pack whose filter matches the .mcmeta id.
            for (int i = Math.min(stackSize, fallbacks.size() - 1); i >= 0; i--) {
                PackResources pack = fallbacks.get(i).resources();
                IoSupplier<InputStream> metadata = pack == null ? null : pack.getResource(type, metadataLocation);
                if (metadata != null) {
                    try (InputStream in = metadata.get()) {
                        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                        return () -> text;
                    }
                }
            }
            return ResourceMetadata.EMPTY;
        };
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String startingPath, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> listing = new TreeMap<>();
        for (int i = 0; i < fallbacks.size(); i++) {
            PackEntry entry = fallbacks.get(i);
            if (entry.filter() != null) listing.keySet().removeIf(entry::isFiltered);
            PackResources pack = entry.resources();
            if (pack == null) continue;
            int position = i;
            pack.listResources(type, namespace, startingPath, (location, resource) -> {
                if (filter.test(location) && !location.getPath().endsWith(".mcmeta")) {
                    listing.put(location, createResource(pack, location, resource, createStackMetadataFinder(location, position)));
                }
            });
        }
        return listing;
    }

    @Override
    public Map<ResourceLocation, List<Resource>> listResourceStacks(String startingPath, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, List<Resource>> listing = new TreeMap<>();
        for (int i = 0; i < fallbacks.size(); i++) {
            listPackResources(fallbacks.get(i), i, startingPath, filter, listing);
        }
        return listing;
    }

    private void listPackResources(PackEntry entry, int position, String startingPath, Predicate<ResourceLocation> filter,
                                   Map<ResourceLocation, List<Resource>> listing) {
        if (entry.filter() != null) listing.keySet().removeIf(entry::isFiltered);
        PackResources pack = entry.resources();
        if (pack == null) return;
        pack.listResources(type, namespace, startingPath, (location, resource) -> {
            if (filter.test(location) && !location.getPath().endsWith(".mcmeta")) {
                listing.computeIfAbsent(location, ignored -> new ArrayList<>())
                        .add(createResource(pack, location, resource, createStackMetadataFinder(location, position)));
            }
        });
    }

    /** One pack of the stack; the filter hides resources of the packs below it. */
    public record PackEntry(String name, PackResources resources, Predicate<ResourceLocation> filter) {
        public boolean isFiltered(ResourceLocation location) {
            return filter != null && filter.test(location);
        }
    }
}
