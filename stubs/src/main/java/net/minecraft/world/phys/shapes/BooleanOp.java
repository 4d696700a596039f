// Stand-in for the host (Minecraft), not its code: how two voxel shapes combine, cell by cell.
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    BooleanOp OR = (first, second) -> first || second;
    BooleanOp NOT_SAME = (first, second) -> first != second;

    boolean apply(boolean first, boolean second);
}
