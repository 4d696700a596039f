/*
 * Runs bulk work either on the calling thread or on a lazily built ForkJoinPool, and runs
 * background tasks on a lazily built, bounded thread pool. The size threshold and the parallelism
 * level come from client config, are read once, and are cached in volatile fields where -1 means
 * not yet read. Parallel paths run only while GlobalCache.isEnabled is set. The forEach variants
 * also need the input to reach the threshold. Both pools are created on first use under the class
 * lock, and shutdown stops and clears them under the same lock, so a later call builds fresh
 * pools.
 */
package com.nordetix.lightspeed.util;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.config.LightspeedConfig;
import com.mojang.logging.LogUtils;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collector;
import java.util.stream.Stream;

import org.slf4j.Logger;

public class ParallelUtil {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final int DEFAULT_MIN_PARALLEL_SIZE = 32;

    // Cached config values, -1 means not yet read
    private static volatile int cachedMinParallelSize = -1;
    private static volatile int cachedParallelism = -1;

    /**
     * Clears the cached minimum parallel size so it is read from the config again.
     */
    public static void refreshConfig() {
        // Only the threshold is reset. The parallelism level stays cached, and a pool that already
        // exists keeps its size.
        cachedMinParallelSize = -1;
    }

    private static int getMinParallelSize() {
        if (cachedMinParallelSize != -1) return cachedMinParallelSize;
        try {
            cachedMinParallelSize = LightspeedConfig.CLIENT.parallelThreshold.get();
        } catch (Exception ignored) {
            cachedMinParallelSize = DEFAULT_MIN_PARALLEL_SIZE;
        }
        return cachedMinParallelSize;
    }

    private static int getParallelism() {
        if (cachedParallelism != -1) return cachedParallelism;
        try {
            int configured = LightspeedConfig.CLIENT.parallelismLevel.get();
            // A zero or negative setting means automatic: processors minus one, but at least one.
            // For example, 8 cores gives 7 and 1 core gives 1.
            if (configured > 0) {
                cachedParallelism = configured;
                return cachedParallelism;
            }
        } catch (Exception ignored) {
        }
        cachedParallelism = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
        return cachedParallelism;
    }

    // Lazily-initialized pools with double-checked locking.
    private static volatile ForkJoinPool cpuPool;
    private static volatile ExecutorService ioPool;

    private static ForkJoinPool getCpuPool() {
        ForkJoinPool pool = cpuPool;
        if (pool == null) {
            synchronized (ParallelUtil.class) {
                pool = cpuPool;
                if (pool == null) {
                    // The loader is captured from whichever thread first builds the pool, and
                    // every worker gets it, so tasks resolve classes the way that thread does.
                    final ClassLoader contextCL = Thread.currentThread().getContextClassLoader();
                    ForkJoinPool.ForkJoinWorkerThreadFactory factory = fjp -> {
                        ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(fjp);
                        thread.setContextClassLoader(contextCL);
                        return thread;
                    };
                    // asyncMode false keeps LIFO ordering for locally forked tasks. The handler
                    // only logs exceptions that escape a worker thread.
                    cpuPool = new ForkJoinPool(
                            getParallelism(),
                            factory,
                            (t, e) -> ParallelUtil.LOGGER.error("Parallel task failed in thread {}", t.getName(), e),
                            false
                    );
                    pool = cpuPool;
                }
            }
        }
        return pool;
    }

    public static ExecutorService getIoPool() {
        ExecutorService pool = ioPool;
        if (pool == null) {
            synchronized (ParallelUtil.class) {
                pool = ioPool;
                if (pool == null) {
                    // For example, 8 processors give 8 core and 32 maximum threads, while 2
                    // processors give 4 core and 8 maximum.
                    int coreThreads = Math.max(4, Runtime.getRuntime().availableProcessors());
                    int maxThreads = Math.max(8, Runtime.getRuntime().availableProcessors() * 4);

                    final ClassLoader contextCL = Thread.currentThread().getContextClassLoader();
                    ThreadFactory factory = new ThreadFactory() {
                        private final AtomicInteger count = new AtomicInteger(1);

                        @Override
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r, "Lightspeed-IO-" + count.getAndIncrement());
                            t.setDaemon(true);
                            t.setPriority(Thread.NORM_PRIORITY - 1);
                            t.setContextClassLoader(contextCL);
                            return t;
                        }
                    };

                    // A SynchronousQueue holds no tasks, so each submission needs an idle or new
                    // thread. Once maxThreads are busy, CallerRunsPolicy runs the task on the
                    // submitting thread instead of rejecting it.
                    ThreadPoolExecutor executor = new ThreadPoolExecutor(
                            coreThreads,
                            maxThreads,
                            60L, TimeUnit.SECONDS,
                            new SynchronousQueue<>(),
                            factory,
                            new ThreadPoolExecutor.CallerRunsPolicy()
                    );
                    // Core threads also exit after 60 idle seconds, so the pool can shrink to zero
                    // threads. Its threads are daemon threads and do not keep the JVM alive.
                    executor.allowCoreThreadTimeOut(true);
                    pool = executor;
                    ioPool = pool;
                }
            }
        }
        return pool;
    }

    /**
     * Parallel forEach - only parallelizes if enabled and the collection is large enough.
     */
    public static <T> void forEach(Collection<T> collection, Consumer<T> action) {
        // With the default threshold of 32, a 31-element collection runs sequentially on the
        // caller's thread.
        if (!GlobalCache.isEnabled || collection.size() < getMinParallelSize()) {
            collection.forEach(action);
            return;
        }

        try {
            // Starting the parallel stream from inside a task of cpuPool makes its work run in
            // that pool rather than the common pool. join rethrows a task failure unchecked, and
            // the fallback then applies the action to the whole collection again, so elements
            // handled before the failure can see the action twice.
            getCpuPool().submit(() -> collection.parallelStream().forEach(action)).join();
        } catch (Exception e) {
            LOGGER.debug("Parallel forEach failed, falling back to sequential", e);
            collection.forEach(action);
        }
    }

    /**
     * Parallel map forEach.
     */
    public static <K, V> void forEach(Map<K, V> map, BiConsumer<K, V> action) {
        if (!GlobalCache.isEnabled || map.size() < getMinParallelSize()) {
            map.forEach(action);
            return;
        }

        try {
            // Entries are split across cpuPool workers the same way. The sequential fallback
            // likewise revisits every entry.
            getCpuPool().submit(() -> map.entrySet().parallelStream()
                    .forEach(e -> action.accept(e.getKey(), e.getValue()))).join();
        } catch (Exception e) {
            LOGGER.debug("Parallel map forEach failed, falling back to sequential", e);
            map.forEach(action);
        }
    }

    /**
     * Parallel stream collect - for producing collections from existing data.
     */
    public static <T, A, R> R collect(Stream<T> stream, Collector<? super T, A, R> collector) {
        // No size threshold applies here because a stream's size is not known without consuming
        // it.
        if (!GlobalCache.isEnabled) {
            return stream.collect(collector);
        }

        try {
            // The stream is consumed by this call. If the parallel attempt fails after traversal
            // has started, the fallback cannot run again and the parallel failure is thrown.
            return getCpuPool().submit(() -> stream.parallel().collect(collector)).join();
        } catch (Exception e) {
            LOGGER.debug("Parallel collect failed, falling back to sequential", e);
            try {
                // This retry succeeds only if the parallel attempt failed before touching the
                // stream. One example is submit rejecting the task because the pool is shut down.
                return stream.collect(collector);
            } catch (IllegalStateException consumed) {
                e.addSuppressed(consumed);
                throw e;
            }
        }
    }

    /**
     * Run a task on the IO thread pool.
     */
    public static CompletableFuture<Void> runAsync(Runnable task) {
        // If the task throws, the returned future completes exceptionally. When every IO thread is
        // busy, the task runs synchronously on the caller before this method returns.
        return CompletableFuture.runAsync(task, getIoPool());
    }

    /**
     * Shutdown pools.
     */
    public static void shutdown() {
        // Each pool gets up to one second to finish queued work before it is forced down. An
        // interrupt during that wait forces the pool down and restores the caller's interrupt
        // flag. The getters rebuild a pool on the next use after it is cleared.
        synchronized (ParallelUtil.class) {
            if (cpuPool != null) {
                cpuPool.shutdown();
                try {
                    if (!cpuPool.awaitTermination(1, TimeUnit.SECONDS)) {
                        cpuPool.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    cpuPool.shutdownNow();
                    Thread.currentThread().interrupt();
                }
                cpuPool = null;
            }
            if (ioPool != null) {
                ioPool.shutdown();
                try {
                    if (!ioPool.awaitTermination(1, TimeUnit.SECONDS)) {
                        ioPool.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    ioPool.shutdownNow();
                    Thread.currentThread().interrupt();
                }
                ioPool = null;
            }
        }
    }
}
