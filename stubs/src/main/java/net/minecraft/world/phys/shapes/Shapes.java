// Stand-in for the host (Minecraft), not its code: building and combining voxel shapes.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;

public final class Shapes {
    private Shapes() {
    }

    public static VoxelShape empty() {
        return new ArrayVoxelShape(new BitSetDiscreteVoxelShape(0, 0, 0),
                DoubleArrayList.wrap(new double[]{0}), DoubleArrayList.wrap(new double[]{0}), DoubleArrayList.wrap(new double[]{0}));
    }

    public static VoxelShape block() {
        BitSetDiscreteVoxelShape full = new BitSetDiscreteVoxelShape(1, 1, 1);
        full.fill(0, 0, 0);
        return new CubeVoxelShape(full);
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x1 > x2 || y1 > y2 || z1 > z2) {
            throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        }
        // Minecraft's Shapes.box also treats extents under 1.0E-7 as empty and makes a
        // CubeVoxelShape for boxes on a 1/2^n grid; this stub does neither.
        if (x1 == x2 || y1 == y2 || z1 == z2) {
            return empty();
        }
        if (x1 == 0 && y1 == 0 && z1 == 0 && x2 == 1 && y2 == 1 && z2 == 1) {
            return block();
        }
        BitSetDiscreteVoxelShape one = new BitSetDiscreteVoxelShape(1, 1, 1);
        one.fill(0, 0, 0);
        return new ArrayVoxelShape(one, DoubleArrayList.wrap(new double[]{x1, x2}),
                DoubleArrayList.wrap(new double[]{y1, y2}), DoubleArrayList.wrap(new double[]{z1, z2}));
    }

    /** Combines two shapes cell by cell over their merged coordinates, without simplifying the result. */
    public static VoxelShape joinUnoptimized(VoxelShape first, VoxelShape second, BooleanOp operation) {
        if (operation.apply(false, false)) {
            throw new IllegalArgumentException("An operation that is true for two empty cells is unbounded");
        }
        // Minecraft returns early here when both shapes are the same object or either one is
        // empty; this stub always merges.
        boolean firstTail = operation.apply(true, false);
        boolean secondTail = operation.apply(false, true);
        IndexMerger x = createIndexMerger(first.getCoords(0), second.getCoords(0), firstTail, secondTail);
        IndexMerger y = createIndexMerger(first.getCoords(1), second.getCoords(1), firstTail, secondTail);
        IndexMerger z = createIndexMerger(first.getCoords(2), second.getCoords(2), firstTail, secondTail);
        if (x.size() < 2 || y.size() < 2 || z.size() < 2) {
            return empty();
        }
        BitSetDiscreteVoxelShape joined = BitSetDiscreteVoxelShape.join(first.shape, second.shape, x, y, z, operation);
        if (joined.isEmpty()) {
            return empty();
        }
        if (x instanceof DiscreteCubeMerger && y instanceof DiscreteCubeMerger && z instanceof DiscreteCubeMerger) {
            return new CubeVoxelShape(joined);
        }
        return new ArrayVoxelShape(joined, x.getList(), y.getList(), z.getList());
    }

    public static IndexMerger createIndexMerger(DoubleList first, DoubleList second, boolean includeFirstTail, boolean includeSecondTail) {
        if (first instanceof CubePointRange && second instanceof CubePointRange) {
            return new DiscreteCubeMerger(first.size() - 1, second.size() - 1);
        }
        if (first.equals(second)) {
            return new IdenticalMerger(first);
        }
        return new IndirectMerger(first, second, includeFirstTail, includeSecondTail);
    }

    public interface DoubleLineConsumer {
        void consume(double x1, double y1, double z1, double x2, double y2, double z2);
    }
}
