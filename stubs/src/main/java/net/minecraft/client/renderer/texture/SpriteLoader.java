// Stand-in for the host (Minecraft), not its code: lays sprites out in one row and starts their
// mipmaps on the executor; the atlas is ready for upload when that task has finished.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceLocation;

public class SpriteLoader {
    public SpriteLoader.Preparations stitch(List<SpriteContents> contents, int mipLevel, Executor executor) {
        Map<ResourceLocation, TextureAtlasSprite> regions = new LinkedHashMap<>();
        int width = 0;
        int height = 0;
        for (SpriteContents sprite : contents) {
            regions.put(sprite.name(), new TextureAtlasSprite(sprite, width, 0));
            width += sprite.byMipLevel()[0].getWidth();
            height = Math.max(height, sprite.byMipLevel()[0].getHeight());
        }
        CompletableFuture<Void> mipmaps = CompletableFuture.runAsync(
                () -> regions.values().forEach(sprite -> sprite.contents().increaseMipLevel(mipLevel)), executor);
        TextureAtlasSprite missing = regions.isEmpty() ? null : regions.values().iterator().next();
        return new SpriteLoader.Preparations(width, height, mipLevel, missing, regions, mipmaps);
    }

    public record Preparations(int width, int height, int mipLevel, TextureAtlasSprite missing,
                               Map<ResourceLocation, TextureAtlasSprite> regions,
                               CompletableFuture<Void> readyForUpload) {
    }
}
