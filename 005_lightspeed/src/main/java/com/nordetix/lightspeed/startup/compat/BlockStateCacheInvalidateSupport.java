/*
 * Calls the given clearer once for every entry of an IdMapper, either inline on the caller's
 * thread or spread across the common ForkJoinPool. Small registries and single-worker pools take a
 * plain sequential loop. Larger ones are copied into a list, and the caller plus up to parallelism
 * minus one pool tasks drain it in fixed chunks through a shared atomic cursor. Every task is
 * joined before the first failure is rethrown.
 */
package com.nordetix.lightspeed.startup.compat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.core.IdMapper;

/**
 * Large state registries invalidate lazy caches in parallel over a snapshot of {@link IdMapper}
 * entries; small registries, or a single-worker pool, are swept directly.
 */
public final class BlockStateCacheInvalidateSupport {

    /**
     * Number of consecutive entries one drainer claims per cursor step.
     */
    private static final int CHUNK_SIZE = 16_384;
    private static final int MIN_PARALLEL_SIZE = 8_192;

    private BlockStateCacheInvalidateSupport() {}

    public static <T> void invalidateIdMapper(IdMapper<T> registry, Consumer<Object> clearer) {
        if (registry == null || clearer == null) return;
        int size = registry.size();
        if (size <= 0) return;

        int workers = Math.max(1, ForkJoinPool.commonPool().getParallelism());
        if (size < MIN_PARALLEL_SIZE || workers <= 1) {
            for (T entry : registry) {
                clearer.accept(entry);
            }
            return;
        }

        // The snapshot gives drainers index access, so chunks can be claimed by position.
        List<T> entries = new ArrayList<>(size);
        for (T entry : registry) {
            entries.add(entry);
        }

        int entryCount = entries.size();
        AtomicInteger cursor = new AtomicInteger();
        // Example: 40,000 entries with parallelism 8 gives (40,000 + 16,383) / 16,384 = 3 chunks,
        // so 3 drainers run: 2 submitted tasks plus the caller. Below 16,384 entries this is 1,
        // and the caller drains alone.
        int taskCount = Math.min(workers, (entryCount + CHUNK_SIZE - 1) / CHUNK_SIZE);
        List<ForkJoinTask<?>> tasks = new ArrayList<>(Math.max(0, taskCount - 1));
        Throwable failure = null;
        try {
            for (int w = 0; w < taskCount - 1; w++) {
                tasks.add(ForkJoinPool.commonPool().submit(() -> {
                    drainChunks(entries, entryCount, cursor, clearer);
                }));
            }
            drainChunks(entries, entryCount, cursor, clearer);
        } catch (Throwable error) {
            failure = error;
        }

        // All tasks are joined even after a failure, so no worker is still calling the clearer
        // when the method returns. The first failure is kept and later distinct ones are attached
        // as suppressed.
        for (ForkJoinTask<?> task : tasks) {
            try {
                task.join();
            } catch (Throwable error) {
                if (failure == null) {
                    failure = error;
                } else if (failure != error) {
                    failure.addSuppressed(error);
                }
            }
        }

        if (failure instanceof RuntimeException error) throw error;
        if (failure instanceof Error fatal) throw fatal;
        // Checked throwables are wrapped so callers only see unchecked ones.
        if (failure != null) throw new RuntimeException(failure);
    }

    private static <T> void drainChunks(
        List<T> entries, int size, AtomicInteger cursor, Consumer<Object> clearer
    ) {
        while (true) {
            // Each getAndAdd claims a disjoint range. With 40,000 entries the starts are 0, 16,384
            // and 32,768, then 49,152 ends the loop.
            int start = cursor.getAndAdd(CHUNK_SIZE);
            if (start >= size) return;
            int end = Math.min(size, start + CHUNK_SIZE);
            for (int i = start; i < end; i++) {
                clearer.accept(entries.get(i));
            }
        }
    }
}
