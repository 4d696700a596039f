/*
 * Clears cached data for every block state in a collection by handing index ranges to a
 * caller-supplied RangeConsumer. For a list exposed through IdMapperListAccess with at least
 * MIN_PARALLEL_SIZE entries and a common pool parallelism above one, CHUNK_SIZE ranges are claimed
 * from a shared atomic counter by pooled tasks and the calling thread alike. Smaller lists get a
 * single call over the whole range. Any other Iterable is copied into a snapshot list and passed
 * as one range, and an empty one causes no call.
 */
package com.nordetix.lightspeed.startup.compat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.atomic.AtomicInteger;

public final class BlockStateCacheParallelSupport {
    private static final int MIN_PARALLEL_SIZE = 8192;
    private static final int CHUNK_SIZE = 16384;

    private BlockStateCacheParallelSupport() {
    }

    public static void clearBlockStateCaches(Object states, RangeConsumer clearer) {
        if (states instanceof IdMapperListAccess access) {
            final var idToT = access.lightspeed$getIdToT();
            final int size = idToT.size();
            if (size <= 0) {
                return;
            }

            final int parallelism = Math.max(1, ForkJoinPool.commonPool().getParallelism());
            if (size < MIN_PARALLEL_SIZE || parallelism <= 1) {
                clearer.accept(idToT, 0, size);
                return;
            }

            final var nextIndex = new AtomicInteger();
            // There is one task per chunk, capped at the pool's parallelism; e.g. 40000 entries
            // with parallelism 7 give min(7, 3) = 3, so two pooled tasks plus the caller share
            // ranges [0,16384), [16384,32768) and [32768,40000).
            final int taskCount = Math.min(parallelism, (size + CHUNK_SIZE - 1) / CHUNK_SIZE);
            var futures = new java.util.ArrayList<ForkJoinTask<?>>(Math.max(0, taskCount - 1));
            Throwable failure = null;

            try {
                for (int taskIndex = 0; taskIndex < taskCount - 1; taskIndex++) {
                    futures.add(ForkJoinPool.commonPool().submit(() -> drainChunks(idToT, size, nextIndex, clearer)));
                }
                drainChunks(idToT, size, nextIndex, clearer);
            } catch (Throwable throwable) {
                failure = throwable;
            }

            // Every task is joined even after a failure, so no range is still being cleared when
            // this returns. The first failure is kept and later ones are attached as suppressed,
            // skipping the same instance since a throwable cannot suppress itself.
            for (var future : futures) {
                try {
                    future.join();
                } catch (Throwable throwable) {
                    if (failure == null) {
                        failure = throwable;
                    } else if (failure != throwable) {
                        failure.addSuppressed(throwable);
                    }
                }
            }

            if (failure instanceof RuntimeException re) {
                throw re;
            }

            if (failure instanceof Error err) {
                throw err;
            }

            if (failure != null) {
                throw new RuntimeException(failure);
            }

            return;
        }

        if (states instanceof Iterable<?> iterable) {
            var snapshot = new java.util.ArrayList<>();
            for (var state : iterable) {
                snapshot.add(state);
            }

            if (!snapshot.isEmpty()) {
                clearer.accept(snapshot, 0, snapshot.size());
            }
        }
    }

    private static void drainChunks(List<?> idToT, int size, AtomicInteger nextIndex, RangeConsumer clearer) {
        while (true) {
            // getAndAdd gives each caller a distinct start, so no range is cleared twice; a start
            // at or past size means every range has been claimed.
            final int start = nextIndex.getAndAdd(CHUNK_SIZE);
            if (start >= size) {
                return;
            }

            final int end = Math.min(size, start + CHUNK_SIZE);
            clearer.accept(idToT, start, end);
        }
    }

    @FunctionalInterface
    public interface RangeConsumer {
        void accept(List<?> values, int start, int end);
    }
}
