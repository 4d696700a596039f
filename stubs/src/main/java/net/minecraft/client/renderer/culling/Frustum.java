// Stand-in for the host (Minecraft), not its code: the camera's view volume, here only passed along.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
