/*
 * Lets a thread running work while a CompletableFuture transition is pending poll a task deque and
 * be unparked either when a task is queued or when the transition completes. waitForTransition
 * installs a WaitScope both in a ThreadLocal and in the static active field, nesting over any
 * earlier scope and restoring it afterwards. pollFirst records the deque in the scope and sets
 * parking around its poll; taskEnqueued and the transition's completion callback call wake, which
 * unparks the owner thread only while the scope is active and parking. Counters track empty drains
 * and wakeups for the static getters.
 */
package com.nordetix.lightspeed.bootstrap.runtime.loading;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.LockSupport;

public final class ModLoadingQueue {
    private static final ThreadLocal<WaitScope> CURRENT = new ThreadLocal<>();
    private static final LongAdder EMPTY_DRAINS = new LongAdder();
    private static final LongAdder WAKEUPS = new LongAdder();
    /**
     * Holds only the latest scope across all threads, so taskEnqueued can wake only that scope's
     * thread.
     */
    private static volatile WaitScope active;
    private static volatile String observedQueue = "<unobserved>";

    private ModLoadingQueue() {}

    public static void waitForTransition(CompletableFuture<?> transition, Runnable work) {
        WaitScope parent = CURRENT.get();
        var scope = new WaitScope(transition, Thread.currentThread());
        CURRENT.set(scope);
        active = scope;
        try {
            // whenComplete runs the callback at once if the transition is already done; wake
            // ignores it unless the thread is parking.
            transition.whenComplete((ignored, completionFailure) -> scope.wake());
            work.run();
        } finally {
            // Cleared before the parent is restored so a late completion or enqueue no longer
            // unparks this thread once work has returned.
            scope.active = false;
            active = parent;
            if (parent == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(parent);
            }
        }
    }

    public static Object pollFirst(ConcurrentLinkedDeque<?> queue) {
        observedQueue = queue.getClass().getName();
        WaitScope scope = CURRENT.get();
        // Outside any scope, or after the transition finished, the poll is a plain drain with no
        // wake tracking.
        if (scope == null || scope.transition.isDone()) {
            return drain(queue);
        }

        // While polling inside a pending transition, enqueued tasks or the transition completing unpark this thread.
        scope.queue = queue;
        scope.parking = true;
        try {
            // Rechecking after parking is set covers a completion that lands between the first
            // check and the flag, when wake would have seen parking false.
            return scope.transition.isDone() ? drain(queue) : queue.pollFirst();
        } finally {
            scope.parking = false;
        }
    }

    private static Object drain(ConcurrentLinkedDeque<?> queue) {
        // Peeking first lets an empty poll be counted in EMPTY_DRAINS.
        if (queue.peekFirst() == null) {
            EMPTY_DRAINS.increment();
            return null;
        }
        return queue.pollFirst();
    }

    public static void taskEnqueued(ConcurrentLinkedDeque<?> queue) {
        WaitScope scope = active;
        // Compares deque identity, so tasks queued on a deque other than the one this scope last
        // polled wake nothing.
        if (scope != null && scope.queue == queue) scope.wake();
    }

    public static long emptyDrains() { return EMPTY_DRAINS.sum(); }
    public static long wakeups() { return WAKEUPS.sum(); }
    public static String queueType() { return observedQueue; }

    private static final class WaitScope {
        private final CompletableFuture<?> transition;
        private final Thread thread;
        private volatile ConcurrentLinkedDeque<?> queue;
        private volatile boolean parking;
        private volatile boolean active = true;

        private WaitScope(CompletableFuture<?> transition, Thread thread) {
            this.transition = transition;
            this.thread = thread;
        }

        private void wake() {
            if (active && parking) {
                WAKEUPS.increment();
                LockSupport.unpark(thread);
            }
        }
    }
}
