// Stand-in for the host (Minecraft), not its code: a voxel shape on explicit coordinate lists.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleList;

public class ArrayVoxelShape extends VoxelShape {
    private final DoubleList xs;
    private final DoubleList ys;
    private final DoubleList zs;

    public ArrayVoxelShape(DiscreteVoxelShape shape, DoubleList xs, DoubleList ys, DoubleList zs) {
        super(shape);
        if (xs.size() != shape.getXSize() + 1 || ys.size() != shape.getYSize() + 1 || zs.size() != shape.getZSize() + 1) {
            throw new IllegalArgumentException("Coordinate lists do not match the grid size");
        }
        this.xs = xs;
        this.ys = ys;
        this.zs = zs;
    }

    @Override
    public DoubleList getCoords(int axis) {
        // Any index other than 0 or 1 gives zs here; Minecraft's getCoords takes a Direction.Axis
        // instead.
        return axis == 0 ? xs : axis == 1 ? ys : zs;
    }
}
