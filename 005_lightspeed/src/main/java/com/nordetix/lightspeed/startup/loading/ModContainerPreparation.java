/*
 * Builds the mod containers for every mod file in the loading list through the loader's
 * ModLoaderBridge method, either serially or spread across an executor and the calling thread. In
 * the parallel case, file indices are claimed from a shared counter and each file's result goes
 * into the slot for its index. That way the combined list keeps file order no matter which thread
 * finishes first. The first failure stops further claims and is rethrown once every worker has
 * finished.
 */
package com.nordetix.lightspeed.startup.loading;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.forgespi.locating.IModFile;

public final class ModContainerPreparation {
    private ModContainerPreparation() {
    }

    public static List<ModContainer> buildAllMods(ModLoader loader, LoadingModList loadingModList, Executor parallelExecutor) {
        var modFiles = loadingModList.getModFiles();
        int modFileCount = modFiles.size();
        if (modFileCount == 0) {
            return List.of();
        }

        // The loader must implement ModLoaderBridge, otherwise this cast throws
        // ClassCastException.
        var bridge = (ModLoaderBridge) loader;
        if (modFileCount == 1 || parallelExecutor == null) {
            var mods = new java.util.ArrayList<ModContainer>();
            for (var modFileInfo : modFiles) {
                mods.addAll(bridge.lightspeed$buildMods(modFileInfo.getFile()));
            }
            return List.copyOf(mods);
        }

        var files = new IModFile[modFileCount];
        for (int index = 0; index < modFileCount; index++) {
            files[index] = modFiles.get(index).getFile();
        }

        @SuppressWarnings("unchecked")
        var results = (List<ModContainer>[]) new List[modFileCount];
        var nextIndex = new AtomicInteger(0);
        var error = new AtomicReference<Throwable>();
        // The helper count leaves one processor for the caller and never exceeds the file count
        // minus one; e.g. 8 processors and 3 files give min(7, 2) = 2 helpers, while 1 processor
        // and 5 files give 1.
        int workerCount = Math.min(Math.max(1, Runtime.getRuntime().availableProcessors() - 1), modFileCount - 1);
        var latch = new CountDownLatch(workerCount);
        var worker = (Runnable) () -> {
            try {
                drainWork(bridge, files, results, nextIndex, error);
            } finally {
                latch.countDown();
            }
        };

        for (int index = 0; index < workerCount; index++) {
            parallelExecutor.execute(worker);
        }

        drainWork(bridge, files, results, nextIndex, error);

        boolean interrupted = false;
        // Waits without giving up on interrupt, because the result slots may only be read after
        // every worker has counted down, which also makes their writes visible here. The interrupt
        // flag is restored afterwards.
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException ignored) {
                interrupted = true;
            }
        }

        if (interrupted) {
            Thread.currentThread().interrupt();
        }

        var throwable = error.get();
        if (throwable != null) {
            if (throwable instanceof RuntimeException runtime) {
                throw runtime;
            }

            if (throwable instanceof Error err) {
                throw err;
            }

            throw new RuntimeException("Parallel mod container construction failed", throwable);
        }

        var mods = new java.util.ArrayList<ModContainer>(modFileCount);
        for (int index = 0; index < modFileCount; index++) {
            var fileMods = results[index];
            if (fileMods != null && !fileMods.isEmpty()) {
                mods.addAll(fileMods);
            }
        }

        return List.copyOf(mods);
    }

    private static void drainWork(ModLoaderBridge bridge, IModFile[] files, List<ModContainer>[] results, AtomicInteger nextIndex, AtomicReference<Throwable> error) {
        // Once any thread records an error, the others stop claiming files after their current
        // one, and only the first error is kept.
        while (error.get() == null) {
            int fileIndex = nextIndex.getAndIncrement();
            if (fileIndex >= files.length) {
                return;
            }

            try {
                results[fileIndex] = bridge.lightspeed$buildMods(files[fileIndex]);
            } catch (Throwable throwable) {
                error.compareAndSet(null, throwable);
                return;
            }
        }
    }
}
