// Stand-in for the host (Minecraft), not its code: the ".mcmeta" sidecar of a resource, kept as its raw text.
package net.minecraft.server.packs.resources;

public interface ResourceMetadata {
    ResourceMetadata EMPTY = () -> "";

    String rawText();
}
