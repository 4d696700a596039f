/*
 * Checks the fast voxel-shape code against the plain Minecraft algorithms.
 * FastVoxelOptimize.optimize must give the same geometry as VoxelShape.optimize,
 * BitSetVoxelUnion.fill must give the same bit storage and inclusive bounds as
 * BitSetDiscreteVoxelShape.join, and BitSetVoxelUnion.forAllBoxes must cover each filled cell
 * exactly once. The mixin handlers are then called directly to show that they take the fast paths
 * only while GlobalCache.isEnabled is true, and that only an OR union skips the original merge.
 * Tests that cast to accessor interfaces or call woven handlers run through MixinTestLoader with
 * the named mixin classes applied. IndirectMergerCache is tested on its own for what counts as the
 * same key.
 */
package com.nordetix.lightspeed.geometry.voxel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.mixin.shape.ArrayVoxelShapeAccess;
import com.nordetix.lightspeed.mixin.shape.BitSetVoxelStorageAccess;
import com.nordetix.lightspeed.mixin.shape.BitSetVoxelUnionMixin;
import com.nordetix.lightspeed.mixin.shape.VoxelShapeOptimizeMixin;
import com.nordetix.lightspeed.testing.MixinTestLoader;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CubePointRange;
import net.minecraft.world.phys.shapes.DiscreteVoxelShape;
import net.minecraft.world.phys.shapes.IndexMerger;
import net.minecraft.world.phys.shapes.IndirectMerger;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class VoxelShapeSpeedupTest {
    @Test
    void fastOptimizeUnionAndBoxesMatchThePlainAlgorithm() throws Throwable {
        // Runs compareWithPlain with the two accessor mixins applied, so the casts to
        // BitSetVoxelStorageAccess can reach the raw bit storage.
        MixinTestLoader.run(VoxelShapeSpeedupTest.class, "compareWithPlain", BitSetVoxelStorageAccess.class, ArrayVoxelShapeAccess.class);
    }

    static void compareWithPlain() {
        // Three boxes that overlap one another, so optimize has to merge shared cells into fewer
        // boxes.
        VoxelShape overlapping = union(Shapes.box(0, 0, 0, 0.5, 1, 0.5), Shapes.box(0.25, 0, 0.25, 1, 0.5, 1),
                Shapes.box(0.1, 0.2, 0.3, 0.9, 0.7, 0.4));
        // Two boxes that share no cell, so the result stays two separate parts.
        VoxelShape disjoint = union(Shapes.box(0, 0, 0, 0.25, 0.25, 0.25), Shapes.box(0.5, 0.5, 0.5, 1, 1, 1));
        // 7x7x7 cells: the z-run of cell row 9 starts at bit 63 and spills into the next word.
        VoxelShape scattered = union(Shapes.box(0, 0, 0, 1, 0.25, 1), Shapes.box(0.1, 0.3, 0.1, 0.2, 0.4, 0.9),
                Shapes.box(0.3, 0.5, 0.2, 0.6, 0.8, 0.7), Shapes.box(0.7, 0.6, 0.05, 0.95, 0.9, 0.95));
        List<VoxelShape> stairs = new ArrayList<>();
        // Each step also ends at a smaller x than the one before, so no two neighbouring steps can
        // be merged into a single box along z.
        for (int i = 0; i < 70; i++) {
            // 71 distinct z edges: more z cells than one word holds, so the BitSet path runs.
            stairs.add(Shapes.box(0, 0, i / 70.0, 1 - i / 140.0, 1, (i + 1) / 70.0));
        }
        // Covers the empty shape, the full block and a single box, along with the built-up unions.
        for (VoxelShape shape : List.of(Shapes.empty(), Shapes.block(), Shapes.box(0.2, 0.3, 0.4, 0.6, 0.7, 0.8), disjoint,
                overlapping, scattered, union(stairs.toArray(VoxelShape[]::new)))) {
            // Compared by geometry, since the two paths may split the same solid into different
            // box lists.
            assertSameShape(shape.optimize(), FastVoxelOptimize.optimize(shape));
        }

        // The low and high grids share no cell, so every filled cell of the union comes from
        // exactly one side.
        BitSetDiscreteVoxelShape low = grid(3, 3, 3, new int[][]{{0, 0, 0}, {1, 0, 0}, {0, 1, 2}});
        BitSetDiscreteVoxelShape high = grid(3, 3, 3, new int[][]{{2, 2, 2}, {2, 1, 2}, {1, 2, 1}});
        BitSetDiscreteVoxelShape full = grid(2, 2, 2, new int[][]{{0, 0, 0}, {0, 0, 1}, {0, 1, 0}, {0, 1, 1}, {1, 0, 0}, {1, 0, 1}, {1, 1, 0}, {1, 1, 1}});
        // With 80 z cells, each x,y row of this grid spans more than one 64-bit word.
        BitSetDiscreteVoxelShape deep = grid(2, 2, 80, new int[][]{{0, 0, 0}, {1, 1, 79}, {0, 1, 40}});
        DoubleList thirds = coords(0, 0.3, 0.6, 1);
        // Shifted's boundaries interleave with the thirds, so the merged axis has 8 boundaries (0,
        // 0.1, 0.3, 0.35, 0.6, 0.8, 0.9, 1) and 7 cells.
        DoubleList shifted = coords(0.1, 0.35, 0.8, 0.9);
        DoubleList[] deepZ = {coords(0, 1), coords(0, 1), new CubePointRange(80)};
        // Two empty grids: the union stays empty and the bounds have to keep their sentinel
        // values.
        assertSameUnion(grid(3, 3, 3, new int[0][]), thirds, grid(3, 3, 3, new int[0][]), thirds);
        // Both axes are CubePointRanges, of 2 and 3 cells, so they meet on a 6-cell axis, their
        // least common multiple.
        assertSameUnion(full, new CubePointRange(2), low, new CubePointRange(3));
        assertSameUnion(low, thirds, high, shifted);
        // The same boundary lists on both sides exercise the case where the merged axis equals
        // each input axis.
        assertSameUnion(low, thirds, high, thirds);
        // The deep grid's 80 z cells are merged against a 3-cell z axis with other boundaries, so
        // word-spanning rows are remapped onto a finer axis.
        assertSameUnion(deep, deepZ, grid(1, 1, 3, new int[][]{{0, 0, 1}}), new DoubleList[]{coords(0, 1), coords(0, 1), coords(0, 0.2, 0.5, 0.7)});

        // The 4x1x3 grid has an L of three cells plus a separate cell, so merged and unmerged box
        // output differ.
        for (BitSetDiscreteVoxelShape voxels : List.of(low, full, grid(4, 1, 3, new int[][]{{0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {3, 0, 2}}))) {
            for (boolean merge : new boolean[]{true, false}) {
                BitSetDiscreteVoxelShape covered = new BitSetDiscreteVoxelShape(voxels.getXSize(), voxels.getYSize(), voxels.getZSize());
                // A one-element array, because the lambda cannot assign to a local count.
                int[] cells = {0};
                assertTrue(BitSetVoxelUnion.forAllBoxes(voxels, (x1, y1, z1, x2, y2, z2) -> {
                    // Each reported box is filled cell by cell. Gaps show up as storage that
                    // differs, and overlaps show up as a count above the cardinality.
                    for (int x = x1; x < x2; x++) for (int y = y1; y < y2; y++) for (int z = z1; z < z2; z++) {
                        covered.fill(x, y, z);
                        cells[0]++;
                    }
                }, merge));
                assertEquals(((BitSetVoxelStorageAccess) voxels).lightspeed$storage(), ((BitSetVoxelStorageAccess) covered).lightspeed$storage());
                assertEquals(((BitSetVoxelStorageAccess) voxels).lightspeed$storage().cardinality(), cells[0], "each cell once");
            }
        }
    }

    @Test
    void handlersTakeTheFastPathsOnlyWhileCachingIsOn() throws Throwable {
        // Weaves the optimize and union mixins along with the accessors, so their handler methods
        // exist on the host classes and can be called.
        MixinTestLoader.run(VoxelShapeSpeedupTest.class, "callHandlers", VoxelShapeOptimizeMixin.class, BitSetVoxelUnionMixin.class,
                BitSetVoxelStorageAccess.class, ArrayVoxelShapeAccess.class);
    }

    static void callHandlers() throws Throwable {
        VoxelShape shape = union(Shapes.box(0, 0, 0, 0.5, 1, 0.5), Shapes.box(0.25, 0, 0.25, 1, 0.5, 1));
        BitSetDiscreteVoxelShape low = grid(3, 3, 3, new int[][]{{0, 0, 0}, {1, 0, 0}, {0, 1, 2}});
        BitSetDiscreteVoxelShape high = grid(3, 3, 3, new int[][]{{2, 2, 2}, {1, 2, 1}});
        // One merger over identical lists serves all three axes, and joined is the plain OR result
        // that the fast union must match.
        IndexMerger merger = Shapes.createIndexMerger(coords(0, 0.3, 0.6, 1), coords(0, 0.3, 0.6, 1), true, true);
        BitSetDiscreteVoxelShape joined = BitSetDiscreteVoxelShape.join(low, high, merger, merger, merger, BooleanOp.OR);
        // Collects the operation each time a handler hands over to the original merge, across both
        // passes.
        List<BooleanOp> originals = new ArrayList<>();
        for (boolean enabled : new boolean[]{true, false}) {
            // A static switch that the handlers read on each call, flipped here between passes.
            GlobalCache.isEnabled = enabled;
            CallbackInfoReturnable<VoxelShape> optimized = new CallbackInfoReturnable<>("optimize", true);
            MixinTestLoader.call(shape, "lightspeed$optimizeSinglePass", optimized);
            // With caching on, the HEAD handler cancels optimize and supplies the single-pass
            // result; with caching off it neither cancels nor answers.
            assertEquals(enabled, optimized.isCancelled());
            if (enabled) assertSameShape(shape.optimize(), optimized.getReturnValue());

            List<String> boxes = new ArrayList<>();
            CallbackInfo boxed = new CallbackInfo("forAllBoxes", true);
            MixinTestLoader.call(BitSetDiscreteVoxelShape.class, "lightspeed$forAllBoxesWords", low,
                    (DiscreteVoxelShape.IntLineConsumer) (x1, y1, z1, x2, y2, z2) -> boxes.add(x1 + "," + y1 + "," + z1), true, boxed);
            assertEquals(enabled, boxed.isCancelled());
            assertEquals(enabled, !boxes.isEmpty(), "the original iteration is left to run");

            for (BooleanOp operation : List.of(BooleanOp.OR, BooleanOp.NOT_SAME)) {
                BitSetDiscreteVoxelShape result = new BitSetDiscreteVoxelShape(3, 3, 3);
                // Bounds start at MAX and MIN sentinels so that the first filled cell sets them.
                int[] bounds = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
                // Acts as the wrapped original merge by recording the operation and reporting
                // success.
                Operation<Boolean> original = args -> originals.add(operation);
                assertEquals(true, MixinTestLoader.call(BitSetDiscreteVoxelShape.class, "lightspeed$unionStrips", merger, null, original,
                        low, high, merger, merger, operation, result, bounds));
                // Only the fast OR path fills result, so the storage comparison applies only to
                // it.
                if (enabled && operation == BooleanOp.OR) {
                    assertEquals(((BitSetVoxelStorageAccess) joined).lightspeed$storage(), ((BitSetVoxelStorageAccess) result).lightspeed$storage());
                }
            }
        }
        // Trace: with caching on, OR is handled fast and only NOT_SAME reaches the original; with
        // caching off, OR and then NOT_SAME both do.
        assertEquals(List.of(BooleanOp.NOT_SAME, BooleanOp.OR, BooleanOp.NOT_SAME), originals, "only an OR with caching on skips the original merge");
    }

    @Test
    void indirectMergersAreReusedOnlyForTheSameKey() {
        DoubleList first = coords(0, 0.25, 1);
        DoubleList second = coords(0, 0.5, 1);
        IndirectMerger merger = IndirectMergerCache.getOrCreate(first, second, true, true);
        // New lists with equal values find the same cached merger, so keys compare coordinate
        // values, not list identity.
        assertSame(merger, IndirectMergerCache.getOrCreate(coords(0, 0.25, 1), coords(0, 0.5, 1), true, true));
        // The merged list is the sorted union of {0, 0.25, 1} and {0, 0.5, 1}.
        assertEquals(List.of(0.0, 0.25, 0.5, 1.0), List.copyOf(merger.getList()));
        // The two flags are part of the key.
        assertNotSame(merger, IndirectMergerCache.getOrCreate(first, second, true, false));
        assertNotSame(merger, IndirectMergerCache.getOrCreate(coords(-0.0, 0.25, 1), second, true, true), "-0.0 is another key");
        ((DoubleArrayList) first).set(1, 0.75);
        assertSame(merger, IndirectMergerCache.getOrCreate(coords(0, 0.25, 1), second, true, true), "the key is a copy of the coordinates");
        DoubleList long1 = new CubePointRange(40);
        // A CubePointRange of 40 cells gets a new merger on each call, so this list is not taken
        // from the cache.
        assertNotSame(IndirectMergerCache.getOrCreate(long1, second, true, true), IndirectMergerCache.getOrCreate(long1, second, true, true));
    }

    /**
     * Uses the same boundary list on all three axes.
     */
    private static void assertSameUnion(DiscreteVoxelShape first, DoubleList firstCoords, DiscreteVoxelShape second, DoubleList secondCoords) {
        assertSameUnion(first, new DoubleList[]{firstCoords, firstCoords, firstCoords}, second, new DoubleList[]{secondCoords, secondCoords, secondCoords});
    }

    private static void assertSameUnion(DiscreteVoxelShape first, DoubleList[] firstCoords, DiscreteVoxelShape second, DoubleList[] secondCoords) {
        IndexMerger[] mergers = new IndexMerger[3];
        for (int axis = 0; axis < 3; axis++) {
            mergers[axis] = Shapes.createIndexMerger(firstCoords[axis], secondCoords[axis], true, true);
        }
        BitSetDiscreteVoxelShape plain = BitSetDiscreteVoxelShape.join(first, second, mergers[0], mergers[1], mergers[2], BooleanOp.OR);
        // A merger's size counts boundaries, so a grid has one cell fewer per axis.
        BitSetDiscreteVoxelShape fast = new BitSetDiscreteVoxelShape(mergers[0].size() - 1, mergers[1].size() - 1, mergers[2].size() - 1);
        int[] bounds = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        assertTrue(BitSetVoxelUnion.fill(first, second, fast, mergers[0], mergers[1], mergers[2], BooleanOp.OR, bounds));
        assertEquals(((BitSetVoxelStorageAccess) plain).lightspeed$storage(), ((BitSetVoxelStorageAccess) fast).lightspeed$storage());
        int[] expected = plain.isEmpty()
                ? new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE}
                : new int[]{plain.firstFull(0), plain.firstFull(1), plain.firstFull(2), plain.lastFull(0) - 1, plain.lastFull(1) - 1, plain.lastFull(2) - 1};
        assertEquals(Arrays.toString(expected), Arrays.toString(bounds));
    }

    private static void assertSameShape(VoxelShape expected, VoxelShape actual) {
        assertEquals(expected.isEmpty(), actual.isEmpty(), actual::toString);
        // A NOT_SAME join is the symmetric difference, so if it is empty the two shapes cover the
        // same space.
        assertTrue(Shapes.joinUnoptimized(expected, actual, BooleanOp.NOT_SAME).isEmpty(), () -> expected + " vs " + actual);
        // The bounds check is skipped for an empty expected shape.
        for (int axis = 0; axis < 3 && !expected.isEmpty(); axis++) {
            assertEquals(expected.min(axis), actual.min(axis), 1e-9);
            assertEquals(expected.max(axis), actual.max(axis), 1e-9);
        }
    }

    private static VoxelShape union(VoxelShape... parts) {
        VoxelShape all = Shapes.empty();
        for (VoxelShape part : parts) {
            // joinUnoptimized leaves the unions unoptimized, which gives both optimize paths real
            // merging work to do.
            all = Shapes.joinUnoptimized(all, part, BooleanOp.OR);
        }
        return all;
    }

    private static BitSetDiscreteVoxelShape grid(int x, int y, int z, int[][] cells) {
        BitSetDiscreteVoxelShape grid = new BitSetDiscreteVoxelShape(x, y, z);
        for (int[] cell : cells) {
            grid.fill(cell[0], cell[1], cell[2]);
        }
        return grid;
    }

    private static DoubleList coords(double... values) {
        // DoubleArrayList.wrap uses the varargs array as its backing store.
        return DoubleArrayList.wrap(values);
    }
}
