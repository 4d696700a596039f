// Stand-in for the host (Minecraft), not its code: a voxel shape whose cells divide the unit cube evenly.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleList;

public class CubeVoxelShape extends VoxelShape {
    public CubeVoxelShape(DiscreteVoxelShape shape) {
        super(shape);
    }

    @Override
    public DoubleList getCoords(int axis) {
        return new CubePointRange(axis == 0 ? shape.getXSize() : axis == 1 ? shape.getYSize() : shape.getZSize());
    }
}
