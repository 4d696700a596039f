// Stand-in for the host (Minecraft), not its code: a font provider over a set of code points.
package net.minecraft.client.gui.font.providers;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

public class UnihexProvider {
    private final int[] codePoints;

    public UnihexProvider(int[] codePoints) {
        this.codePoints = codePoints.clone();
    }

    /** Builds a new set on every call. */
    public IntSet getSupportedGlyphs() {
        return new IntOpenHashSet(codePoints);
    }
}
