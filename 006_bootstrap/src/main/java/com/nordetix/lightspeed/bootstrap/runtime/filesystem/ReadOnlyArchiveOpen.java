package com.nordetix.lightspeed.bootstrap.runtime.filesystem;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

/**
 * On Windows, archives can be opened ahead of time on background threads and handed out once by
 * open().
 */
public final class ReadOnlyArchiveOpen {
    private static final boolean WINDOWS = System.getProperty("os.name").startsWith("Windows");
    private static final ThreadLocal<Path> OPENING = new ThreadLocal<>();
    private static final LongAdder SCOPES = new LongAdder();
    private static final LongAdder READ_ONLY_CHECKS = new LongAdder();
    /**
     * Keys are lowercase absolute paths, so paths that differ only in case share one preopen slot.
     */
    private static final ConcurrentHashMap<String, CompletableFuture<FileSystem>> PREOPENED =
            new ConcurrentHashMap<>(512);
    private static final java.util.Set<String> CONSUMED = ConcurrentHashMap.newKeySet(512);
    private static final AtomicBoolean PREOPEN_STARTED = new AtomicBoolean(false);
    private static final java.util.concurrent.CountDownLatch WORKERS_RELEASED =
            new java.util.concurrent.CountDownLatch(1);
    // Guards PREOPENED, CONSUMED and preopenFinished together, so draining the map and
    // marking the preopen window finished happen as one atomic step.
    private static final Object PREOPEN_LOCK = new Object();
    private static boolean preopenFinished;

    private static volatile boolean installed;

    private ReadOnlyArchiveOpen() {
    }

    public static void installed() {
        installed = true;
    }

    /**
     * Opens the given archives as file systems on background daemon threads (Windows only),
     * so that a later {@link #open} for the same path can reuse the already opened handle.
     * Only the first call starts workers.
     */
    public static void preopenAsync(List<Path> launcherArchives) {
        if (!WINDOWS || launcherArchives == null || launcherArchives.isEmpty()) return;
        if (!PREOPEN_STARTED.compareAndSet(false, true)) return;

        // Snapshot once so all workers see one fixed list even if the caller later changes it.
        List<Path> snapshot = List.copyOf(launcherArchives);
        // Uses 2 to 10 workers and never more than there are archives. For example, 30 archives on
        // 1 CPU gives 2 workers, and 4 archives on 16 CPUs gives 4.
        var threads = Math.min(snapshot.size(), Math.min(10,
                Math.max(2, Runtime.getRuntime().availableProcessors())));
        var next = new AtomicInteger(0);
        for (var i = 0; i < threads; i++) {
            var worker = new Thread(() -> {
                try {
                    // The shared counter hands each index to exactly one worker.
                    for (int index = next.getAndIncrement(); index < snapshot.size(); index = next.getAndIncrement()) {
                        var archive = snapshot.get(index);
                        // Only default file system paths are preopened, matching the only case in
                        // which open() looks them up.
                        if (archive == null || archive.getFileSystem() != FileSystems.getDefault()) continue;
                        var normalized = archive.toAbsolutePath().normalize();
                        var key = normalize(normalized);
                        // Registering the promise happens under PREOPEN_LOCK, so it never races
                        // with open() consuming the key or closeUnconsumed() draining the map.
                        CompletableFuture<FileSystem> promise;
                        synchronized (PREOPEN_LOCK) {
                            if (preopenFinished || CONSUMED.contains(key)) continue;
                            promise = new CompletableFuture<>();
                            // A duplicate key in the list is skipped, so each archive is opened at
                            // most once.
                            if (PREOPENED.putIfAbsent(key, promise) != null) continue;
                        }
                        try {
                            var fileSystem = openDirect(normalized);
                            promise.complete(fileSystem);
                        } catch (Throwable failure) {
                            synchronized (PREOPEN_LOCK) {
                                // Only this worker's own promise is removed. An open() that
                                // already took it sees the failure and falls back to a direct
                                // open.
                                PREOPENED.remove(key, promise);
                            }
                            promise.completeExceptionally(failure);
                        }
                    }
                } finally {
                    // Workers stay alive until releaseWorkers() is called.
                    awaitWorkerRelease();
                }
            }, "Lightspeed-ArchivePreopen-" + (i + 1));
            worker.setDaemon(true);
            worker.start();
        }
    }

    public static void closeUnconsumed() {
        List<CompletableFuture<FileSystem>> unconsumed;
        synchronized (PREOPEN_LOCK) {
            // Once set, open() stops consuming and workers stop registering, so no promise can be
            // added after this drain.
            preopenFinished = true;
            unconsumed = List.copyOf(PREOPENED.values());
            PREOPENED.clear();
        }
        for (var future : unconsumed) {
            // Handles still being opened are closed once they complete; failed ones are ignored.
            future.whenComplete((fileSystem, failure) -> {
                if (fileSystem == null) return;
                try {
                    fileSystem.close();
                } catch (IOException exception) {
                    System.err.println("[Lightspeed Agent] Could not close an unconsumed preopened archive: " + exception);
                }
            });
        }
        // Preopening is over; let the parked workers exit.
        releaseWorkers();
    }

    /**
     * Lets the preopen worker threads, which park after running out of work, finish.
     */
    public static void releaseWorkers() {
        WORKERS_RELEASED.countDown();
    }

    /**
     * Waits until the workers are released, keeping on waiting across interrupts and
     * restoring the interrupt flag afterwards.
     */
    private static void awaitWorkerRelease() {
        var interrupted = false;
        while (true) {
            try {
                WORKERS_RELEASED.await();
                break;
            } catch (InterruptedException ignored) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }

    public static FileSystem open(Path path) throws IOException {
        // Outside Windows, preopening and the read-only scope do not apply.
        if (!WINDOWS) return FileSystems.newFileSystem(path);
        if (path.getFileSystem() == FileSystems.getDefault()) {
            var key = normalize(path.toAbsolutePath().normalize());
            CompletableFuture<FileSystem> preopened = null;
            synchronized (PREOPEN_LOCK) {
                // Mark this key as consumed so no worker starts another preopen for it.
                if (!preopenFinished) {
                    CONSUMED.add(key);
                    preopened = PREOPENED.remove(key);
                }
            }
            if (preopened != null) {
                try {
                    var fileSystem = preopened.join();
                    // A closed or null handle falls through to a fresh open.
                    if (fileSystem != null && fileSystem.isOpen()) return fileSystem;
                } catch (Throwable ignored) {
                    // Preopen is a pure optimisation; the direct open below is authoritative.
                }
            }

            return openDirect(path);
        }
        // Paths on other file system providers are opened directly.
        return FileSystems.newFileSystem(path);
    }

    private static FileSystem openDirect(Path path) throws IOException {
        // The previous value is restored afterwards, so nested opens on one thread keep their own
        // path.
        var previous = OPENING.get();
        OPENING.set(path);
        SCOPES.increment();
        try {
            return FileSystems.newFileSystem(path);
        } finally {
            if (previous == null) OPENING.remove();
            else OPENING.set(previous);
        }
    }

    public static boolean writable(Path path) {
        var opening = OPENING.get();
        // Reports false for the path this thread is currently opening inside openDirect.
        if (opening != null && (opening == path || opening.equals(path))) {
            READ_ONLY_CHECKS.increment();
            return false;
        }
        return Files.isWritable(path);
    }

    private static String normalize(Path normalized) {
        // Locale.ROOT keeps the lowercasing independent of the default locale, such as the Turkish
        // dotted and dotless i.
        return normalized.toString().toLowerCase(Locale.ROOT);
    }

    public static long scopes() {
        return SCOPES.sum();
    }

    public static long readOnlyChecks() {
        return READ_ONLY_CHECKS.sum();
    }
}
