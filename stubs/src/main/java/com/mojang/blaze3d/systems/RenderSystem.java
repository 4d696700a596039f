// Stand-in for the host (blaze3d), not its code: which thread renders, and the render loop's
// frame-rate limiter.
package com.mojang.blaze3d.systems;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

public final class RenderSystem {
    private static volatile Thread renderThread;
    private static long lastFrameNanos;

    private RenderSystem() {
    }

    /** The calling thread becomes the render thread, as the game's main thread does at start. */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    /** Sleeps until a frame's share of a second at this limit has passed since the last frame. */
    public static void limitDisplayFPS(int frameLimit) {
        long next = lastFrameNanos + TimeUnit.SECONDS.toNanos(1) / Math.max(1, frameLimit);
        long now = System.nanoTime();
        if (next > now) {
            LockSupport.parkNanos(next - now);
        }
        lastFrameNanos = System.nanoTime();
    }
}
