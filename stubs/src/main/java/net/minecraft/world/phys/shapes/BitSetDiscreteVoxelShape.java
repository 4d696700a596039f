// Stand-in for the host (Minecraft), not its code: a cell grid kept in a BitSet, cell (x, y, z) at bit
// (x * ySize + y) * zSize + z, with the bounds of its full cells (max exclusive).
package net.minecraft.world.phys.shapes;

import java.util.BitSet;

public class BitSetDiscreteVoxelShape extends DiscreteVoxelShape {
    private final BitSet storage;
    private int xMin;
    private int yMin;
    private int zMin;
    private int xMax;
    private int yMax;
    private int zMax;

    public BitSetDiscreteVoxelShape(int xSize, int ySize, int zSize) {
        super(xSize, ySize, zSize);
        this.storage = new BitSet(xSize * ySize * zSize);
        this.xMin = xSize;
        this.yMin = ySize;
        this.zMin = zSize;
    }

    private int index(int x, int y, int z) {
        return (x * ySize + y) * zSize + z;
    }

    @Override
    public boolean isFull(int x, int y, int z) {
        return storage.get(index(x, y, z));
    }

    @Override
    public void fill(int x, int y, int z) {
        storage.set(index(x, y, z));
        xMin = Math.min(xMin, x);
        yMin = Math.min(yMin, y);
        zMin = Math.min(zMin, z);
        xMax = Math.max(xMax, x + 1);
        yMax = Math.max(yMax, y + 1);
        zMax = Math.max(zMax, z + 1);
    }

    @Override
    public boolean isEmpty() {
        return storage.isEmpty();
    }

    @Override
    public int firstFull(int axis) {
        return axis == 0 ? xMin : axis == 1 ? yMin : zMin;
    }

    @Override
    public int lastFull(int axis) {
        return axis == 0 ? xMax : axis == 1 ? yMax : zMax;
    }

    /**
     * Combines two grids over merged axes: a merged cell is full when the operation says so for the
     * source cells covering it. The bounds gathered as inclusive indexes in counts.
     */
    public static BitSetDiscreteVoxelShape join(DiscreteVoxelShape first, DiscreteVoxelShape second,
            IndexMerger xMerger, IndexMerger yMerger, IndexMerger zMerger, BooleanOp operation) {
        BitSetDiscreteVoxelShape result = new BitSetDiscreteVoxelShape(xMerger.size() - 1, yMerger.size() - 1, zMerger.size() - 1);
        int[] counts = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        xMerger.forMergedIndexes((x1, x2, x) -> yMerger.forMergedIndexes((y1, y2, y) -> zMerger.forMergedIndexes((z1, z2, z) -> {
            if (operation.apply(first.isFullWide(x1, y1, z1), second.isFullWide(x2, y2, z2))) {
                result.storage.set(result.index(x, y, z));
                counts[0] = Math.min(counts[0], x);
                counts[1] = Math.min(counts[1], y);
                counts[2] = Math.min(counts[2], z);
                counts[3] = Math.max(counts[3], x);
                counts[4] = Math.max(counts[4], y);
                counts[5] = Math.max(counts[5], z);
            }
            return true;
        })));
        if (counts[0] != Integer.MAX_VALUE) {
            result.xMin = counts[0];
            result.yMin = counts[1];
            result.zMin = counts[2];
            result.xMax = counts[3] + 1;
            result.yMax = counts[4] + 1;
            result.zMax = counts[5] + 1;
        }
        return result;
    }

    /**
     * Reports every full cell once: alone, or (mergeAdjacent) grown from its lowest corner along z,
     * then y, then x while the cells are full and not yet reported.
     */
    public static void forAllBoxes(DiscreteVoxelShape voxels, IntLineConsumer consumer, boolean mergeAdjacent) {
        int xs = voxels.getXSize();
        int ys = voxels.getYSize();
        int zs = voxels.getZSize();
        boolean[] done = new boolean[xs * ys * zs];
        // The scan here runs x, then y, then z, and grows a box along z, then y, then x; Minecraft
        // scans y outermost, then x, and grows along z, then x, then y, so the same cells can come
        // out as different boxes.
        for (int x = 0; x < xs; x++) {
            for (int y = 0; y < ys; y++) {
                for (int z = 0; z < zs; z++) {
                    if (done[(x * ys + y) * zs + z] || !voxels.isFull(x, y, z)) {
                        continue;
                    }
                    int x2 = x + 1;
                    int y2 = y + 1;
                    int z2 = z + 1;
                    if (mergeAdjacent) {
                        while (free(voxels, done, x, x + 1, y, y + 1, z2, z2 + 1)) z2++;
                        while (free(voxels, done, x, x + 1, y2, y2 + 1, z, z2)) y2++;
                        while (free(voxels, done, x2, x2 + 1, y, y2, z, z2)) x2++;
                    }
                    for (int cx = x; cx < x2; cx++) {
                        for (int cy = y; cy < y2; cy++) {
                            for (int cz = z; cz < z2; cz++) {
                                done[(cx * ys + cy) * zs + cz] = true;
                            }
                        }
                    }
                    consumer.consume(x, y, z, x2, y2, z2);
                }
            }
        }
    }

    private static boolean free(DiscreteVoxelShape voxels, boolean[] done, int x1, int x2, int y1, int y2, int z1, int z2) {
        for (int x = x1; x < x2; x++) {
            for (int y = y1; y < y2; y++) {
                for (int z = z1; z < z2; z++) {
                    if (!voxels.isFullWide(x, y, z) || done[(x * voxels.getYSize() + y) * voxels.getZSize() + z]) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
