/*
 * Memoizes IndirectMerger objects per thread, keyed by the exact values of both coordinate lists
 * and the two tail flags. Lists longer than 32 coordinates bypass the cache entirely. The cache
 * has 256 buckets of two slots. A hit in the older slot promotes that entry. A miss builds a
 * merger, stores it in the newer slot, shifts the previous newer entry to the older slot and drops
 * whatever was there. Keys are snapshot copies compared by raw double bits.
 */
package com.nordetix.lightspeed.geometry.voxel;

import it.unimi.dsi.fastutil.doubles.DoubleList;

import net.minecraft.world.phys.shapes.IndirectMerger;

public final class IndirectMergerCache {
    /**
     * Above this size, pairs are neither looked up nor stored, which bounds hashing, snapshot and
     * comparison cost.
     */
    private static final int MAX_CACHED_COORDS = 32;
    private static final int BUCKET_COUNT = 256;
    private static final int BUCKET_MASK = BUCKET_COUNT - 1;

    // Two slots per bucket: index base is the most recently used, base + 1 the older one
    private static final ThreadLocal<MergerSlot[]> THREAD_CACHE = ThreadLocal.withInitial(() -> new MergerSlot[BUCKET_COUNT * 2]);

    private IndirectMergerCache() {
    }

    public static IndirectMerger getOrCreate(DoubleList first, DoubleList second, boolean includeFirstTail, boolean includeSecondTail) {
        int firstSize = first.size();
        int secondSize = second.size();

        if (firstSize > MAX_CACHED_COORDS || secondSize > MAX_CACHED_COORDS) {
            return new IndirectMerger(first, second, includeFirstTail, includeSecondTail);
        }

        int hash = hashArgs(first, firstSize, second, secondSize, includeFirstTail, includeSecondTail);
        MergerSlot[] cache = THREAD_CACHE.get();
        // Each bucket owns two adjacent slots; for example, a hash whose low byte is 5 uses slots
        // 10 and 11.
        int base = (hash & BUCKET_MASK) << 1;

        MergerSlot primary = cache[base];
        if (primary != null && primary.matches(hash, first, firstSize, second, secondSize, includeFirstTail, includeSecondTail)) {
            return primary.merger;
        }

        MergerSlot secondary = cache[base + 1];
        if (secondary != null && secondary.matches(hash, first, firstSize, second, secondSize, includeFirstTail, includeSecondTail)) {
            // Swaps the two slots, so the entry just hit becomes the newer one.
            cache[base + 1] = primary;
            cache[base] = secondary;
            return secondary.merger;
        }

        IndirectMerger merger = new IndirectMerger(first, second, includeFirstTail, includeSecondTail);
        MergerSlot entry = new MergerSlot(hash,
                snapshot(first, firstSize),
                snapshot(second, secondSize),
                includeFirstTail,
                includeSecondTail,
                merger);
        // Inserts the new entry at the front; the previous newer entry becomes the older one and
        // the old older entry is discarded.
        cache[base + 1] = primary;
        cache[base] = entry;
        return merger;
    }

    /**
     * Mixes both sizes, both flags and every coordinate's raw bits with a multiplier of 31. The
     * final shift-xor folds the high bits into the low ones, since only the low 8 bits choose the
     * bucket.
     */
    private static int hashArgs(DoubleList first, int firstSize, DoubleList second, int secondSize,
                                boolean includeFirstTail, boolean includeSecondTail) {
        int h = (firstSize * 31 + secondSize) * 31 + (includeFirstTail ? 1231 : 1237);
        h = h * 31 + (includeSecondTail ? 1231 : 1237);
        for (int i = 0; i < firstSize; i++) {
            long bits = Double.doubleToRawLongBits(first.getDouble(i));
            h = h * 31 + (int) (bits ^ (bits >>> 32));
        }
        for (int i = 0; i < secondSize; i++) {
            long bits = Double.doubleToRawLongBits(second.getDouble(i));
            h = h * 31 + (int) (bits ^ (bits >>> 32));
        }
        h ^= h >>> 16;
        return h;
    }

    /**
     * Copies the values so the stored key does not depend on the caller's list afterward.
     */
    private static double[] snapshot(DoubleList list, int size) {
        double[] copy = new double[size];
        for (int i = 0; i < size; i++) {
            copy[i] = list.getDouble(i);
        }
        return copy;
    }

    private static final class MergerSlot {
        private final int hash;
        private final double[] firstCoords;
        private final double[] secondCoords;
        private final boolean firstIncludeTail;
        private final boolean secondIncludeTail;
        private final IndirectMerger merger;

        private MergerSlot(int hash, double[] firstCoords, double[] secondCoords,
                           boolean firstIncludeTail, boolean secondIncludeTail, IndirectMerger merger) {
            this.hash = hash;
            this.firstCoords = firstCoords;
            this.secondCoords = secondCoords;
            this.firstIncludeTail = firstIncludeTail;
            this.secondIncludeTail = secondIncludeTail;
            this.merger = merger;
        }

        /**
         * Cheap checks on hash, flags and sizes come first. Equal hashes can still collide, so
         * every coordinate is then compared bit for bit.
         */
        private boolean matches(int hash, DoubleList first, int firstSize, DoubleList second, int secondSize,
                                boolean includeFirstTail, boolean includeSecondTail) {
            if (this.hash != hash
                    || firstIncludeTail != includeFirstTail
                    || secondIncludeTail != includeSecondTail
                    || firstCoords.length != firstSize
                    || secondCoords.length != secondSize) {
                return false;
            }
            for (int i = 0; i < firstSize; i++) {
                if (Double.doubleToRawLongBits(first.getDouble(i)) != Double.doubleToRawLongBits(firstCoords[i])) {
                    return false;
                }
            }
            for (int i = 0; i < secondSize; i++) {
                if (Double.doubleToRawLongBits(second.getDouble(i)) != Double.doubleToRawLongBits(secondCoords[i])) {
                    return false;
                }
            }
            return true;
        }
    }
}
