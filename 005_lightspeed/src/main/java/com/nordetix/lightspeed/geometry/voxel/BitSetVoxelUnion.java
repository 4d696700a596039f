/*
 * Fills a voxel shape's bit storage with the union of two others, and walks a shape's filled
 * voxels as boxes, working directly on the long words behind java.util.BitSet. fill first checks
 * the operation, shape classes, mergers and bounds array, and returns false when it cannot handle
 * them. Otherwise it loads each axis merger into per-thread index tables and maps every source Z
 * cell to a range of output Z cells. It then either builds each output row as one long mask and
 * writes whole words, or sets bit ranges in the result row by row. forAllBoxes reads rows into
 * masks and emits single voxels or greedy cuboids; both methods share one per-thread FillScratch.
 */
package com.nordetix.lightspeed.geometry.voxel;

import com.nordetix.lightspeed.mixin.shape.BitSetVoxelStorageAccess;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;

import java.nio.LongBuffer;
import java.util.Arrays;
import java.util.BitSet;

import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CubePointRange;
import net.minecraft.world.phys.shapes.DiscreteCubeMerger;
import net.minecraft.world.phys.shapes.DiscreteVoxelShape;
import net.minecraft.world.phys.shapes.IdenticalMerger;
import net.minecraft.world.phys.shapes.IndexMerger;
import net.minecraft.world.phys.shapes.IndirectMerger;

/**
 * Word-level BitSet fill operations for voxel shapes.
 */
public final class BitSetVoxelUnion {
    /**
     * One FillScratch per thread, so calls on different threads never share buffers; the arrays it
     * hands out are reused by the next call on the same thread.
     */
    private static final ThreadLocal<FillScratch> SCRATCH = ThreadLocal.withInitial(FillScratch::new);

    private BitSetVoxelUnion() {}

    /**
     * Fills {@code result} from {@code first OR second} using BitSet word operations.
     *
     * @return {@code true} only when this method wrote the result. Callers should fall back to the original shape builder when this returns {@code false}.
     */
    public static boolean fill(DiscreteVoxelShape first, DiscreteVoxelShape second, BitSetDiscreteVoxelShape result, IndexMerger x, IndexMerger y, IndexMerger z, BooleanOp operation, int[] bounds) {
        // Each unsupported case returns false before anything is written: only OR, a result more
        // than one cell deep in Z, two bit-set shapes, merger classes accepted by nativeMerger,
        // and a bounds array still at its sentinels, because the method only lowers the mins and
        // raises the maxes.
        if (operation != BooleanOp.OR || result.getZSize() <= 1 || !(first instanceof BitSetDiscreteVoxelShape) || !(second instanceof BitSetDiscreteVoxelShape)
                || !nativeMerger(x) || !nativeMerger(y) || !nativeMerger(z) || !initialBounds(bounds)) {
            return false;
        }

        BitSet firstBits = storage((BitSetDiscreteVoxelShape) first);
        BitSet secondBits = storage((BitSetDiscreteVoxelShape) second);
        BitSet resultBits = storage(result);
        // The word reads rely on toLongArray and nextSetBit of the exact BitSet class; any
        // subclass is left to the caller's builder.
        if (firstBits.getClass() != BitSet.class || secondBits.getClass() != BitSet.class || resultBits.getClass() != BitSet.class) {
            return false;
        }

        // A merger's size counts boundary coordinates, so size minus one is the number of output
        // cells on that axis; four merged X coordinates give three cells.
        int xLen = x.size() - 1;
        int yLen = y.size() - 1;

        int firstZSize = first.getZSize();
        int secondZSize = second.getZSize();
        int resultYSize = result.getYSize();
        int resultZSize = result.getZSize();
        boolean hasFirstBits = !firstBits.isEmpty();
        boolean hasSecondBits = !secondBits.isEmpty();
        // With no bits on either side the union is empty, so result and bounds stay untouched and
        // true is still returned.
        if (!hasFirstBits && !hasSecondBits) {
            return true;
        }

        FillScratch scratch = SCRATCH.get();
        // Afterwards xFirst[i] and xSecond[i] hold the source X cell each output X cell i comes
        // from (out-of-range values mean none), likewise for Y, and each source Z cell k covers
        // output Z cells from its Starts[k] up to, but not including, its Ends[k].
        scratch.prepareAxes(xLen, yLen, x, y);
        scratch.prepareZ(firstZSize, secondZSize, resultZSize, z);

        int[] xFirst = scratch.xFirst;
        int[] xSecond = scratch.xSecond;
        int[] yFirst = scratch.yFirst;
        int[] ySecond = scratch.ySecond;
        int[] firstZStarts = scratch.firstZStarts;
        int[] firstZEnds = scratch.firstZEnds;
        int[] secondZStarts = scratch.secondZStarts;
        int[] secondZEnds = scratch.secondZEnds;

        int firstXSize = first.getXSize();
        int firstYSize = first.getYSize();
        int secondXSize = second.getXSize();
        int secondYSize = second.getYSize();

        // Fast path: single-long output row per (x,y) and source Z sizes also <= 64
        // enable scattering directly in registers with no intermediate BitSet allocation.
        long totalBitsLong = (long) xLen * resultYSize * resultZSize;
        // Taken only when every output row fits in one long below bit 63, every source row fits in
        // one long, the total bit count fits an int index, and the result starts empty with the
        // exact class, so the whole array can be built in scratch words and installed as new
        // storage.
        if (resultZSize <= 63 && (!hasFirstBits || firstZSize <= 64) && (!hasSecondBits || secondZSize <= 64)
                && totalBitsLong > 0 && totalBitsLong <= Integer.MAX_VALUE && resultBits.isEmpty()
                && result.getClass() == BitSetDiscreteVoxelShape.class) {
            // Null arrays are never read, because checkFirstX or checkSecondX is false for a side
            // without bits.
            long[] firstWords = hasFirstBits ? firstBits.toLongArray() : null;
            long[] secondWords = hasSecondBits ? secondBits.toLongArray() : null;
            // When a source has the result's Z depth and each cell k maps to exactly output cell
            // k, its row bits are copied unchanged with no per-run mapping.
            boolean firstZIdentity = hasFirstBits && firstZSize == resultZSize && isIdentityZ(firstZStarts, firstZEnds, firstZSize);
            boolean secondZIdentity = hasSecondBits && secondZSize == resultZSize && isIdentityZ(secondZStarts, secondZEnds, secondZSize);
            // 64 is special-cased because 1L << 64 is 1L in Java, which would give a zero mask.
            long firstZMask = firstZSize == 64 ? -1L : (1L << firstZSize) - 1L;
            long secondZMask = secondZSize == 64 ? -1L : (1L << secondZSize) - 1L;

            int firstRows = hasFirstBits ? firstXSize * firstYSize : 0;
            int secondRows = hasSecondBits ? secondXSize * secondYSize : 0;

            // For non-identity Z mappings, cache expanded source row masks lazily
            // (-1 marks an entry not computed yet) so repeated rows are only mapped once.
            long[] firstMapped = (hasFirstBits && !firstZIdentity && firstRows <= 4096) ? scratch.prepareFirstMapped(firstRows) : null;
            long[] secondMapped = (hasSecondBits && !secondZIdentity && secondRows <= 4096) ? scratch.prepareSecondMapped(secondRows) : null;

            // Rounds up to whole words: 3 x 4 x 10 = 120 bits needs 2 words, and prepareOutWords
            // zeroes exactly those.
            int wordCount = (int) ((totalBitsLong + 63) >>> 6);
            long[] outWords = scratch.prepareOutWords(wordCount);

            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;

            for (int outputX = 0; outputX < xLen; outputX++) {
                int fx = xFirst[outputX];
                int sx = xSecond[outputX];
                // Checked once per X cell, so the Y loop skips a side whose source X index falls
                // outside that source.
                boolean checkFirstX = hasFirstBits && fx >= 0 && fx < firstXSize;
                boolean checkSecondX = hasSecondBits && sx >= 0 && sx < secondXSize;
                if (!checkFirstX && !checkSecondX) continue;

                // Output bits are laid out as (x * ySize + y) * zSize + z, the same row layout
                // extractRowBits reads from the sources at rowIndex * zSize.
                int xOutBase = outputX * resultYSize;
                int firstXBase = fx * firstYSize;
                int secondXBase = sx * secondYSize;
                boolean rowHadBits = false;

                for (int outputY = 0; outputY < yLen; outputY++) {
                    long outMask = 0;

                    if (checkFirstX) {
                        int fy = yFirst[outputY];
                        if (fy >= 0 && fy < firstYSize) {
                            int fRow = firstXBase + fy;
                            if (firstZIdentity) {
                                outMask |= extractRowBits(firstWords, fRow, firstZSize, firstZMask);
                            } else if (firstMapped != null) {
                                long fm = firstMapped[fRow];
                                if (fm == -1L) {
                                    fm = mapSourceRowMask(firstWords, fRow, firstZSize, firstZMask, firstZStarts, firstZEnds);
                                    firstMapped[fRow] = fm;
                                }
                                outMask |= fm;
                            } else {
                                outMask |= mapSourceRowMask(firstWords, fRow, firstZSize, firstZMask, firstZStarts, firstZEnds);
                            }
                        }
                    }

                    if (checkSecondX) {
                        int sy = ySecond[outputY];
                        if (sy >= 0 && sy < secondYSize) {
                            int sRow = secondXBase + sy;
                            if (secondZIdentity) {
                                outMask |= extractRowBits(secondWords, sRow, secondZSize, secondZMask);
                            } else if (secondMapped != null) {
                                long sm = secondMapped[sRow];
                                if (sm == -1L) {
                                    sm = mapSourceRowMask(secondWords, sRow, secondZSize, secondZMask, secondZStarts, secondZEnds);
                                    secondMapped[sRow] = sm;
                                }
                                outMask |= sm;
                            } else {
                                outMask |= mapSourceRowMask(secondWords, sRow, secondZSize, secondZMask, secondZStarts, secondZEnds);
                            }
                        }
                    }

                    if (outMask != 0) {
                        rowHadBits = true;
                        if (outputY < minY) minY = outputY;
                        if (outputY > maxY) maxY = outputY;
                        // lo and hi are the lowest and highest Z in this row; outMask 0b0111000
                        // gives 3 and 5.
                        int lo = Long.numberOfTrailingZeros(outMask);
                        int hi = 63 - Long.numberOfLeadingZeros(outMask);
                        if (lo < minZ) minZ = lo;
                        if (hi > maxZ) maxZ = hi;

                        // Write directly into the global bit position
                        int bitPos = (xOutBase + outputY) * resultZSize;
                        int wordIdx = bitPos >>> 6;
                        int bitOff = bitPos & 63;
                        outWords[wordIdx] |= outMask << bitOff;
                        // A row that straddles a word puts its high part into the next word.
                        // bitOff is never 0 here, because resultZSize is at most 63, so 64 -
                        // bitOff stays a valid shift. With resultZSize 10, row 6 starts at bit 60:
                        // four bits go to 60..63, the other six to word 1 as outMask >>> 4.
                        if (bitOff + resultZSize > 64) {
                            outWords[wordIdx + 1] |= outMask >>> (64 - bitOff);
                        }
                    }
                }

                // outputX only increases, so the first row with bits sets minX and each later one
                // moves maxX.
                if (rowHadBits) {
                    if (outputX < minX) minX = outputX;
                    maxX = outputX;
                }
            }

            // maxX stays at MIN_VALUE when no row produced bits, and then bounds and the empty
            // storage are left as they were.
            if (maxX >= 0) {
                bounds[0] = minX;
                bounds[1] = minY;
                bounds[2] = minZ;
                bounds[3] = maxX;
                bounds[4] = maxY;
                bounds[5] = maxZ;

                // Only the prefix up to the last non-zero word is passed on; the scratch array can
                // be longer and hold zeros past it.
                int usedWords = wordCount;
                while (usedWords > 0 && outWords[usedWords - 1] == 0) usedWords--;
                if (usedWords > 0) {
                    ((BitSetVoxelStorageAccess) result).lightspeed$setStorage(
                            BitSet.valueOf(LongBuffer.wrap(outWords, 0, usedWords)));
                }
            }
            return true;
        }

        // General fallback for large Z or non-empty output bits
        for (int outputX = 0; outputX < xLen; outputX++) {
            int fx = xFirst[outputX];
            int sx = xSecond[outputX];
            boolean checkFirstX = hasFirstBits && fx >= 0 && fx < firstXSize;
            boolean checkSecondX = hasSecondBits && sx >= 0 && sx < secondXSize;
            if (!checkFirstX && !checkSecondX) {
                continue;
            }

            int xOutBase = outputX * resultYSize;
            int firstXBase = fx * firstYSize;
            int secondXBase = sx * secondYSize;
            for (int outputY = 0; outputY < yLen; outputY++) {
                int outputBase = (xOutBase + outputY) * resultZSize;
                if (checkFirstX) {
                    int fy = yFirst[outputY];
                    if (fy >= 0 && fy < firstYSize) {
                        copyRow(firstBits, firstXBase + fy, firstZSize, firstZStarts, firstZEnds, resultBits, outputBase, outputX, outputY, bounds);
                    }
                }
                if (checkSecondX) {
                    int sy = ySecond[outputY];
                    if (sy >= 0 && sy < secondYSize) {
                        copyRow(secondBits, secondXBase + sy, secondZSize, secondZStarts, secondZEnds, resultBits, outputBase, outputX, outputY, bounds);
                    }
                }
            }
        }
        return true;
    }

    /**
     * True only when each source cell i covers exactly output range [i, i+1).
     */
    private static boolean isIdentityZ(int[] starts, int[] ends, int len) {
        for (int i = 0; i < len; i++) {
            if (starts[i] != i || ends[i] != i + 1) return false;
        }
        return true;
    }

    /**
     * Iterates boxes directly from the native BitSet representation.
     * With {@code combine}, runs of Z bits are greedily grown along X and Y into cuboids;
     * otherwise each voxel is reported as its own box.
     */
    public static boolean forAllBoxes(DiscreteVoxelShape shape, DiscreteVoxelShape.IntLineConsumer consumer, boolean combine) {
        // Only the exact shape class is handled; false lets the caller use its own traversal.
        if (!(shape instanceof BitSetDiscreteVoxelShape bitShape) || shape.getClass() != BitSetDiscreteVoxelShape.class) {
            return false;
        }

        int xSize = bitShape.getXSize();
        int ySize = bitShape.getYSize();
        int zSize = bitShape.getZSize();
        // A row deeper than 64 would not fit one long, and the 65536-row cap limits the mask
        // buffer.
        if (xSize <= 0 || ySize <= 0 || zSize <= 0 || zSize > 64) {
            return false;
        }

        long rowCountLong = (long) xSize * ySize;
        if (rowCountLong > 65536L) {
            return false;
        }
        int rowCount = (int) rowCountLong;

        BitSet storage = storage(bitShape);
        if (storage.getClass() != BitSet.class) {
            return false;
        }
        // Empty storage yields no boxes: the consumer is never called, yet the shape counts as
        // handled.
        if (storage.isEmpty()) {
            return true;
        }

        // toLongArray omits words above the highest set bit, so rows past its end read as 0 in
        // extractRowBits.
        long[] words = storage.toLongArray();

        FillScratch scratch = SCRATCH.get();
        // Returns null while an outer traversal on this thread still holds the buffer, for example
        // when the consumer itself iterates another shape.
        long[] rowMasks = scratch.acquireBoxMasks(rowCount);
        boolean borrowed = rowMasks != null;
        if (!borrowed) {
            // ThreadLocal scratch is re-entrant-sensitive. Nested iteration can safely fall back
            // to a temporary buffer instead of serializing the outer traversal.
            rowMasks = new long[rowCount];
        }
        try {
            long zMask = zSize == 64 ? -1L : (1L << zSize) - 1L;
            // Each entry below rowCount is overwritten here, so the borrowed buffer needs no
            // clearing despite data left from earlier calls.
            for (int row = 0; row < rowCount; row++) {
                rowMasks[row] = extractRowBits(words, row, zSize, zMask);
            }

            // Y is outer and X inner, and a box only grows into larger X at the same Y or into
            // larger Y, rows not yet visited. Each cell a box takes is cleared, so no voxel is
            // reported twice.
            for (int y = 0; y < ySize; y++) {
                for (int x = 0; x < xSize; x++) {
                    int rowIndex = x * ySize + y;
                    long rowMask = rowMasks[rowIndex];
                    while (rowMask != 0) {
                        // rowMask 0b01110100 gives startZ 2, shifted 0b011101, one trailing zero
                        // in ~shifted, so endZ 3; the next pass gives startZ 4, endZ 7. The min
                        // caps a run reaching bit 63, where ~shifted is 0 with 64 trailing zeros.
                        int startZ = Long.numberOfTrailingZeros(rowMask);
                        long shifted = rowMask >>> startZ;
                        int endZ = Math.min(zSize, startZ + Long.numberOfTrailingZeros(~shifted));

                        if (!combine) {
                            for (int z = startZ; z < endZ; z++) {
                                consumer.consume(x, y, z, x + 1, y + 1, z + 1);
                            }
                            // Clears bits below endZ in the local mask only, with a guard because
                            // -1L << 64 is -1L; rowMasks stays unchanged since this mode never
                            // reads it again.
                            rowMask &= endZ >= 64 ? 0L : (-1L << endZ);
                            continue;
                        }

                        int len = endZ - startZ;
                        // The mask covers Z [startZ, endZ); startZ 4 and endZ 7 give 0b1110000.
                        // Clearing it from the stored row marks those cells taken.
                        long runMask = (len >= 64 ? -1L : ((1L << len) - 1L)) << startZ;
                        rowMask &= ~runMask;
                        rowMasks[rowIndex] = rowMask;

                        int endX = x;
                        // Grows along X while the next row at the same Y holds the whole run,
                        // removing the run from it.
                        while (endX + 1 < xSize && (rowMasks[(endX + 1) * ySize + y] & runMask) == runMask) {
                            endX++;
                            rowMasks[endX * ySize + y] &= ~runMask;
                        }

                        int endY = y;
                        // Grows along Y only when every row from x to endX at the next Y holds the
                        // whole run. isRectFull checks before any clearing, so a partial layer
                        // stays intact.
                        while (endY + 1 < ySize && isRectFull(rowMasks, x, endX, endY + 1, ySize, runMask)) {
                            endY++;
                            for (int cx = x; cx <= endX; cx++) {
                                rowMasks[cx * ySize + endY] &= ~runMask;
                            }
                        }

                        // Upper corners are exclusive, so a single voxel at (x, y, z) is reported
                        // as x..x+1, y..y+1, z..z+1.
                        consumer.consume(x, y, startZ, endX + 1, endY + 1, endZ);
                    }
                }
            }
            return true;
        } finally {
            // Only the call that took the buffer releases it; a nested call with its own array
            // leaves the outer borrow in place.
            if (borrowed) {
                scratch.releaseBoxMasks();
            }
        }
    }

    /**
     * True only if each row from startX to endX at this y has every bit of runMask set.
     */
    private static boolean isRectFull(long[] rowMasks, int startX, int endX, int y, int ySize, long runMask) {
        for (int cx = startX; cx <= endX; cx++) {
            if ((rowMasks[cx * ySize + y] & runMask) != runMask) return false;
        }
        return true;
    }

    /** Extracts a row of up to 64 bits directly from the word array without going through BitSet. */
    private static long extractRowBits(long[] words, int rowIndex, int zSize, long zMask) {
        // zSize 48, row 1: base 48, word 0, bitOff 48. Since 48 + 48 > 64, bits 48..63 come from
        // word 0 and the low 32 bits of word 1, shifted left by 16.
        int base = rowIndex * zSize;
        int wordIdx = base >>> 6;
        // toLongArray omits words above the highest set bit, so a row starting past the array is
        // all clear.
        if (wordIdx >= words.length) return 0L;
        int bitOff = base & 63;
        long raw = words[wordIdx] >>> bitOff;
        // A missing next word means those upper bits are clear.
        if (bitOff + zSize > 64 && wordIdx + 1 < words.length) {
            raw |= words[wordIdx + 1] << (64 - bitOff);
        }
        return raw & zMask;
    }

    private static BitSet storage(BitSetDiscreteVoxelShape shape) {
        // The shape is cast to the accessor interface to read its BitSet.
        return ((BitSetVoxelStorageAccess) shape).lightspeed$storage();
    }

    /**
     * Accepts three exact merger classes, and for IdenticalMerger also requires one of two exact
     * coordinate-list classes; anything else makes fill return false.
     */
    private static boolean nativeMerger(IndexMerger merger) {
        Class<?> type = merger.getClass();
        if (type == IndirectMerger.class || type == DiscreteCubeMerger.class) {
            return true;
        }
        if (type == IdenticalMerger.class) {
            Class<?> coordinates = merger.getList().getClass();
            return coordinates == DoubleArrayList.class || coordinates == CubePointRange.class;
        }
        return false;
    }

    /**
     * Requires six slots, min X, Y, Z then max X, Y, Z, still at MAX_VALUE and MIN_VALUE, since
     * fill only narrows them with min and max.
     */
    private static boolean initialBounds(int[] bounds) {
        return bounds.length == 6
                && bounds[0] == Integer.MAX_VALUE
                && bounds[1] == Integer.MAX_VALUE
                && bounds[2] == Integer.MAX_VALUE
                && bounds[3] == Integer.MIN_VALUE
                && bounds[4] == Integer.MIN_VALUE
                && bounds[5] == Integer.MIN_VALUE;
    }

    /**
     * Maps each run of set source cells to one output range, from the start of its first cell to
     * the end of its last. With starts [0,2,2] and ends [1,1,3], mask 0b111 maps to 0b111, and
     * mask 0b010 gives from 2, to 1, so nothing.
     */
    private static long mapSourceRowMask(long[] words, int rowIndex, int zSize, long zMask, int[] starts, int[] ends) {
        long mask = extractRowBits(words, rowIndex, zSize, zMask);
        if (mask == 0) return 0;
        long mapped = 0;
        while (mask != 0) {
            int bit = Long.numberOfTrailingZeros(mask);
            long shifted = mask >>> bit;
            int end = Math.min(zSize, bit + Long.numberOfTrailingZeros(~shifted));
            int from = starts[bit];
            int to = ends[end - 1];
            // from is not below to when the run covers only source cells without output cells.
            if (from < to) {
                int len = to - from;
                long runMask = len >= 64 ? -1L : ((1L << len) - 1L);
                mapped |= runMask << from;
            }
            // Clears the run just handled; the guard avoids -1L << 64, which would leave the mask
            // unchanged.
            mask &= end >= 64 ? 0 : (-1L << end);
        }
        return mapped;
    }

    /**
     * BitSet form of mapSourceRowMask: each run of set bits inside the source row sets its mapped
     * range at outputBase in target and widens bounds, storing to - 1 as max Z because to is
     * exclusive.
     */
    private static void copyRow(BitSet source, int rowIndex, int zSize, int[] starts, int[] ends, BitSet target, int outputBase, int outputX, int outputY, int[] bounds) {
        int base = rowIndex * zSize;
        int limit = base + zSize;
        int bit = source.nextSetBit(base);
        // nextSetBit gives -1 when nothing is left, and bits at or past limit belong to the next
        // row.
        while (bit >= 0 && bit < limit) {
            // nextClearBit can land past the row, so the run is capped at limit.
            int end = Math.min(source.nextClearBit(bit), limit);
            int from = starts[bit - base];
            int to = ends[end - base - 1];
            if (from < to) {
                target.set(outputBase + from, outputBase + to);
                bounds[0] = Math.min(bounds[0], outputX);
                bounds[1] = Math.min(bounds[1], outputY);
                bounds[2] = Math.min(bounds[2], from);
                bounds[3] = Math.max(bounds[3], outputX);
                bounds[4] = Math.max(bounds[4], outputY);
                bounds[5] = Math.max(bounds[5], to - 1);
            }
            bit = source.nextSetBit(end);
        }
    }

    /** Per-thread reusable buffers. */
    private static final class FillScratch {
        /**
         * Buffers only grow; each prepare method resizes when needed and resets only the prefix a
         * call uses.
         */
        private int[] xFirst = new int[16];
        private int[] xSecond = new int[16];
        private int[] yFirst = new int[16];
        private int[] ySecond = new int[16];
        private int[] firstZStarts = new int[16];
        private int[] firstZEnds = new int[16];
        private int[] secondZStarts = new int[16];
        private int[] secondZEnds = new int[16];
        /**
         * Bounds the Z indexes zConsumer records, since the arrays can be longer than the current
         * shapes and hold stale entries beyond.
         */
        private int activeFirstZSize;
        private int activeSecondZSize;
        private long[] firstMapped = new long[256];
        private long[] secondMapped = new long[256];
        private long[] outWords = new long[256];
        private long[] boxMasks = new long[1024];
        /**
         * True while a forAllBoxes call holds boxMasks.
         */
        private boolean boxMasksInUse;

        private long[] prepareOutWords(int wordCount) {
            if (wordCount > outWords.length) {
                // Grows to at least double the old length, so slowly growing requests do not
                // reallocate each call.
                outWords = new long[Math.max(wordCount, outWords.length << 1)];
            }
            Arrays.fill(outWords, 0, wordCount, 0L);
            return outWords;
        }

        /**
         * Grows to exactly rows and does not clear; forAllBoxes overwrites every entry it uses.
         */
        private long[] acquireBoxMasks(int rows) {
            if (boxMasksInUse) {
                return null;
            }
            boxMasksInUse = true;
            if (rows > boxMasks.length) {
                boxMasks = new long[rows];
            }
            return boxMasks;
        }

        private void releaseBoxMasks() {
            boxMasksInUse = false;
        }

        private long[] prepareFirstMapped(int rows) {
            if (rows > firstMapped.length) {
                firstMapped = new long[rows];
            }
            // Every entry starts as -1L, meaning not computed yet.
            Arrays.fill(firstMapped, 0, rows, -1L);
            return firstMapped;
        }

        private long[] prepareSecondMapped(int rows) {
            if (rows > secondMapped.length) {
                secondMapped = new long[rows];
            }
            Arrays.fill(secondMapped, 0, rows, -1L);
            return secondMapped;
        }

        /**
         * The consumers read xFirst and its siblings through the enclosing instance when called,
         * so they write into whatever arrays prepareAxes and prepareZ have just allocated; arrays
         * must be grown before forMergedIndexes runs.
         */
        private final IndexMerger.IndexConsumer xConsumer = (firstIndex, secondIndex, outIndex) -> {
            xFirst[outIndex] = firstIndex;
            xSecond[outIndex] = secondIndex;
            return true;
        };
        private final IndexMerger.IndexConsumer yConsumer = (firstIndex, secondIndex, outIndex) -> {
            yFirst[outIndex] = firstIndex;
            ySecond[outIndex] = secondIndex;
            return true;
        };
        private final IndexMerger.IndexConsumer zConsumer = (firstIndex, secondIndex, outIndex) -> {
            // Indexes outside the current source, such as negative ones, are ignored. The first
            // output index seen becomes a cell's start and each later one moves its end, so a cell
            // seen at 2 then 3 gets [2, 4).
            if (firstIndex >= 0 && firstIndex < activeFirstZSize) {
                if (firstZStarts[firstIndex] < 0) {
                    firstZStarts[firstIndex] = outIndex;
                }
                firstZEnds[firstIndex] = outIndex + 1;
            }
            if (secondIndex >= 0 && secondIndex < activeSecondZSize) {
                if (secondZStarts[secondIndex] < 0) {
                    secondZStarts[secondIndex] = outIndex;
                }
                secondZEnds[secondIndex] = outIndex + 1;
            }
            return true;
        };

        /**
         * Both arrays of a pair grow together because one output index fills both.
         */
        private void prepareAxes(int xLen, int yLen, IndexMerger x, IndexMerger y) {
            if (xLen > xFirst.length) {
                xFirst = new int[xLen];
                xSecond = new int[xLen];
            }
            if (yLen > yFirst.length) {
                yFirst = new int[yLen];
                ySecond = new int[yLen];
            }
            x.forMergedIndexes(xConsumer);
            y.forMergedIndexes(yConsumer);
        }

        private void prepareZ(int firstZSize, int secondZSize, int resultZSize, IndexMerger z) {
            if (firstZSize > firstZStarts.length) {
                firstZStarts = new int[firstZSize];
                firstZEnds = new int[firstZSize];
            }
            if (secondZSize > secondZStarts.length) {
                secondZStarts = new int[secondZSize];
                secondZEnds = new int[secondZSize];
            }
            // -1 starts and 0 ends mark source cells the merger has not mapped yet.
            Arrays.fill(firstZStarts, 0, firstZSize, -1);
            Arrays.fill(firstZEnds, 0, firstZSize, 0);
            Arrays.fill(secondZStarts, 0, secondZSize, -1);
            Arrays.fill(secondZEnds, 0, secondZSize, 0);
            activeFirstZSize = firstZSize;
            activeSecondZSize = secondZSize;
            z.forMergedIndexes(zConsumer);
            // Run only after the merge, since unmapped cells are resolved from their mapped
            // neighbours.
            finishRanges(firstZStarts, firstZEnds, firstZSize, resultZSize);
            finishRanges(secondZStarts, secondZEnds, secondZSize, resultZSize);
        }

        /**
         * Fills unmapped cells so a run can use the start of its first cell and the end of its
         * last. An unmapped start takes the next mapped start to its right, or outputSize, and an
         * unmapped end takes the previous mapped end, or 0, so alone such a cell gives an empty
         * range. starts [0,-1,2], ends [1,0,3], outputSize 4 become [0,2,2] and [1,1,3].
         */
        private static void finishRanges(int[] starts, int[] ends, int len, int outputSize) {
            int next = outputSize;
            for (int i = len - 1; i >= 0; i--) {
                if (starts[i] >= 0) {
                    next = starts[i];
                }
                starts[i] = next;
            }
            int previous = 0;
            for (int i = 0; i < len; i++) {
                // 0 is never a real end, since recorded ends are outIndex + 1, at least 1.
                if (ends[i] != 0) {
                    previous = ends[i];
                }
                ends[i] = previous;
            }
        }
    }
}
