// Stand-in for the host (Minecraft), not its code: the merged coordinate list of two shapes on one axis,
// reporting for each merged cell the cells of both sources that cover it (-1 for none).
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleList;

public interface IndexMerger {
    DoubleList getList();

    /** Calls the consumer for each merged cell in ascending order; false when the consumer stopped it. */
    boolean forMergedIndexes(IndexConsumer consumer);

    /** The number of merged coordinates, one more than the number of cells. */
    int size();

    interface IndexConsumer {
        boolean merge(int firstIndex, int secondIndex, int outIndex);
    }
}
