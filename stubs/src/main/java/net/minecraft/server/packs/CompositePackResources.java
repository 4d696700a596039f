// Stand-in for the host (Minecraft), not its code: a primary pack with overlay packs stacked over it
// (the later a pack in the stack, the higher it wins).
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

public class CompositePackResources implements PackResources {
    private final PackResources primaryPackResources;
    private final List<PackResources> packResourcesStack;

    public CompositePackResources(PackResources primaryPackResources, List<PackResources> overlays) {
        this.primaryPackResources = primaryPackResources;
        List<PackResources> stack = new ArrayList<>(overlays.size() + 1);
        for (int i = overlays.size() - 1; i >= 0; i--) stack.add(overlays.get(i));
        stack.add(primaryPackResources);
        this.packResourcesStack = List.copyOf(stack);
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... elements) {
        return primaryPackResources.getRootResource(elements);
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
        for (PackResources pack : packResourcesStack) {
            IoSupplier<InputStream> resource = pack.getResource(type, location);
            if (resource != null) return resource;
        }
        return null;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        Map<ResourceLocation, IoSupplier<InputStream>> merged = new HashMap<>();
        for (int i = packResourcesStack.size() - 1; i >= 0; i--) {
            packResourcesStack.get(i).listResources(type, namespace, path, merged::put);
        }
        merged.forEach(output);
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new HashSet<>();
        for (PackResources pack : packResourcesStack) namespaces.addAll(pack.getNamespaces(type));
        return namespaces;
    }

    @Override
    public String packId() {
        return primaryPackResources.packId();
    }

    @Override
    public void close() {
        packResourcesStack.forEach(PackResources::close);
    }
}
