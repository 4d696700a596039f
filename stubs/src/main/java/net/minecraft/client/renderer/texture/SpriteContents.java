// Stand-in for the host (Minecraft), not its code: one sprite's image and its mipmap levels.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.ResourceLocation;

public class SpriteContents {
    private final ResourceLocation name;
    private NativeImage[] byMipLevel;

    public SpriteContents(ResourceLocation name, NativeImage image) {
        this.name = name;
        this.byMipLevel = new NativeImage[] {image};
    }

    public ResourceLocation name() {
        return name;
    }

    public NativeImage[] byMipLevel() {
        return byMipLevel;
    }

    public void increaseMipLevel(int mipLevel) {
        byMipLevel = MipmapGenerator.generateMipLevels(byMipLevel, mipLevel);
    }
}
