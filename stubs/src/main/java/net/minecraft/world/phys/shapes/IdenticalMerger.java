// Stand-in for the host (Minecraft), not its code: merger of two equal coordinate lists.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleList;

public class IdenticalMerger implements IndexMerger {
    private final DoubleList coords;

    public IdenticalMerger(DoubleList coords) {
        this.coords = coords;
    }

    @Override
    public DoubleList getList() {
        return coords;
    }

    @Override
    public boolean forMergedIndexes(IndexConsumer consumer) {
        for (int i = 0; i < coords.size() - 1; i++) {
            if (!consumer.merge(i, i, i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int size() {
        return coords.size();
    }
}
