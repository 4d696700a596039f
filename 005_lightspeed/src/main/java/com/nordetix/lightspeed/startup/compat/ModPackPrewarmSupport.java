/*
 * Starts, at most once, a background pass that builds the mod pack index of every distinct mod
 * file so that later resource lookups find it already cached. startAsyncPrewarm collects the files
 * and hands them to runParallelPrewarm on the common ForkJoinPool. That method splits the files
 * across several drain loops that share one atomic cursor. awaitPrewarm lets a caller block until
 * the pass ends.
 */
package com.nordetix.lightspeed.startup.compat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.locating.IModFile;

public final class ModPackPrewarmSupport {
    /**
     * Set only by the compareAndSet below. If ModList is missing or has no files, it stays false,
     * so a later call can still start the prewarm.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean();
    /**
     * Assigned once, after STARTED flips, and read once into a local by awaitPrewarm.
     */
    private static volatile CompletableFuture<Void> prewarmFuture;

    private ModPackPrewarmSupport() {
    }

    /**
     * Starts building the mod pack indices of all distinct mod files in parallel
     * on the common ForkJoinPool. Only the first successful call starts the work.
     */
    public static void startAsyncPrewarm() {
        // A cheap read that lets repeat calls return before touching ModList. The compareAndSet
        // further down is what lets only one thread through.
        if (STARTED.get()) {
            return;
        }

        final ModList modList = ModList.get();
        if (modList == null) {
            return;
        }

        final List<? extends IModFileInfo> infos = modList.getModFiles();
        if (infos == null || infos.isEmpty()) {
            return;
        }

        if (!STARTED.compareAndSet(false, true)) {
            return;
        }

        // Deduplicates by reference, so two infos that return the same IModFile object yield one
        // entry. Null files are skipped.
        final Set<IModFile> uniqueFiles = Collections.newSetFromMap(new IdentityHashMap<>(infos.size()));
        final List<IModFile> modFiles = new ArrayList<>(infos.size());
        for (int i = 0, len = infos.size(); i < len; i++) {
            final IModFile file = infos.get(i).getFile();
            if (file != null && uniqueFiles.add(file)) {
                modFiles.add(file);
            }
        }

        if (modFiles.isEmpty()) {
            return;
        }

        final IModFile[] modFilesArray = modFiles.toArray(IModFile[]::new);
        prewarmFuture = CompletableFuture.runAsync(
            () -> runParallelPrewarm(modFilesArray),
            ForkJoinPool.commonPool()
        );
    }

    /**
     * Blocks until the background prewarm completes. No-op if it was never started.
     */
    public static void awaitPrewarm() {
        // Reads the volatile field once so the null check and the join see the same future. join
        // rethrows a failure from the prewarm wrapped in a CompletionException.
        final CompletableFuture<Void> future = prewarmFuture;
        if (future != null) {
            future.join();
        }
    }

    private static void runParallelPrewarm(final IModFile[] modFiles) {
        // Worker count is the pool parallelism clamped to 1..12. For example, parallelism 7 gives
        // 7 workers: 6 submitted tasks plus the calling thread.
        final int workers = Math.max(1, Math.min(12, ForkJoinPool.commonPool().getParallelism()));
        final AtomicInteger cursor = new AtomicInteger();
        // With one worker or at most 4 files, the files are drained inline on the current thread.
        if (workers <= 1 || modFiles.length <= 4) {
            drain(modFiles, cursor);
            return;
        }

        final List<ForkJoinTask<?>> tasks = new ArrayList<>(workers - 1);
        for (int i = 0; i < workers - 1; i++) {
            tasks.add(ForkJoinPool.commonPool().submit(() -> drain(modFiles, cursor)));
        }
        // The calling thread drains too and then joins every submitted task, so the future
        // completes only after all files are claimed and processed.
        drain(modFiles, cursor);
        for (int i = 0, size = tasks.size(); i < size; i++) {
            tasks.get(i).join();
        }
    }

    private static void drain(final IModFile[] modFiles, final AtomicInteger cursor) {
        while (true) {
            // getAndIncrement hands each index to exactly one drainer. With 10 files, indices 0..9
            // are processed once each, and every loop exits on the first index of 10 or more.
            final int idx = cursor.getAndIncrement();
            if (idx >= modFiles.length) {
                return;
            }
            // The returned index is discarded, because the call exists to fill the cache in
            // PackResourcesCacheSupport.
            PackResourcesCacheSupport.tryGetModPackIndex(modFiles[idx]);
        }
    }
}
