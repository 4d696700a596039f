/*
 * Raises the mip level of every distinct sprite content in an atlas on a private daemon thread
 * pool and returns a future that completes when all of them are done. Contents are deduplicated by
 * identity first. Fewer than 32 are processed sequentially in one pool task. Larger sets are
 * shared between several tasks that pull indices from a common atomic cursor, and the first
 * failure stops further work and is rethrown from the returned future.
 */
package com.nordetix.lightspeed.client.texture;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

public final class ParallelMipmapSupport {
    /**
     * Setting the lightspeed.parallelMipmaps system property to anything other than "true"
     * (case-insensitive) disables the feature; an unset property counts as enabled.
     */
    private static final boolean ENABLED = Boolean.parseBoolean(
            System.getProperty("lightspeed.parallelMipmaps", "true"));
    private static final int MIN_SPRITES_FOR_PARALLEL = 32;
    /**
     * One worker per core minus one, clamped to 2..8: 12 cores give 8, 4 give 3, and 2 give max(2,
     * 1) = 2.
     */
    private static final int WORKER_COUNT = Math.max(2, Math.min(Runtime.getRuntime().availableProcessors() - 1, 8));
    private static final AtomicInteger THREAD_ID = new AtomicInteger(1);

    private ParallelMipmapSupport() {
    }

    public static boolean enabled() {
        return ENABLED;
    }

    /**
     * A null or empty map, a non-positive mip level, or no usable contents yields an
     * already-completed future and submits no work.
     */
    public static CompletableFuture<Void> increaseMipLevelsAsync(Map<ResourceLocation, TextureAtlasSprite> sprites, int mipLevel) {
        if (sprites == null || sprites.isEmpty() || mipLevel <= 0) {
            return CompletableFuture.completedFuture(null);
        }

        // Several sprites can share one SpriteContents instance; the identity check makes sure
        // each instance is raised only once.
        IdentityHashMap<SpriteContents, Boolean> seen = new IdentityHashMap<>(sprites.size());
        List<SpriteContents> contentsList = new ArrayList<>(sprites.size());
        for (TextureAtlasSprite sprite : sprites.values()) {
            if (sprite == null) {
                continue;
            }
            SpriteContents contents = sprite.contents();
            if (contents == null || seen.put(contents, Boolean.TRUE) != null) {
                continue;
            }
            contentsList.add(contents);
        }

        int size = contentsList.size();
        if (size == 0) {
            return CompletableFuture.completedFuture(null);
        }

        // Small sets run as one sequential task, still off the calling thread.
        if (size < MIN_SPRITES_FOR_PARALLEL) {
            return CompletableFuture.runAsync(() -> {
                for (SpriteContents contents : contentsList) {
                    contents.increaseMipLevel(mipLevel);
                }
            }, PoolHolder.EXECUTOR);
        }

        // Never more tasks than contents, so every task has at least one index to claim.
        int taskCount = Math.min(WORKER_COUNT, size);
        AtomicInteger cursor = new AtomicInteger();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        CompletableFuture<?>[] futures = new CompletableFuture[taskCount];
        for (int task = 0; task < taskCount; task++) {
            futures[task] = CompletableFuture.runAsync(() -> {
                // Each task claims the next unprocessed index atomically, so every content is
                // handled exactly once. Once any task records a failure, the others stop before
                // their next claim.
                while (failure.get() == null) {
                    int index = cursor.getAndIncrement();
                    if (index >= size) {
                        return;
                    }
                    try {
                        contentsList.get(index).increaseMipLevel(mipLevel);
                    } catch (Throwable throwable) {
                        // Only the first throwable is kept; later ones are dropped.
                        failure.compareAndSet(null, throwable);
                        return;
                    }
                }
            }, PoolHolder.EXECUTOR);
        }

        // Throwing inside thenRun completes the returned future exceptionally. Checked throwables
        // are wrapped in RuntimeException because a Runnable cannot throw them.
        return CompletableFuture.allOf(futures).thenRun(() -> {
            Throwable thrown = failure.get();
            if (thrown instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (thrown instanceof Error error) {
                throw error;
            }
            if (thrown != null) {
                throw new RuntimeException(thrown);
            }
        });
    }

    /**
     * Nested holder so the pool is created only when EXECUTOR is first touched, which happens on
     * the first call that submits work.
     */
    private static final class PoolHolder {
        private static final ThreadPoolExecutor EXECUTOR = createExecutor();

        private static ThreadPoolExecutor createExecutor() {
            ThreadPoolExecutor executor = new ThreadPoolExecutor(
                    WORKER_COUNT,
                    WORKER_COUNT,
                    15L,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(),
                    runnable -> {
                        Thread thread = new Thread(runnable, "Lightspeed-Mipmap-" + THREAD_ID.getAndIncrement());
                        thread.setDaemon(true);
                        return thread;
                    });
            // Core threads may also time out after 15 idle seconds, so the pool holds no threads
            // between reloads.
            executor.allowCoreThreadTimeOut(true);
            return executor;
        }
    }
}
