package com.nordetix.lightspeed.cache.resource;

/**
 * Marks, per thread, a listing whose per-namespace results the caller merges itself ("bulk"), so
 * the inner listings need not be sorted.
 */
public final class ResourceListingScope {
    private static final ThreadLocal<Boolean> BULK = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private ResourceListingScope() {
    }

    /** Switches bulk mode on and returns the state before, for leave. */
    public static boolean enter() {
        boolean previous = BULK.get();
        BULK.set(Boolean.TRUE);
        return previous;
    }

    public static void leave(boolean previous) {
        if (previous) BULK.set(Boolean.TRUE);
        else BULK.remove();
    }

    public static boolean bulk() {
        return BULK.get();
    }
}
