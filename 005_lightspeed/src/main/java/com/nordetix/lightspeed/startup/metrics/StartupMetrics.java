package com.nordetix.lightspeed.startup.metrics;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/**
 * Named start-up milestones, in milliseconds since JVM start. A later mark of the same name
 * overwrites the earlier one.
 */
public final class StartupMetrics {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String OPERABLE = "title-screen-operable";
    /** Marked when the first resource reload has finished. */
    private static final String INITIAL_RELOAD = "client-initialization-complete";
    private static final Map<String, Long> MARKS = new ConcurrentHashMap<>();

    private StartupMetrics() {
    }

    public static void mark(String name) {
        long millis = System.currentTimeMillis() - ManagementFactory.getRuntimeMXBean().getStartTime();
        MARKS.put(name, millis);
        LOGGER.debug("Lightspeed: {} at {} ms", name, millis);
    }

    public static boolean hasRecorded(String name) {
        return MARKS.containsKey(name);
    }

    /** Set when the first resource reload has finished. */
    public static boolean isInitialReloadComplete() {
        return MARKS.containsKey(INITIAL_RELOAD);
    }

    /** Frame pacing (vsync) stays off during start-up and is restored once the title screen can be used. */
    public static boolean isFramePacingEnabled() {
        return MARKS.containsKey(OPERABLE);
    }

    /** JVM start to title-screen-operable, negative before. */
    public static long completedStartupMillis() {
        return MARKS.getOrDefault(OPERABLE, -1L);
    }
}
