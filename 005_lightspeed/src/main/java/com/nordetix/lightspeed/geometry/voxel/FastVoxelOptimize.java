/*
 * Rebuilds a VoxelShape as a bit-grid shape whose cell edges are the shape's own distinct box
 * coordinates. Boxes are first gathered into a per-thread Scratch through forAllBoxes. Each axis's
 * coordinates are then sorted and deduplicated, and every box is marked as a block of cells in a
 * BitSetDiscreteVoxelShape. The result is wrapped, with copies of the three coordinate lists,
 * through the mixin accessors. No boxes, or a single cell, short-circuit to Shapes.empty() or
 * Shapes.box(). Cell (x, y, z) lives at bit (x * ySize + y) * zSize + z.
 */
package com.nordetix.lightspeed.geometry.voxel;

import com.nordetix.lightspeed.mixin.shape.ArrayVoxelShapeAccess;
import com.nordetix.lightspeed.mixin.shape.BitSetVoxelStorageAccess;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;

import java.nio.LongBuffer;
import java.util.Arrays;
import java.util.BitSet;

import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FastVoxelOptimize {
    private static final double EPSILON = 1.0E-7D;

    /**
     * One Scratch per thread, so concurrent callers never share buffers, and buffers grown by one
     * call are reused by the next call on that thread.
     */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    private FastVoxelOptimize() {
    }

    public static VoxelShape optimize(VoxelShape shape) {
        Scratch scratch = SCRATCH.get();
        // Scratch is reused, so the box count must be cleared before forAllBoxes appends into it.
        scratch.count = 0;
        shape.forAllBoxes(scratch);

        int count = scratch.count;
        if (count == 0) {
            return Shapes.empty();
        }

        double[] boxes = scratch.boxes;
        if (count == 1) {
            return Shapes.box(boxes[0], boxes[1], boxes[2], boxes[3], boxes[4], boxes[5]);
        }

        // Every box adds one min and one max per axis, so each axis holds 2 * count values before
        // deduplication.
        double[] uxs = scratch.ensureXs(count * 2);
        double[] uys = scratch.ensureYs(count * 2);
        double[] uzs = scratch.ensureZs(count * 2);
        for (int i = 0, b = 0; i < count; i++, b += 6) {
            uxs[i << 1] = boxes[b];
            uxs[(i << 1) + 1] = boxes[b + 3];
            uys[i << 1] = boxes[b + 1];
            uys[(i << 1) + 1] = boxes[b + 4];
            uzs[i << 1] = boxes[b + 2];
            uzs[(i << 1) + 1] = boxes[b + 5];
        }

        // After this call only the first nx entries of uxs are meaningful: sorted, with duplicates
        // removed.
        int nx = uniqueSortedCoords(uxs, count * 2);
        int ny = uniqueSortedCoords(uys, count * 2);
        int nz = uniqueSortedCoords(uzs, count * 2);
        if (nx < 2 || ny < 2 || nz < 2) {
            return Shapes.empty();
        }

        int xSize = nx - 1;
        int ySize = ny - 1;
        int zSize = nz - 1;

        // A single cell on every axis means each box spans exactly that cell, so a plain box gives
        // the same result.
        if (xSize == 1 && ySize == 1 && zSize == 1) {
            return Shapes.box(uxs[0], uys[0], uzs[0], uxs[1], uys[1], uzs[1]);
        }

        BitSetDiscreteVoxelShape discrete = new BitSetDiscreteVoxelShape(xSize, ySize, zSize);
        BitSetVoxelStorageAccess access = (BitSetVoxelStorageAccess) discrete;

        // Bounds are cell indices and start inverted, so the first marked box sets them; indices
        // are never negative, so 0 serves as the starting max.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = 0;
        int maxY = 0;
        int maxZ = 0;
        boolean any = false;

        // Computed in long so that the three-way product cannot overflow before the fast path's
        // size check.
        long totalBits = (long) xSize * ySize * zSize;

        // Fast path: each z-run fits in one long, so it is OR-ed straight into packed words
        if (zSize <= 63 && totalBits > 0L && totalBits <= Integer.MAX_VALUE) {
            // Rounds up to whole 64-bit words; for example, 100 cells need 2 words.
            int outWordCount = (int) ((totalBits + 63L) >>> 6);
            long[] outWords = scratch.prepareOutWords(outWordCount);

            for (int i = 0, b = 0; i < count; i++, b += 6) {
                int ix0 = findCoord(uxs, nx, boxes[b]);
                int ix1 = findCoord(uxs, nx, boxes[b + 3]);
                int iy0 = findCoord(uys, ny, boxes[b + 1]);
                int iy1 = findCoord(uys, ny, boxes[b + 4]);
                int iz0 = findCoord(uzs, nz, boxes[b + 2]);
                int iz1 = findCoord(uzs, nz, boxes[b + 5]);
                // A box whose two ends map to the same index covers no cell and is skipped.
                if (ix0 >= ix1 || iy0 >= iy1 || iz0 >= iz1) {
                    continue;
                }
                any = true;
                if (ix0 < minX) minX = ix0;
                if (iy0 < minY) minY = iy0;
                if (iz0 < minZ) minZ = iz0;
                if (ix1 > maxX) maxX = ix1;
                if (iy1 > maxY) maxY = iy1;
                if (iz1 > maxZ) maxZ = iz1;

                int lenZ = iz1 - iz0;
                // Sets lenZ bits starting at bit iz0; for example, iz0 = 1 and iz1 = 4 give
                // 0b1110, cells z = 1..3 of one column.
                long zRun = ((lenZ >= 64 ? -1L : ((1L << lenZ) - 1L)) << iz0);

                for (int x = ix0; x < ix1; x++) {
                    int xColumnBase = x * ySize;
                    for (int y = iy0; y < iy1; y++) {
                        // Start bit of the (x, y) column; its z cells follow at consecutive bits.
                        int bit = (xColumnBase + y) * zSize;
                        int wordIdx = bit >>> 6;
                        int bitOff = bit & 63;

                        outWords[wordIdx] |= (zRun << bitOff);
                        // Run crosses a word boundary: spill the high bits into the next word
                        if (bitOff + iz1 > 64) {
                            // Example: zSize = 10, bit = 60, iz0 = 2, iz1 = 8. The run covers bits
                            // 62..67, so 60 + 8 > 64 and zRun >>> 4 carries z = 6..7 into bits
                            // 0..1 of the next word.
                            outWords[wordIdx + 1] |= (zRun >>> (64 - bitOff));
                        }
                    }
                }
            }

            if (!any) {
                return Shapes.empty();
            }

            // Trailing zero words are dropped so the BitSet is built only from words up to the
            // last one with a set bit.
            int usedWords = outWordCount;
            while (usedWords > 0 && outWords[usedWords - 1] == 0L) {
                usedWords--;
            }
            if (usedWords > 0) {
                access.lightspeed$setStorage(BitSet.valueOf(LongBuffer.wrap(outWords, 0, usedWords)));
            }
        } else {
            // Fallback for columns longer than 63 cells: each z run is set directly in the
            // discrete shape's own BitSet.
            BitSet storage = access.lightspeed$storage();

            for (int i = 0, b = 0; i < count; i++, b += 6) {
                int ix0 = findCoord(uxs, nx, boxes[b]);
                int ix1 = findCoord(uxs, nx, boxes[b + 3]);
                int iy0 = findCoord(uys, ny, boxes[b + 1]);
                int iy1 = findCoord(uys, ny, boxes[b + 4]);
                int iz0 = findCoord(uzs, nz, boxes[b + 2]);
                int iz1 = findCoord(uzs, nz, boxes[b + 5]);
                if (ix0 >= ix1 || iy0 >= iy1 || iz0 >= iz1) {
                    continue;
                }
                any = true;
                if (ix0 < minX) minX = ix0;
                if (iy0 < minY) minY = iy0;
                if (iz0 < minZ) minZ = iz0;
                if (ix1 > maxX) maxX = ix1;
                if (iy1 > maxY) maxY = iy1;
                if (iz1 > maxZ) maxZ = iz1;

                for (int x = ix0; x < ix1; x++) {
                    int xColumnBase = x * ySize;
                    for (int y = iy0; y < iy1; y++) {
                        int runBase = (xColumnBase + y) * zSize;
                        storage.set(runBase + iz0, runBase + iz1);
                    }
                }
            }

            if (!any) {
                return Shapes.empty();
            }
        }

        // Bounds are in cell indices, with max exclusive, and are written only after the storage
        // is filled.
        access.lightspeed$setXMin(minX);
        access.lightspeed$setYMin(minY);
        access.lightspeed$setZMin(minZ);
        access.lightspeed$setXMax(maxX);
        access.lightspeed$setYMax(maxY);
        access.lightspeed$setZMax(maxZ);

        // The coordinate arrays are copied because the scratch arrays are overwritten by later
        // calls on this thread.
        return ArrayVoxelShapeAccess.lightspeed$create(
                discrete,
                DoubleArrayList.wrap(Arrays.copyOf(uxs, nx)),
                DoubleArrayList.wrap(Arrays.copyOf(uys, ny)),
                DoubleArrayList.wrap(Arrays.copyOf(uzs, nz)));
    }

    /**
     * Sorts the first length values in place, using insertion sort for small inputs, and compacts
     * distinct values to the front. Values are compared by raw bits, so only identical bit
     * patterns merge. Example: 0, 1, 0.5, 0.5 becomes 0, 0.5, 1 and returns 3. Entries past the
     * returned count are leftovers.
     */
    private static int uniqueSortedCoords(double[] data, int length) {
        if (length <= 24) {
            for (int i = 1; i < length; i++) {
                double key = data[i];
                int j = i - 1;
                while (j >= 0 && data[j] > key) {
                    data[j + 1] = data[j];
                    j--;
                }
                data[j + 1] = key;
            }
        } else {
            Arrays.sort(data, 0, length);
        }

        int out = 0;
        double prev = Double.NaN;
        for (int i = 0; i < length; i++) {
            double v = data[i];
            if (out == 0 || Double.doubleToRawLongBits(v) != Double.doubleToRawLongBits(prev)) {
                data[out++] = v;
                prev = v;
            }
        }
        return out;
    }

    /**
     * Returns the index of the first coordinate at or above value, by linear scan for short lists
     * or binary search otherwise. A value above every coordinate clamps to the last index. Values
     * looked up here come from the same boxes that built the list, so they normally match exactly.
     */
    private static int findCoord(double[] sorted, int length, double value) {
        if (length <= 12) {
            for (int i = 0; i < length; i++) {
                if (sorted[i] >= value) {
                    return i;
                }
            }
            return length - 1;
        }

        int idx = Arrays.binarySearch(sorted, 0, length, value);
        if (idx >= 0) {
            return idx;
        }
        int insertion = -idx - 1;
        return insertion >= length ? length - 1 : insertion;
    }

    /**
     * Receives boxes from forAllBoxes and stores each one as six doubles (min x, y, z, then max x,
     * y, z) in boxes, with count boxes filled.
     */
    private static final class Scratch implements Shapes.DoubleLineConsumer {
        private double[] boxes = new double[64 * 6];
        private double[] xs = new double[128];
        private double[] ys = new double[128];
        private double[] zs = new double[128];
        private long[] outWords = new long[128];
        private int count;

        @Override
        public void consume(double x1, double y1, double z1, double x2, double y2, double z2) {
            // Boxes thinner than EPSILON on any axis are dropped, so every stored box has a
            // distinct min and max on each axis.
            if (x2 - x1 < EPSILON || y2 - y1 < EPSILON || z2 - z1 < EPSILON) {
                return;
            }
            int b = count * 6;
            if (b + 6 > boxes.length) {
                // Capacity doubles whenever the next six values would not fit; for example, 64
                // boxes grow to room for 128.
                boxes = Arrays.copyOf(boxes, boxes.length << 1);
            }
            boxes[b] = x1;
            boxes[b + 1] = y1;
            boxes[b + 2] = z1;
            boxes[b + 3] = x2;
            boxes[b + 4] = y2;
            boxes[b + 5] = z2;
            count++;
        }

        /**
         * Grows to exactly needed when too small; old contents are not kept because the caller
         * overwrites them.
         */
        private double[] ensureXs(int needed) {
            if (xs.length < needed) {
                xs = new double[needed];
            }
            return xs;
        }

        private double[] ensureYs(int needed) {
            if (ys.length < needed) {
                ys = new double[needed];
            }
            return ys;
        }

        private double[] ensureZs(int needed) {
            if (zs.length < needed) {
                zs = new double[needed];
            }
            return zs;
        }

        /**
         * Grows to at least double the current size, then zeroes only the first needed words,
         * since they still hold bits from earlier calls.
         */
        private long[] prepareOutWords(int needed) {
            if (needed > outWords.length) {
                outWords = new long[Math.max(needed, outWords.length << 1)];
            }
            Arrays.fill(outWords, 0, needed, 0L);
            return outWords;
        }
    }
}
