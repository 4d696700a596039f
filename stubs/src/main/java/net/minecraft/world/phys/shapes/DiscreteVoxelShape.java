// Stand-in for the host (Minecraft), not its code: a grid of full or empty cells.
package net.minecraft.world.phys.shapes;

public abstract class DiscreteVoxelShape {
    protected final int xSize;
    protected final int ySize;
    protected final int zSize;

    protected DiscreteVoxelShape(int xSize, int ySize, int zSize) {
        this.xSize = xSize;
        this.ySize = ySize;
        this.zSize = zSize;
    }

    public int getXSize() {
        return xSize;
    }

    public int getYSize() {
        return ySize;
    }

    public int getZSize() {
        return zSize;
    }

    public abstract boolean isFull(int x, int y, int z);

    /** Like isFull, but false outside the grid. */
    public boolean isFullWide(int x, int y, int z) {
        return x >= 0 && y >= 0 && z >= 0 && x < xSize && y < ySize && z < zSize && isFull(x, y, z);
    }

    public abstract void fill(int x, int y, int z);

    public abstract boolean isEmpty();

    /** The lowest full cell index on the axis (0 x, 1 y, 2 z). */
    public abstract int firstFull(int axis);

    /** One past the highest full cell index on the axis. */
    public abstract int lastFull(int axis);

    /** Reports the full cells as boxes of cell indices; with mergeAdjacent neighbouring cells join into cuboids. */
    public void forAllBoxes(IntLineConsumer consumer, boolean mergeAdjacent) {
        BitSetDiscreteVoxelShape.forAllBoxes(this, consumer, mergeAdjacent);
    }

    public interface IntLineConsumer {
        void consume(int x1, int y1, int z1, int x2, int y2, int z2);
    }
}
