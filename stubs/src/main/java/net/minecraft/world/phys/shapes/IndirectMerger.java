// Stand-in for the host (Minecraft), not its code: merger of two arbitrary sorted coordinate lists. The
// flags say whether cells covered by only the first (or only the second) list are kept at the ends.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;

import java.util.TreeSet;

public class IndirectMerger implements IndexMerger {
    private final DoubleArrayList coords;
    private final int[] firstIndices;
    private final int[] secondIndices;

    public IndirectMerger(DoubleList first, DoubleList second, boolean includeFirstTail, boolean includeSecondTail) {
        // Only exactly equal coordinates merge here; Minecraft's IndirectMerger also joins points
        // within 1.0E-7 of each other, so near-equal edges give it fewer cells.
        TreeSet<Double> all = new TreeSet<>(first);
        all.addAll(second);
        double[] merged = all.stream().mapToDouble(Double::doubleValue).toArray();
        int cells = Math.max(0, merged.length - 1);
        int[] f = new int[cells];
        int[] s = new int[cells];
        for (int i = 0; i < cells; i++) {
            double mid = (merged[i] + merged[i + 1]) / 2;
            f[i] = cellOf(first, mid);
            s[i] = cellOf(second, mid);
        }
        int from = 0;
        int to = cells;
        while (from < to && dropped(f[from], s[from], includeFirstTail, includeSecondTail)) from++;
        while (to > from && dropped(f[to - 1], s[to - 1], includeFirstTail, includeSecondTail)) to--;
        this.coords = new DoubleArrayList();
        if (to > from) {
            for (int i = from; i <= to; i++) coords.add(merged[i]);
        }
        this.firstIndices = java.util.Arrays.copyOfRange(f, from, Math.max(from, to));
        this.secondIndices = java.util.Arrays.copyOfRange(s, from, Math.max(from, to));
    }

    private static boolean dropped(int first, int second, boolean includeFirstTail, boolean includeSecondTail) {
        return second < 0 && !includeFirstTail || first < 0 && !includeSecondTail;
    }

    private static int cellOf(DoubleList coords, double value) {
        for (int i = 0; i < coords.size() - 1; i++) {
            if (coords.getDouble(i) <= value && value < coords.getDouble(i + 1)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public DoubleList getList() {
        return coords;
    }

    @Override
    public boolean forMergedIndexes(IndexConsumer consumer) {
        for (int i = 0; i < firstIndices.length; i++) {
            if (!consumer.merge(firstIndices[i], secondIndices[i], i)) {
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
