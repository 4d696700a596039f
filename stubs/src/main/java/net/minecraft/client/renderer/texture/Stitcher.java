// Stand-in for the host (Minecraft), not its code: orders texture holders largest first before they are placed
// on the atlas. Its comparator is built from three extractor lambdas in the static initializer (height, width,
// name), the shape StitcherComparatorTransformer rewrites.
package net.minecraft.client.renderer.texture;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public class Stitcher<T extends Stitcher.Entry> {
    private static final Comparator<Holder<?>> HOLDER_COMPARATOR = Comparator.<Holder<?>, Integer>comparing(holder -> -holder.height)
            .thenComparing(holder -> -holder.width)
            .thenComparing(holder -> holder.entry.name());

    private final List<Holder<T>> texturesToBeStitched = new ArrayList<>();

    public void registerSprite(T entry, int width, int height) {
        texturesToBeStitched.add(new Holder<>(entry, width, height));
    }

    /** The entries in placement order: tallest first, then widest, then by name. */
    public List<T> sortedEntries() {
        List<Holder<T>> holders = new ArrayList<>(texturesToBeStitched);
        holders.sort(HOLDER_COMPARATOR);
        List<T> entries = new ArrayList<>(holders.size());
        for (Holder<T> holder : holders) {
            entries.add(holder.entry);
        }
        return entries;
    }

    public interface Entry {
        ResourceLocation name();
    }

    public static final class Holder<T extends Entry> {
        public final T entry;
        public final int width;
        public final int height;

        public Holder(T entry, int width, int height) {
            this.entry = entry;
            this.width = width;
            this.height = height;
        }
    }
}
