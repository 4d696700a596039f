// Stand-in for the host (Minecraft), not its code: one resource pack.
package net.minecraft.server.packs;

import java.io.InputStream;

import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    /** A file at the pack's root (e.g. "pack.mcmeta"), or null when the pack has none. */
    IoSupplier<InputStream> getRootResource(String... elements);

    String packId();

    @Override
    default void close() {
    }
}
