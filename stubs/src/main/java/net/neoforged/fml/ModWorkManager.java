// Stand-in for the host (NeoForge FML), not its code: the pool mod loading work runs on (the shape
// ModSchedulePatch matches: a ForkJoinPool built with asyncMode false).
package net.neoforged.fml;

import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;

public class ModWorkManager {
    private static ForkJoinPool parallelThreadPool;

    public static synchronized Executor parallelExecutor() {
        if (parallelThreadPool == null) {
            parallelThreadPool = new ForkJoinPool(Runtime.getRuntime().availableProcessors(), ModWorkManager::newForkJoinWorkerThread, null, false);
        }
        return parallelThreadPool;
    }

    private static ForkJoinWorkerThread newForkJoinWorkerThread(ForkJoinPool pool) {
        ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
        thread.setName("modloading-worker-" + thread.getPoolIndex());
        thread.setDaemon(true);
        return thread;
    }
}
