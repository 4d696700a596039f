/*
 * Runs a Mixin environment audit that must happen on the render thread without stalling it for
 * long. When called from another thread, it reads the active transformer's configs by reflection
 * to collect target classes that are not yet loaded. Those targets are loaded on the render thread
 * in slices of about 4 ms, with a 16 ms pause between slices. It then runs the supplied audit
 * there, with less left to load. If reflection fails, the list is empty and only the final audit
 * runs. The whole process stops quietly once the client is no longer running.
 */
package com.nordetix.lightspeed.compat.modernfix;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.extensibility.IMixinConfig;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.MixinService;

public final class RenderThreadAuditScheduler {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Time budget per render-thread slice, checked after each class load, so one slow load can
     * overrun it.
     */
    private static final long SLICE_BUDGET_NANOS = 4_000_000L;
    /**
     * Pause between slices, giving the render thread room to produce frames.
     */
    private static final long INTER_SLICE_YIELD_NANOS = 16_000_000L;

    private RenderThreadAuditScheduler() {
    }

    /**
     * Blocks the calling thread until the audit has finished on the render thread, unless the
     * client stops first.
     */
    public static void audit(MixinEnvironment environment, Runnable originalAudit) {
        // Already on the render thread, so slicing would gain nothing and submitting then joining
        // could block.
        if (RenderSystem.isOnRenderThread()) {
            originalAudit.run();
            return;
        }

        // With no client instance there is no render thread to submit to, so the audit runs on the
        // current thread.
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            originalAudit.run();
            return;
        }
        // A client that is shutting down skips the audit entirely.
        if (!minecraft.isRunning()) {
            return;
        }

        IMixinService service = MixinService.getService();
        IClassProvider classProvider = service.getClassProvider();
        IClassTracker classTracker = service.getClassTracker();
        List<String> pending = collectUnhandledTargets(environment, classTracker);

        long startNanos = System.nanoTime();
        int slices = 0;
        long maxSliceNanos = 0L;
        int loadedTargets = 0;
        int cursor = 0;

        // Every slice advances the cursor by at least one target when any remain, so the loop
        // always terminates.
        while (cursor < pending.size()) {
            if (!minecraft.isRunning()) {
                return;
            }

            final int sliceStart = cursor;
            // Single-element arrays carry results out of the lambda, because captured locals must
            // be effectively final.
            final long[] sliceNanos = new long[1];
            final int[] nextCursor = new int[1];
            final int[] loaded = new int[1];
            runOnRenderThread(minecraft, () -> {
                long sliceStartNanos = System.nanoTime();
                long deadline = sliceStartNanos + SLICE_BUDGET_NANOS;
                int index = sliceStart;
                int tickLoaded = 0;
                while (index < pending.size()) {
                    String target = pending.get(index++);
                    // Targets loaded since collection are skipped without consuming the time
                    // budget.
                    if (classTracker != null && classTracker.isClassLoaded(target)) {
                        continue;
                    }
                    try {
                        classProvider.findClass(target, false);
                        tickLoaded++;
                    } catch (ClassNotFoundException ignored) {
                        // Targets that cannot be found are skipped.
                    }
                    if (System.nanoTime() >= deadline) {
                        break;
                    }
                }
                sliceNanos[0] = System.nanoTime() - sliceStartNanos;
                nextCursor[0] = index;
                loaded[0] = tickLoaded;
            });
            slices++;
            loadedTargets += loaded[0];
            if (sliceNanos[0] > maxSliceNanos) {
                maxSliceNanos = sliceNanos[0];
            }
            cursor = nextCursor[0];
            // No pause after the final slice.
            if (cursor < pending.size()) {
                LockSupport.parkNanos(INTER_SLICE_YIELD_NANOS);
            }
        }

        // The supplied audit runs last on the render thread, and its duration counts toward the
        // longest slice in the debug log.
        if (minecraft.isRunning()) {
            final long[] finalSliceNanos = new long[1];
            runOnRenderThread(minecraft, () -> {
                long finalStart = System.nanoTime();
                originalAudit.run();
                finalSliceNanos[0] = System.nanoTime() - finalStart;
            });
            if (finalSliceNanos[0] > maxSliceNanos) {
                maxSliceNanos = finalSliceNanos[0];
            }

            LOGGER.debug("Lightspeed sliced ModernFix Mixin audit: pending={} loaded={} slices={} maxSliceMs={} finalAuditMs={} totalMs={}",
                    pending.size(), loadedTargets, slices, maxSliceNanos / 1_000_000L,
                    finalSliceNanos[0] / 1_000_000L, (System.nanoTime() - startNanos) / 1_000_000L);
        }
    }

    /**
     * Returns target class names in first-seen order, without duplicates, that the tracker does
     * not yet report as loaded. Any reflective or runtime failure gives an empty list.
     */
    private static List<String> collectUnhandledTargets(MixinEnvironment environment, IClassTracker classTracker) {
        Object transformer = environment.getActiveTransformer();
        if (transformer == null) {
            return List.of();
        }

        try {
            // Reads the private processor and configs fields by name; a missing or inaccessible
            // field gives an empty list.
            Field processorField = findField(transformer.getClass(), "processor");
            if (processorField == null || !processorField.trySetAccessible()) {
                return List.of();
            }
            Object processor = processorField.get(transformer);
            if (processor == null) {
                return List.of();
            }

            Field configsField = findField(processor.getClass(), "configs");
            if (configsField == null || !configsField.trySetAccessible()) {
                return List.of();
            }

            final List<?> configSnapshot;
            // Copied under the processor's monitor so iteration does not race with changes made
            // while holding that lock.
            synchronized (processor) {
                Object raw = configsField.get(processor);
                if (!(raw instanceof Collection<?> configs) || configs.isEmpty()) {
                    return List.of();
                }
                // Snapshot while holding the processor lock.
                configSnapshot = new ArrayList<>(configs);
            }

            Set<String> pending = new LinkedHashSet<>();
            Method unhandledTargets = null;
            boolean lookedUpUnhandledTargets = false;

            for (Object config : configSnapshot) {
                if (config == null) {
                    continue;
                }
                // getUnhandledTargets is looked up once, on the first non-null config's class, and
                // reused for all later configs; without it, IMixinConfig.getTargets is used.
                if (!lookedUpUnhandledTargets) {
                    lookedUpUnhandledTargets = true;
                    try {
                        Method method = config.getClass().getMethod("getUnhandledTargets");
                        if (method.trySetAccessible()) {
                            unhandledTargets = method;
                        }
                    } catch (ReflectiveOperationException ignored) {
                        // Retain the public IMixinConfig#getTargets fallback below.
                    }
                }

                final Collection<?> rawTargets;
                // Targets are also copied under the processor lock before they are filtered.
                synchronized (processor) {
                    if (unhandledTargets != null) {
                        Object result = unhandledTargets.invoke(config);
                        rawTargets = result instanceof Collection<?> targets ? new ArrayList<>(targets) : null;
                    } else if (config instanceof IMixinConfig mixinConfig) {
                        rawTargets = new ArrayList<>(mixinConfig.getTargets());
                    } else {
                        rawTargets = null;
                    }
                }

                if (rawTargets == null) {
                    continue;
                }
                for (Object object : rawTargets) {
                    if (!(object instanceof String rawTarget) || rawTarget.isEmpty()) {
                        continue;
                    }
                    // Internal names become binary names, e.g. "net/minecraft/client/Minecraft"
                    // becomes "net.minecraft.client.Minecraft", which is the form the tracker and
                    // findClass are queried with.
                    String target = rawTarget.indexOf('/') >= 0 ? rawTarget.replace('/', '.') : rawTarget;
                    if (classTracker == null || !classTracker.isClassLoaded(target)) {
                        pending.add(target);
                    }
                }
            }

            return new ArrayList<>(pending);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            LOGGER.debug("Falling back to native render-thread Mixin audit", exception);
            return List.of();
        }
    }

    /**
     * Walks up the superclass chain because the field may be declared in a parent class; returns
     * null if no class declares it.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Submits to the client's task queue and waits. The CompletionException from join is unwrapped
     * so callers see the original Error or RuntimeException; a checked cause rethrows the wrapper
     * itself.
     */
    private static void runOnRenderThread(Minecraft minecraft, Runnable action) {
        try {
            minecraft.submit(action).join();
        } catch (CompletionException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof Error error) {
                throw error;
            }
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw exception;
        }
    }
}
