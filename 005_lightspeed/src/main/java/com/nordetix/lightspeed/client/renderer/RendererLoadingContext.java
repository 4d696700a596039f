package com.nordetix.lightspeed.client.renderer;

import java.util.function.Supplier;

import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Exposes renderer-loading context from a registered {@link Source} to the renderer maps that are called while a
 * model is being loaded.
 */
public final class RendererLoadingContext {
    /**
     * Volatile so a source set on one thread is visible to others. It is null until setSource is
     * called.
     */
    private static volatile Source source;

    private RendererLoadingContext() {
    }

    public static void setSource(Source modelContext) {
        source = modelContext;
    }

    public static Snapshot capture() {
        Source current = source;
        // Without a source there is no snapshot. runPreserving and create then run their action
        // unchanged.
        return current == null ? null : current.lightspeed$captureModelContext();
    }

    /**
     * Runs {@code action} with the renderer-loading context temporarily set to {@code baseline}, restoring the
     * previous context afterwards. A {@code null} baseline runs the action unchanged.
     */
    public static void runPreserving(Snapshot baseline, Runnable action) {
        // Read once into a local so the same source is used for capture, restore and reset even if
        // setSource runs concurrently.
        Source current = source;
        if (current == null || baseline == null) {
            action.run();
            return;
        }
        Snapshot previous = current.lightspeed$captureModelContext();
        current.lightspeed$restoreModelContext(baseline);
        try {
            action.run();
        } finally {
            // Restored in finally, so a throwing action does not leave the baseline context in
            // place.
            current.lightspeed$restoreModelContext(previous);
        }
    }

    /**
     * Runs {@code constructor} with the renderer-loading context temporarily set to {@code context}, restoring the
     * previous context afterwards.
     */
    public static <T> T create(Snapshot context, Supplier<T> constructor) {
        Source current = source;
        if (context == null || current == null) {
            return constructor.get();
        }
        // Same save, switch and restore order as runPreserving, but the constructor's result is
        // returned.
        Snapshot previous = current.lightspeed$captureModelContext();
        current.lightspeed$restoreModelContext(context);
        try {
            return constructor.get();
        } finally {
            current.lightspeed$restoreModelContext(previous);
        }
    }

    public record Snapshot(String modelName, BlockEntityType<?> blockEntityType) {
    }

    public interface Source {
        Snapshot lightspeed$captureModelContext();

        void lightspeed$restoreModelContext(Snapshot snapshot);
    }
}
