// Stand-in for the host (Minecraft), not its code: a model ready to render (no rendering here).
package net.minecraft.client.resources.model;

public interface BakedModel {
}
