// Stand-in for the host (Minecraft), not its code: a cell grid placed on three coordinate lists.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleList;

public abstract class VoxelShape {
    protected final DiscreteVoxelShape shape;

    protected VoxelShape(DiscreteVoxelShape shape) {
        this.shape = shape;
    }

    /** The cell edges on the axis (0 x, 1 y, 2 z): one more than the grid's size on it. */
    public abstract DoubleList getCoords(int axis);

    public boolean isEmpty() {
        return shape.isEmpty();
    }

    /** The lowest coordinate of the full cells on the axis. */
    public double min(int axis) {
        return getCoords(axis).getDouble(shape.firstFull(axis));
    }

    /** The highest coordinate of the full cells on the axis. */
    public double max(int axis) {
        return getCoords(axis).getDouble(shape.lastFull(axis));
    }

    public void forAllBoxes(Shapes.DoubleLineConsumer consumer) {
        DoubleList xs = getCoords(0);
        DoubleList ys = getCoords(1);
        DoubleList zs = getCoords(2);
        shape.forAllBoxes((x1, y1, z1, x2, y2, z2) -> consumer.consume(xs.getDouble(x1), ys.getDouble(y1), zs.getDouble(z1),
                xs.getDouble(x2), ys.getDouble(y2), zs.getDouble(z2)), true);
    }

    /** The same space as one shape: the union of its boxes, built box by box. */
    public VoxelShape optimize() {
        VoxelShape[] union = {Shapes.empty()};
        forAllBoxes((x1, y1, z1, x2, y2, z2) -> union[0] = Shapes.joinUnoptimized(union[0], Shapes.box(x1, y1, z1, x2, y2, z2), BooleanOp.OR));
        return union[0];
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("VoxelShape[");
        forAllBoxes((x1, y1, z1, x2, y2, z2) -> text.append(text.length() > 11 ? ", " : "")
                .append('[').append(x1).append(',').append(y1).append(',').append(z1).append(" -> ")
                .append(x2).append(',').append(y2).append(',').append(z2).append(']'));
        return text.append(']').toString();
    }
}
