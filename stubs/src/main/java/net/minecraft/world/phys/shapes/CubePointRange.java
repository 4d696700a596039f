// Stand-in for the host (Minecraft), not its code: the points 0, 1/parts, ..., 1.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.AbstractDoubleList;

public class CubePointRange extends AbstractDoubleList {
    private final int parts;

    public CubePointRange(int parts) {
        this.parts = parts;
    }

    @Override
    public double getDouble(int index) {
        return (double) index / parts;
    }

    @Override
    public int size() {
        return parts + 1;
    }
}
