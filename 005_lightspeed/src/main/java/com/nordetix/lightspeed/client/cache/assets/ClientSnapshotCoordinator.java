/*
 * Logs the model variant table counters immediately, then hands GlobalCache.persistCacheAsync a
 * task labelled "client asset snapshots". That task persists the model-input, native-image and
 * shader-program snapshots in that order and then logs their hit, miss and restore counters.
 * Because the second log runs inside the task after the three persists, its numbers reflect the
 * state after persisting, not at the time of the call.
 */
package com.nordetix.lightspeed.client.cache.assets;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.client.model.ModelVariantTable;
import com.mojang.logging.LogUtils;

public final class ClientSnapshotCoordinator {
    private ClientSnapshotCoordinator() {}

    public static void persistAndLog() {
        var log = LogUtils.getLogger();
        log.info(
                "Lightspeed model variant tables: tables={} hits={} generated={} reused={}",
            ModelVariantTable.tables(),
            ModelVariantTable.hits(),
            ModelVariantTable.generated(),
            ModelVariantTable.reused());
        // Everything in the lambda runs when persistCacheAsync runs it, not necessarily before
        // this method returns.
        GlobalCache.persistCacheAsync(
                "client asset snapshots",
                () -> {
                    ModelInputSnapshot.persist();
                    NativeImageSnapshot.persist();
                    ShaderProgramSnapshot.persist();
                    // The failures figure is the sum of the three snapshot failure counts, so it
                    // cannot tell which snapshot failed.
                    log.info(
                            "Lightspeed client snapshots: "
                                    + "modelHits={} modelMisses={} nativeHits={} nativeMisses={} nativeRestores={}"
                                    + " nativeRestoreFailures={} shaderHits={} shaderMisses={} failures={}",
                            ModelInputSnapshot.hits(),
                            ModelInputSnapshot.misses(),
                            NativeImageSnapshot.hits(),
                            NativeImageSnapshot.misses(),
                            NativeImageSnapshot.restores(),
                            NativeImageSnapshot.restoreFailures(),
                            ShaderProgramSnapshot.hits(),
                            ShaderProgramSnapshot.misses(),
                            ModelInputSnapshot.failures()
                                    + NativeImageSnapshot.failures()
                                    + ShaderProgramSnapshot.failures());
                });
    }
}
