package com.nordetix.lightspeed.compat.bootstrap;

import java.nio.file.Path;

/**
 * What the mod asks of the bootstrap agent (006_bootstrap) when it is active.
 */
public final class BootstrapAgentBridge {
    private BootstrapAgentBridge() {
    }

    /** The number of base paths the agent recorded for this union root, or -1 when it recorded none. */
    public static int resourceRootSourceCount(Path root) {
        return -1;
    }
}
