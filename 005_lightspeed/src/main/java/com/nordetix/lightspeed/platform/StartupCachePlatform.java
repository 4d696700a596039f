/*
 * Chooses thread counts and executors for startup caching from a loader profile that is read once
 * from LoaderEnvironment. Counts mix a system property with the processor count and clamp the
 * result. Pools are built from those counts with daemon threads. The reload path picks a dedicated
 * pool or the caller's fallback from GlobalCache flags. The NeoForge reload pool is only built on
 * first use.
 */
package com.nordetix.lightspeed.platform;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.mojang.logging.LogUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;

public final class StartupCachePlatform {
    public enum Profile {
        FORGE,
        FABRIC,
        NEOFORGE
    }

    /**
     * Fixed at class initialization, and every flag and branch below keys off it.
     */
    private static final Profile PROFILE = LoaderEnvironment.startupProfile();
    public static final boolean ASYNC_PRELOAD_PACKS = PROFILE == Profile.FORGE;
    public static final boolean SHARED_PERSISTENCE = PROFILE != Profile.FORGE;
    private static final AtomicInteger THREAD_ID = new AtomicInteger();
    private static final AtomicInteger RELOAD_THREAD_ID = new AtomicInteger();

    private StartupCachePlatform() {
    }

    /**
     * On NEOFORGE a positive lightspeed.workers is used unclamped, otherwise processors clamped to
     * 2..32. Elsewhere the default is processors minus 2, clamped to 2..32. For example, 12
     * processors give 10 and a single processor gives 2.
     */
    public static int workerCount() {
        int configured = Integer.getInteger("lightspeed.workers", 0);
        int available = Runtime.getRuntime().availableProcessors();
        if (PROFILE == Profile.NEOFORGE) {
            return configured > 0 ? configured : Math.max(2, Math.min(available, 32));
        }
        int defaultWorkers = available - 2;
        return Math.max(2, Math.min(configured > 0 ? configured : defaultWorkers, 32));
    }

    /**
     * FORGE yields 1 or 2, by default processors/8, so 16 processors give 2. A positive NEOFORGE
     * setting is clamped to 1..8. Otherwise the count is processors/4 clamped to 2..8, so 12
     * processors give 3.
     */
    public static int cacheWorkerCount() {
        int configured = Integer.getInteger("lightspeed.cacheWorkers", 0);
        int available = Runtime.getRuntime().availableProcessors();
        if (PROFILE == Profile.FORGE) {
            return Math.max(1, Math.min(configured > 0 ? configured : available / 8, 2));
        }
        if (PROFILE == Profile.NEOFORGE && configured > 0) {
            return Math.max(1, Math.min(configured, 8));
        }
        int defaultWorkers = available / 4;
        return Math.max(2, Math.min(configured > 0 ? configured : defaultWorkers, 8));
    }

    public static ExecutorService startupExecutor(int workerCount) {
        // NEOFORGE gets a fixed pool one step below normal priority. Other profiles get a
        // ForkJoinPool, lowered only on FORGE. THREAD_ID keeps counting across pools.
        if (PROFILE == Profile.NEOFORGE) {
            return Executors.newFixedThreadPool(workerCount, task -> {
                Thread thread = new Thread(task, "Lightspeed-" + THREAD_ID.incrementAndGet());
                thread.setDaemon(true);
                thread.setPriority(Math.max(1, Thread.NORM_PRIORITY - 1));
                return thread;
            });
        }
        return forkJoinPool(workerCount, "Startup", THREAD_ID, PROFILE == Profile.FORGE);
    }

    /**
     * The anonymous subclass is needed because the worker constructor is protected. Workers get
     * GlobalCache's class loader as their context loader. The final true selects async FIFO mode.
     * Uncaught failures are logged with the stage and thread name.
     */
    private static ExecutorService forkJoinPool(int workerCount, String stage, AtomicInteger id, boolean lowerPriority) {
        return new ForkJoinPool(workerCount, pool -> {
            ForkJoinWorkerThread thread = new ForkJoinWorkerThread(pool) {
            };
            thread.setContextClassLoader(GlobalCache.class.getClassLoader());
            thread.setName("Lightspeed-" + stage + "-" + id.incrementAndGet());
            thread.setDaemon(true);
            if (lowerPriority) {
                thread.setPriority(Math.max(1, Thread.NORM_PRIORITY - 1));
            }
            return thread;
        }, (thread, failure) -> LogUtils.getLogger()
                .error("Lightspeed {} worker failed: {}", stage, thread.getName(), failure), true);
    }

    public static ExecutorService resourceReloadExecutor(ExecutorService fallback) {
        // The cast fails unless the executor chosen below is itself an ExecutorService.
        return (ExecutorService) resourceReloadExecutor((Executor) fallback);
    }

    public static Executor resourceReloadExecutor(Executor fallback) {
        // NEOFORGE checks only the dedicated-executor flag. Elsewhere isEnabled must also be set
        // before GlobalCache.EXECUTOR is used.
        if (PROFILE == Profile.NEOFORGE) {
            return GlobalCache.shouldUseDedicatedResourceReloadExecutor ? ReloadWorkers.EXECUTOR : fallback;
        }
        return GlobalCache.isEnabled && GlobalCache.shouldUseDedicatedResourceReloadExecutor
                ? GlobalCache.EXECUTOR
                : fallback;
    }

    /**
     * Holder idiom: the Reload pool is created when EXECUTOR is first read. Its default size is
     * processors minus 2, clamped to 2..32, so 8 processors give 6.
     */
    private static final class ReloadWorkers {
        private static final int CONFIGURED = Integer.getInteger("lightspeed.reloadWorkers", 0);
        private static final int WORKERS = Math.max(2, Math.min(CONFIGURED > 0 ? CONFIGURED : Runtime.getRuntime().availableProcessors() - 2, 32));
        private static final ExecutorService EXECUTOR = forkJoinPool(WORKERS, "Reload", RELOAD_THREAD_ID, false);

        private ReloadWorkers() {
        }
    }
}
