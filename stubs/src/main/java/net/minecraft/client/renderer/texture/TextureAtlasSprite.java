// Stand-in for the host (Minecraft), not its code: a sprite placed on an atlas (only its contents are read).
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    private final SpriteContents contents;

    public TextureAtlasSprite(SpriteContents contents, int x, int y) {
        this.contents = contents;
    }

    public SpriteContents contents() {
        return contents;
    }
}
