// Stand-in for the host (Minecraft), not its code: merger of two evenly divided unit ranges, on the
// least common multiple of their divisions.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleList;

public class DiscreteCubeMerger implements IndexMerger {
    private final int firstParts;
    private final int secondParts;
    private final CubePointRange result;

    public DiscreteCubeMerger(int firstParts, int secondParts) {
        this.firstParts = firstParts;
        this.secondParts = secondParts;
        int gcd = firstParts;
        for (int b = secondParts; b != 0; ) {
            int t = gcd % b;
            gcd = b;
            b = t;
        }
        this.result = new CubePointRange(firstParts / gcd * secondParts);
    }

    @Override
    public DoubleList getList() {
        return result;
    }

    @Override
    public boolean forMergedIndexes(IndexConsumer consumer) {
        int cells = result.size() - 1;
        for (int i = 0; i < cells; i++) {
            if (!consumer.merge((int) ((long) i * firstParts / cells), (int) ((long) i * secondParts / cells), i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int size() {
        return result.size();
    }
}
