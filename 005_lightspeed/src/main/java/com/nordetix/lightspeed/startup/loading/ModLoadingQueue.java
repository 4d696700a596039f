/*
 * Keeps a thread driving the synchronous mod work executor while it waits for a transition future.
 * Between rounds the thread parks until new work is signalled, the future completes, or 16 ms
 * pass. signalWork bumps a shared counter and unparks the registered waiting thread.
 */
package com.nordetix.lightspeed.startup.loading;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

import net.minecraftforge.fml.ModWorkManager;

public final class ModLoadingQueue {
    private static final long PERIODIC_PARK_NANOS = 16_000_000L;
    private static final AtomicLong QUEUE_SIGNAL = new AtomicLong(0);
    private static volatile Thread waitingThread;

    private ModLoadingQueue() {
    }

    public static void signalWork() {
        QUEUE_SIGNAL.incrementAndGet();
        var currentWaitingThread = waitingThread;
        if (currentWaitingThread != null) {
            LockSupport.unpark(currentWaitingThread);
        }
    }

    public static void waitForTransition(CompletableFuture<?> transition, ModWorkManager.DrivenExecutor syncExecutor, Runnable intermediate) {
        if (transition.isDone()) {
            return;
        }

        Thread currentThread = Thread.currentThread();
        Thread previousWaitingThread = waitingThread;
        // Nested waits save the previous waiter, then restore and unpark it on exit so it resumes
        // checking its own transition.
        waitingThread = currentThread;
        transition.whenComplete((ignored, throwable) -> signalWork());
        try {
            while (!transition.isDone()) {
                // The counter is read before driving, so a signal that arrives during the drive
                // skips the park and loops straight back.
                long signalSnapshot = QUEUE_SIGNAL.get();
                syncExecutor.drive(intermediate);
                if (transition.isDone()) {
                    return;
                }

                if (QUEUE_SIGNAL.get() != signalSnapshot) {
                    continue;
                }

                LockSupport.parkNanos(PERIODIC_PARK_NANOS);
            }
        } finally {
            waitingThread = previousWaitingThread;
            if (previousWaitingThread != null) {
                LockSupport.unpark(previousWaitingThread);
            }
        }
    }
}
