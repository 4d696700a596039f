package com.nordetix.lightspeed.compat.bootstrap;

import java.nio.file.Path;
import java.util.function.ToIntFunction;

/**
 * What the mod asks of the bootstrap agent (006_bootstrap) when it is active. The agent lives on the
 * system class loader, outside the game's layers, so it publishes its answers as JDK objects in the
 * System properties.
 */
public final class BootstrapAgentBridge {
    private static final String SOURCE_COUNT_PROPERTY = "lightspeed.bootstrapAgent.resourceRootSourceCount.v1";

    private BootstrapAgentBridge() {
    }

    /** The number of base paths the agent recorded for this union root, or -1 when it recorded none. */
    @SuppressWarnings("unchecked")
    public static int resourceRootSourceCount(Path root) {
        Object count = System.getProperties().get(SOURCE_COUNT_PROPERTY);
        return count instanceof ToIntFunction<?> function ? ((ToIntFunction<Object>) function).applyAsInt(root) : -1;
    }
}
