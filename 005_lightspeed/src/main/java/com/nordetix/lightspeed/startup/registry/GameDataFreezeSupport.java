/*
 * Copies Forge registries from the ACTIVE RegistryManager into FROZEN in parallel, and offers a
 * BiMap view whose forEach spreads its callback across threads. Both paths build a list of
 * Runnables and hand it to one of two runners that share the same scheme. An AtomicInteger cursor
 * hands out task indices, and the first Throwable is kept in an AtomicReference, which stops
 * further claims. A CountDownLatch lets the calling thread wait for the ForkJoinPool common pool
 * workers. The blocks registry is singled out on both paths, and the first failure is rethrown on
 * the calling thread once every worker has finished.
 */
package com.nordetix.lightspeed.startup.registry;

import com.google.common.collect.BiMap;
import com.google.common.collect.ForwardingMap;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegistryManager;

public final class GameDataFreezeSupport {
    /**
     * ResourceLocation taken from the BLOCKS key through m_135782_ and compared with map keys to
     * pick out the blocks registry; ITEMS_KEY below is used the same way for items.
     */
    private static final ResourceLocation BLOCKS_KEY = ForgeRegistries.Keys.BLOCKS.m_135782_();
    private static final ResourceLocation ITEMS_KEY = ForgeRegistries.Keys.ITEMS.m_135782_();
    /**
     * Resolved once when the class initialises; if the lookup throws, the IllegalStateException
     * surfaces as an ExceptionInInitializerError and the class cannot be used.
     */
    private static final MethodHandle LOAD_REGISTRY = resolveLoadRegistryHandle();

    private GameDataFreezeSupport() {
    }

    /**
     * Looks up GameData.loadRegistry as a public static method with type (ResourceLocation,
     * RegistryManager, RegistryManager, boolean) returning void, which is the exact type
     * invokeExact is later called with; a class-loading or lookup failure is wrapped.
     */
    private static MethodHandle resolveLoadRegistryHandle() {
        try {
            Class<?> gameDataClass = Class.forName("net.minecraftforge.registries.GameData");
            return MethodHandles.publicLookup()
                    .findStatic(gameDataClass, "loadRegistry",
                    MethodType.methodType(void.class, ResourceLocation.class, RegistryManager.class,
                    RegistryManager.class, boolean.class));
        } catch (Throwable t) {
            throw new IllegalStateException("Cannot resolve public GameData.loadRegistry bridge", t);
        }
    }

    /**
     * Sorts the active keys into blocks, items and the rest, creates the frozen registries one by
     * one, then loads them in parallel. Example: keys blocks, items, fluids and sounds give three
     * tasks: blocks then items, fluids, and sounds.
     */
    public static void syncActiveToFrozen(BiMap<ResourceLocation, ForgeRegistry<?>> activeRegistries) {
        RegistryManager active = RegistryManager.ACTIVE;
        RegistryManager frozen = RegistryManager.FROZEN;

        List<ResourceLocation> independentKeys = new ArrayList<>(activeRegistries.size());
        boolean hasBlocks = false;
        boolean hasItems = false;
        for (ResourceLocation key : activeRegistries.keySet()) {
            if (BLOCKS_KEY.equals(key)) {
                hasBlocks = true;
                continue;
            }
            if (ITEMS_KEY.equals(key)) {
                hasItems = true;
                continue;
            }
            independentKeys.add(key);
        }

        // Create the frozen registries up front, on the calling thread
        if (hasBlocks) {
            // Each getRegistry call here finishes before any task is submitted, so none of them
            // runs at the same time as another or as a load task.
            frozen.getRegistry(BLOCKS_KEY, active);
        }
        if (hasItems) {
            frozen.getRegistry(ITEMS_KEY, active);
        }
        for (int i = 0, n = independentKeys.size(); i < n; i++) {
            frozen.getRegistry(independentKeys.get(i), active);
        }

        List<Runnable> syncTasks = new ArrayList<>(independentKeys.size() + 2);
        // Blocks and items are loaded one after the other within a single task
        if (hasBlocks && hasItems) {
            // Keeps items after blocks and never concurrent with them; only the other registries
            // may overlap with this pair.
            syncTasks.add(() -> {
                invokeLoadRegistry(BLOCKS_KEY, active, frozen);
                invokeLoadRegistry(ITEMS_KEY, active, frozen);
            });
        } else {
            if (hasBlocks) {
                syncTasks.add(() -> invokeLoadRegistry(BLOCKS_KEY, active, frozen));
            }
            if (hasItems) {
                syncTasks.add(() -> invokeLoadRegistry(ITEMS_KEY, active, frozen));
            }
        }

        for (int i = 0, n = independentKeys.size(); i < n; i++) {
            ResourceLocation key = independentKeys.get(i);
            // key is a fresh local on each pass, so each lambda captures its own registry name.
            syncTasks.add(() -> invokeLoadRegistry(key, active, frozen));
        }
        // Returns once every task has run or the first failure has stopped claiming; that failure
        // is then rethrown here.
        runParallel(syncTasks, false);
    }

    public static BiMap<ResourceLocation, ForgeRegistry<?>> parallelForEachView(
            BiMap<ResourceLocation, ForgeRegistry<?>> delegate) {
        // Maps of zero or one entry gain nothing from threads and are returned unchanged.
        return delegate.size() <= 1 ? delegate : new ParallelForEachBiMap(delegate);
    }

    /**
     * Forwards every call to the delegate except forEach; values, forcePut and inverse are written
     * out because ForwardingMap does not supply the BiMap forms.
     */
    private static final class ParallelForEachBiMap extends ForwardingMap<ResourceLocation, ForgeRegistry<?>>
            implements BiMap<ResourceLocation, ForgeRegistry<?>> {
        private final BiMap<ResourceLocation, ForgeRegistry<?>> delegate;

        private ParallelForEachBiMap(BiMap<ResourceLocation, ForgeRegistry<?>> delegate) {
            this.delegate = delegate;
        }

        @Override
        protected BiMap<ResourceLocation, ForgeRegistry<?>> delegate() {
            return this.delegate;
        }

        @Override
        public ForgeRegistry<?> forcePut(ResourceLocation key, ForgeRegistry<?> value) {
            return this.delegate.forcePut(key, value);
        }

        @Override
        public BiMap<ForgeRegistry<?>, ResourceLocation> inverse() {
            return this.delegate.inverse();
        }

        @Override
        public Set<ForgeRegistry<?>> values() {
            return this.delegate.values();
        }

        @Override
        public void forEach(BiConsumer<? super ResourceLocation, ? super ForgeRegistry<?>> action) {
            // Checked again on each call because the delegate can change after the view was made.
            if (this.delegate.size() <= 1) {
                this.delegate.forEach(action);
                return;
            }

            // The blocks registry is handled on the calling thread, the rest on workers
            Runnable callerTask = null;
            List<Runnable> workerTasks = new ArrayList<>(this.delegate.size());
            for (Map.Entry<ResourceLocation, ForgeRegistry<?>> entry : this.delegate.entrySet()) {
                ResourceLocation name = entry.getKey();
                ForgeRegistry<?> registry = entry.getValue();
                // The action may run on several threads at once and in any order, so it must
                // tolerate concurrent calls.
                Runnable task = () -> action.accept(name, registry);
                if (BLOCKS_KEY.equals(name)) {
                    callerTask = task;
                } else {
                    workerTasks.add(task);
                }
            }

            // Without a blocks entry, all tasks go to the shared runner, where the calling thread
            // also drains.
            if (callerTask == null) {
                runParallel(workerTasks, false);
                return;
            }
            runParallelWithCallerTask(callerTask, workerTasks);
        }
    }

    private static void invokeLoadRegistry(ResourceLocation registryName, RegistryManager from, RegistryManager to) {
        try {
            // invokeExact needs the argument and result types to match the handle exactly, so the
            // call is made as a statement with a void result; any Throwable is passed to rethrow.
            LOAD_REGISTRY.invokeExact(registryName, from, to, true);
        } catch (Throwable t) {
            rethrow(t);
        }
    }

    /**
     * Runs callerTask on the calling thread while pool workers drain workerTasks, then the caller
     * helps drain. Example: 8 processors and 20 tasks give min(20, 8 - 1) = 7 pool workers; with
     * one processor the inner max keeps it at 1.
     */
    private static void runParallelWithCallerTask(Runnable callerTask, List<Runnable> workerTasks) {
        if (workerTasks.isEmpty()) {
            callerTask.run();
            return;
        }

        final int count = workerTasks.size();
        final int workers = Math.max(1, Math.min(count, Math.max(1,
                Runtime.getRuntime().availableProcessors() - 1)));
        final AtomicInteger cursor = new AtomicInteger();
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        // Counts every pool worker, because here the caller is not one of them.
        final CountDownLatch done = new CountDownLatch(workers);
        final Runnable drain = () -> {
            while (failure.get() == null) {
                int idx = cursor.getAndIncrement();
                if (idx >= count) {
                    return;
                }
                try {
                    workerTasks.get(idx).run();
                } catch (Throwable t) {
                    failure.compareAndSet(null, t);
                    return;
                }
            }
        };

        for (int w = 0; w < workers; w++) {
            ForkJoinPool.commonPool().execute(() -> {
                try {
                    drain.run();
                } finally {
                    done.countDown();
                }
            });
        }

        try {
            callerTask.run();
        } catch (Throwable t) {
            failure.compareAndSet(null, t);
        }
        // Returns at once if a failure is already recorded; otherwise the caller takes the
        // remaining indices.
        drain.run();
        awaitWorkers(done, failure, "Interrupted while running parallel registry freeze stage");

        Throwable err = failure.get();
        if (err != null) {
            rethrow(err);
        }
    }

    /**
     * Uses the calling thread as one of up to availableProcessors workers. Example: 5 tasks on 8
     * processors give 5 workers, 4 in the pool plus the caller; zero tasks return at once and one
     * task runs inline.
     */
    private static void runParallel(List<Runnable> tasks, boolean ignoreCallerFirst) {
        int count = tasks.size();
        if (count == 0) {
            return;
        }
        if (count == 1) {
            tasks.get(0).run();
            return;
        }

        int workers = Math.max(1, Math.min(count, Runtime.getRuntime().availableProcessors()));
        // Reached only with a single processor, since count is at least 2 here; the tasks then run
        // in list order.
        if (workers <= 1) {
            for (int i = 0; i < count; i++) {
                tasks.get(i).run();
            }
            return;
        }

        final AtomicInteger cursor = new AtomicInteger();
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        // Set to workers - 1 because the caller is not counted on the latch.
        final CountDownLatch done = new CountDownLatch(workers - 1);
        final Runnable drain = () -> {
            // A recorded failure stops new claims, but tasks already running on other threads
            // finish.
            while (failure.get() == null) {
                int idx = cursor.getAndIncrement();
                if (idx >= count) {
                    return;
                }
                try {
                    tasks.get(idx).run();
                } catch (Throwable t) {
                    failure.compareAndSet(null, t);
                    return;
                }
            }
        };

        // The calling thread acts as one of the workers
        for (int w = 1; w < workers; w++) {
            ForkJoinPool.commonPool().execute(() -> {
                try {
                    drain.run();
                } finally {
                    done.countDown();
                }
            });
        }

        drain.run();
        awaitWorkers(done, failure, "Interrupted while freezing registries");
        Throwable err = failure.get();
        if (err != null) {
            rethrow(err);
        }
    }

    /**
     * Interrupts do not end the wait. The first one is recorded as the failure and is rethrown as
     * an IllegalStateException with the given message once the latch reaches zero.
     */
    private static void awaitWorkers(CountDownLatch done, AtomicReference<Throwable> failure, String message) {
        InterruptedException interrupted = null;
        // Keep waiting for all workers even after an interrupt, then report it
        while (true) {
            try {
                done.await();
                break;
            } catch (InterruptedException ex) {
                if (interrupted == null) {
                    interrupted = ex;
                    // Recording the interrupt makes the remaining drains stop claiming tasks, so
                    // the latch reaches zero sooner.
                    failure.compareAndSet(null, ex);
                }
            }
        }

        if (interrupted != null) {
            // Restores the interrupt status that await cleared before the exception propagates.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(message, interrupted);
        }
    }

    /**
     * RuntimeExceptions and Errors are thrown again unchanged; any other Throwable is wrapped in a
     * RuntimeException.
     */
    private static void rethrow(Throwable t) {
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        throw new RuntimeException(t);
    }
}
