package com.nordetix.lightspeed.compat.bootstrap;

import java.nio.file.Path;
import java.util.function.ToIntFunction;

/**
 * What the mod asks of the bootstrap agent (006_bootstrap) when it is active.
 */
public final class BootstrapAgentBridge {
    private BootstrapAgentBridge() {
    }

    /** The number of base paths the agent recorded for this union root, or -1 when it recorded none. */
    public static int resourceRootSourceCount(Path root) {
        // The agent publishes its union roots' source counts as a ToIntFunction in the System
        // properties (its ResourceMembershipIndex.SOURCE_COUNT_PROPERTY): both class loaders reach them.
        return System.getProperties().get("lightspeed.bootstrapAgent.resourceRootSourceCount.v1") instanceof ToIntFunction<?> counts
                ? ((ToIntFunction<Object>) counts).applyAsInt(root) : -1;
    }
}
