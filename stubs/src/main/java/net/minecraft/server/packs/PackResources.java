// Stand-in for the host (Minecraft), not its code: one resource pack as the resource managers see it.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    /** A file at the pack's root (e.g. "pack.mcmeta"), or null when the pack has none. */
    IoSupplier<InputStream> getRootResource(String... elements);

    /** Null when the pack does not hold the resource. */
    IoSupplier<InputStream> getResource(PackType type, ResourceLocation location);

    /** Hands every resource of the namespace under the path (a folder) to the output. */
    void listResources(PackType type, String namespace, String path, ResourceOutput output);

    Set<String> getNamespaces(PackType type);

    String packId();

    @Override
    default void close() {
    }

    interface ResourceOutput extends BiConsumer<ResourceLocation, IoSupplier<InputStream>> {
    }
}
