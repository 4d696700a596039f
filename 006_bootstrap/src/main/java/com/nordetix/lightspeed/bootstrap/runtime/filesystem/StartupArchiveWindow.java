/*
 * Records that the startup archive window began. On finish, it closes preopened archives that
 * nobody took, releases the preopen workers, and marks the window restored only if start ran
 * first.
 */
package com.nordetix.lightspeed.bootstrap.runtime.filesystem;

public final class StartupArchiveWindow {
    private static boolean started;
    private static boolean restored;

    private StartupArchiveWindow() {
    }

    public static synchronized void start() {
        started = true;
    }

    public static synchronized void finish() {
        // Ends preopening: closes preopened archives nobody took and releases the workers.
        ReadOnlyArchiveOpen.closeUnconsumed();
        if (started) restored = true;
    }

    public static boolean started() {
        return started;
    }

    public static boolean restored() {
        return restored;
    }
}
