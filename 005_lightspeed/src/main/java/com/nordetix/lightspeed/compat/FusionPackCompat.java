package com.nordetix.lightspeed.compat;

import com.nordetix.lightspeed.platform.LoaderEnvironment;

/**
 * Fusion (mod id "fusion") can add textures and models to any pack that its indexes do not see,
 * so while it is loaded no pack is answered from an index.
 */
public final class FusionPackCompat {
    private static volatile Boolean fusionLoaded;

    private FusionPackCompat() {
    }

    public static boolean hasOverrides(Object pack) {
        return pack != null && fusionLoaded();
    }

    private static boolean fusionLoaded() {
        Boolean loaded = fusionLoaded;
        if (loaded == null) {
            try {
                loaded = LoaderEnvironment.isModLoaded("fusion");
            } catch (RuntimeException notReady) {
                // The mod list is not built yet: asked again next time.
                return false;
            }
            fusionLoaded = loaded;
        }
        return loaded;
    }
}
