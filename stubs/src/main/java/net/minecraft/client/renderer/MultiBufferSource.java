// Stand-in for the host (Minecraft), not its code: the vertex buffers a renderer draws into, here only passed along.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
