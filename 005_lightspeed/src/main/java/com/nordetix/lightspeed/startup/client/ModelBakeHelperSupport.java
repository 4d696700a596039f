/*
 * Collects the top-level model locations for every registered block and exposes them filtered by
 * namespace. An optional builder class is looked up by name once, in the static initializer, and
 * its per-block generator is driven over a snapshot of the block registry, either serially or
 * split into chunks on the common fork-join pool. Each chunk writes into its own collector set,
 * and the collectors are merged into the target set in registry order. When the target is an
 * indexed set, later visibility queries reuse per-namespace buckets attached to it instead of
 * scanning every location.
 */
package com.nordetix.lightspeed.startup.client;

import com.google.common.collect.Sets;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Support code for collecting and filtering top-level model locations.
 *
 * <p>The {@code MethodHandle} constructor/method bootstrap resolves the optional ModernFix
 * dynamic-resources builder via {@code publicLookup}; if it cannot be resolved the handles stay null.
 */
public final class ModelBakeHelperSupport {
    private ModelBakeHelperSupport() {
    }

    /**
     * Both handles are adapted to erased signatures (Object receiver and result), so callers can
     * use invokeExact with a plain Object builder; each is null when its lookup failed.
     */
    private static final MethodHandle MODEL_LOCATION_BUILDER_CTOR;
    private static final MethodHandle MODEL_LOCATION_BUILDER_GENERATE_BLOCK;

    /**
     * Tells the shared location-set classes how to read a model location: its namespace and block
     * id come from id(), and the variant string is matched against the inventory and standalone
     * markers.
     */
    private static final ModelLocationSets.LocationAdapter<ModelResourceLocation> MODEL_ADAPTER = new ModelLocationSets.LocationAdapter<ModelResourceLocation>() {
        public boolean isElement(Object object) {
            return object instanceof ModelResourceLocation;
        }

        public String namespace(ModelResourceLocation location) {
            return location.id().getNamespace();
        }

        public Object blockId(ModelResourceLocation location) {
            return location.id();
        }

        public boolean isInventoryVariant(ModelResourceLocation location) {
            return "inventory".equals(location.variant());
        }

        public boolean isStandaloneVariant(ModelResourceLocation location) {
            return "standalone".equals(location.variant());
        }

        public boolean hasRegisteredBlockId(ModelResourceLocation location) {
            // Registry membership is checked against the block id, so a location whose id names no
            // registered block reports false here.
            return BuiltInRegistries.BLOCK.containsKey(location.id());
        }
    };

    static {
        MethodHandle ctor = null;
        MethodHandle generate = null;
        // Any failure here (class absent, member missing, access denied) is swallowed; if the
        // constructor resolves but the method does not, only one handle is set, which is why
        // canPopulateLocations tests both.
        try {
            Class<?> builderClass = Class.forName("org.embeddedt.modernfix.neoforge.dynresources.ModelLocationBuilder");
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            ctor = lookup.findConstructor(builderClass, MethodType.methodType(Void.TYPE)).asType(MethodType.methodType(Object.class));
            generate = lookup.findVirtual(builderClass, "generateForBlock", MethodType.methodType(Void.TYPE, Set.class, Block.class, ResourceLocation.class)).asType(MethodType.methodType(Void.TYPE, Object.class, Set.class, Block.class, ResourceLocation.class));
        } catch (Throwable ignored) {
        }
        MODEL_LOCATION_BUILDER_CTOR = ctor;
        MODEL_LOCATION_BUILDER_GENERATE_BLOCK = generate;
    }

    public static Set<ModelResourceLocation> createTopLevelLocationSet(final int expectedSize) {
        // Adds headroom of at least 4096 slots: an expected 10000 gives 10000 + max(4096, 5000) =
        // 15000, 2000 gives 2000 + 4096 = 6096, and zero or a negative size gives 4096.
        final int capacity = expectedSize > 0 ? expectedSize + Math.max(4096, expectedSize >> 1) : 4096;
        return new ModelLocationSets.IndexedLocationSet<ModelResourceLocation>(capacity, MODEL_ADAPTER);
    }

    /**
     * Callers should check this before populateBlockLocations, which invokes both handles without
     * a null check.
     */
    public static boolean canPopulateLocations() {
        return MODEL_LOCATION_BUILDER_CTOR != null && MODEL_LOCATION_BUILDER_GENERATE_BLOCK != null;
    }

    public static void populateBlockLocations(final Set<ModelResourceLocation> topLevelModelLocations,
                                              final Set<String> namespacesWithModels) {
        populateBlocksParallel(topLevelModelLocations, namespacesWithModels);
    }

    /**
     * Groups the set's elements by namespace in iteration order, freezes each group into a compact
     * array set, and attaches the map to the source set so a later wrapVisibleLocations call can
     * reuse it rather than rebuild it.
     */
    private static Map<String, ModelLocationSets.CompactArrayLocationSet<ModelResourceLocation>> indexLocations(
            final ModelLocationSets.IndexedLocationSet<ModelResourceLocation> set) {
        final Map<String, ObjectArrayList<ModelResourceLocation>> byNamespace = new Object2ObjectOpenHashMap<>();

        for (final ModelResourceLocation location : set) {
            byNamespace.computeIfAbsent(location.id().getNamespace(), ignored -> new ObjectArrayList()).add(location);
        }

        final Map<String, ModelLocationSets.CompactArrayLocationSet<ModelResourceLocation>> buckets = new Object2ObjectOpenHashMap<>(byNamespace.size());
        byNamespace.forEach((ns, list) -> buckets.put(ns, new ModelLocationSets.CompactArrayLocationSet(
                list.toArray(ModelResourceLocation[]::new), MODEL_ADAPTER)));
        set.attachBuckets(buckets);
        return buckets;
    }

    /**
     * Namespaces are added for every block visited, whether or not the builder produced any
     * location for it.
     */
    private static void populateBlocksParallel(final Set<ModelResourceLocation> topLevelModelLocations,
                                               final Set<String> namespacesWithModels) {
        final Set<Map.Entry<ResourceKey<Block>, Block>> entrySet = BuiltInRegistries.BLOCK.entrySet();
        final int total = entrySet.size();
        if (total == 0) {
            return;
        }
        // Copies the registry view into a list so chunks can address blocks by index.
        final List<Map.Entry<ResourceKey<Block>, Block>> entries = new ArrayList<Map.Entry<ResourceKey<Block>, Block>>(entrySet);
        final ForkJoinPool pool = ForkJoinPool.commonPool();
        final int parallelism = Math.max(1, pool.getParallelism());
        // Asks for about four chunks per pool thread for load balancing, capped at one block per
        // chunk: parallelism 7 and 2000 blocks give 28 chunks.
        final int chunkCount = Math.min(total, Math.max(1, parallelism * 4));
        // Small registries or a single-thread pool run on the calling thread with one builder and
        // one collector, avoiding task hand-off.
        if (parallelism == 1 || total < 512) {
            try {
                final Object builder = MODEL_LOCATION_BUILDER_CTOR.invokeExact();
                final ModelLocationSets.ChunkCollectorSet<ModelResourceLocation> singleSet =
                        new ModelLocationSets.ChunkCollectorSet(total * 2, MODEL_ADAPTER);
                String lastNamespace = null;
                for (int i = 0; i < total; ++i) {
                    final Map.Entry<ResourceKey<Block>, Block> entry = entries.get(i);
                    final ResourceLocation blockId = entry.getKey().location();
                    singleSet.beginBlock(blockId);
                    MODEL_LOCATION_BUILDER_GENERATE_BLOCK.invokeExact(builder, (Set) singleSet, entry.getValue(), blockId);
                    final String ns = blockId.getNamespace();
                    // Only consecutive repeats are skipped; with registry entries grouped by
                    // namespace this reduces the adds to one per run, and any repeat that slips
                    // through is absorbed by the target set.
                    if (!ns.equals(lastNamespace)) {
                        namespacesWithModels.add(ns);
                        lastNamespace = ns;
                    }
                }
                if (topLevelModelLocations instanceof ModelLocationSets.IndexedLocationSet) {
                    final ModelLocationSets.IndexedLocationSet<ModelResourceLocation> indexedTarget =
                            (ModelLocationSets.IndexedLocationSet<ModelResourceLocation>) topLevelModelLocations;
                    // A collector that reports its elements as disjoint by block can be appended
                    // in bulk; otherwise its raw array is appended element-wise without duplicate
                    // checks.
                    if (singleSet.isDisjointByBlock()) {
                        final ModelLocationSets.ChunkCollectorSet[] one = {singleSet};
                        indexedTarget.appendDisjointChunks(one, singleSet.size());
                    } else {
                        indexedTarget.appendArrayUnchecked(singleSet.rawElements(), singleSet.size());
                    }
                } else {
                    topLevelModelLocations.addAll(singleSet);
                }
                return;
            } catch (final Throwable throwable) {
                throw propagate(throwable);
            }
        }
        final ModelLocationSets.ChunkCollectorSet<ModelResourceLocation>[] chunkLocs =
                (ModelLocationSets.ChunkCollectorSet<ModelResourceLocation>[]) new ModelLocationSets.ChunkCollectorSet[chunkCount];
        final String[][] chunkNamespaces = new String[chunkCount][];
        final AtomicInteger nextChunk = new AtomicInteger(0);
        final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        // The calling thread also runs chunks, so one fewer pool task than chunks is enough: 28
        // chunks on 7 threads submit 7 tasks, plus the caller.
        final int poolThreads = Math.min(parallelism, chunkCount - 1);
        final CountDownLatch latch = new CountDownLatch(poolThreads);
        // Every pool task counts the latch down in finally, even when its chunk loop stops on a
        // failure, so the wait below always ends.
        final Runnable worker = withGameContextClassLoader(() -> {
            try {
                runBlockChunks(entries, total, chunkCount, chunkLocs, chunkNamespaces, nextChunk, failure);
            } finally {
                latch.countDown();
            }
        });
        for (int w = 0; w < poolThreads; ++w) {
            pool.execute(worker);
        }
        runBlockChunks(entries, total, chunkCount, chunkLocs, chunkNamespaces, nextChunk, failure);
        // Keep waiting for all workers even when interrupted; restore the flag afterwards.
        boolean interrupted = false;
        while (true) {
            try {
                // Passing the latch also makes each worker's writes to chunkLocs and
                // chunkNamespaces visible to this thread before they are merged.
                latch.await();
                break;
            } catch (final InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        // Only the first recorded failure is rethrown; the target set is left untouched in that
        // case.
        final Throwable error = failure.get();
        if (error != null) {
            throw propagate(error);
        }
        final ModelLocationSets.IndexedLocationSet<ModelResourceLocation> indexedTarget =
                (topLevelModelLocations instanceof ModelLocationSets.IndexedLocationSet) ? (ModelLocationSets.IndexedLocationSet) topLevelModelLocations : null;
        // Bulk appending needs an indexed target and every non-null collector disjoint by block;
        // one mixed chunk sends all chunks through the per-array path.
        boolean allDisjoint = indexedTarget != null;
        int totalGenerated = 0;
        for (int c = 0; c < chunkCount; ++c) {
            final ModelLocationSets.ChunkCollectorSet<ModelResourceLocation> s = chunkLocs[c];
            if (s != null) {
                totalGenerated += s.size();
                if (!s.isDisjointByBlock()) {
                    allDisjoint = false;
                }
            }
        }
        // With nothing generated the bulk path is skipped, and the loop below also skips empty
        // collectors, so the target stays unchanged.
        if (allDisjoint && totalGenerated > 0) {
            indexedTarget.appendDisjointChunks(chunkLocs, totalGenerated);
        } else {
            for (int c = 0; c < chunkCount; ++c) {
                final ModelLocationSets.ChunkCollectorSet<ModelResourceLocation> s = chunkLocs[c];
                if (s != null && !s.isEmpty()) {
                    if (indexedTarget != null) {
                        indexedTarget.appendArrayUnchecked(s.rawElements(), s.size());
                    } else {
                        topLevelModelLocations.addAll(s);
                    }
                }
            }
        }
        // Chunks are merged in index order, which matches registry order, so consecutive
        // deduplication carries across chunk boundaries.
        String lastMergedNs = null;
        for (int c = 0; c < chunkCount; ++c) {
            final String[] nss = chunkNamespaces[c];
            if (nss != null) {
                for (final String ns : nss) {
                    if (!ns.equals(lastMergedNs)) {
                        namespacesWithModels.add(ns);
                        lastMergedNs = ns;
                    }
                }
            }
        }
    }

    /**
     * Each caller claims chunk indexes from the shared counter until they run out or a failure is
     * recorded, so no chunk is processed twice.
     */
    private static void runBlockChunks(final List<Map.Entry<ResourceKey<Block>, Block>> entries, final int total,
                                       final int chunkCount,
                                       final ModelLocationSets.ChunkCollectorSet<ModelResourceLocation>[] chunkLocs,
                                       final String[][] chunkNamespaces, final AtomicInteger nextChunk,
                                       final AtomicReference<Throwable> failure) {
        // The builder is created lazily once per calling thread and reused for all chunks that
        // thread claims; builders are never shared between threads.
        Object builder = null;
        while (failure.get() == null) {
            final int chunk = nextChunk.getAndIncrement();
            if (chunk >= chunkCount) {
                break;
            }
            // Products are taken in long to avoid int overflow; 1000 blocks in 28 chunks give
            // chunk 0 = [0, 35) and chunk 1 = [35, 71), and consecutive ranges tile the list with
            // no gaps.
            final int start = (int) ((long) chunk * total / chunkCount);
            final int end = (int) ((long) (chunk + 1) * total / chunkCount);
            int estimatedStates = 0;
            for (int i = start; i < end; ++i) {
                // Sizes the collector from the total block-state count, with at least two slots
                // per block.
                estimatedStates += entries.get(i).getValue().getStateDefinition().getPossibleStates().size();
            }
            final ModelLocationSets.ChunkCollectorSet<ModelResourceLocation> localSet =
                    new ModelLocationSets.ChunkCollectorSet(Math.max((end - start) * 2, estimatedStates), MODEL_ADAPTER);
            final String[] localNs = new String[end - start];
            try {
                if (builder == null) {
                    builder = MODEL_LOCATION_BUILDER_CTOR.invokeExact();
                }
                for (int j = start; j < end; ++j) {
                    final Map.Entry<ResourceKey<Block>, Block> entry = entries.get(j);
                    final ResourceLocation blockId = entry.getKey().location();
                    localSet.beginBlock(blockId);
                    MODEL_LOCATION_BUILDER_GENERATE_BLOCK.invokeExact(builder, (Set) localSet, entry.getValue(), blockId);
                    localNs[j - start] = blockId.getNamespace();
                }
                // Results are published only after the whole chunk succeeds, so a failed chunk
                // leaves its slots null.
                chunkLocs[chunk] = localSet;
                chunkNamespaces[chunk] = localNs;
            } catch (final Throwable throwable) {
                // The first failure wins; other callers see it at their next loop check and stop
                // claiming chunks.
                failure.compareAndSet(null, throwable);
                return;
            }
        }
    }

    /**
     * For an indexed set this returns a namespace slice backed by the per-namespace buckets; for
     * any other set it returns a filtered view that tests every element's namespace when it is
     * read.
     */
    public static Set<ModelResourceLocation> wrapVisibleLocations(final Set<ModelResourceLocation> topLevelModelLocations,
                                                                  final Set<String> visibleNamespaces) {
        if (topLevelModelLocations instanceof ModelLocationSets.IndexedLocationSet) {
            final ModelLocationSets.IndexedLocationSet<ModelResourceLocation> indexed =
                    (ModelLocationSets.IndexedLocationSet<ModelResourceLocation>) topLevelModelLocations;
            Map<String, ModelLocationSets.CompactArrayLocationSet<ModelResourceLocation>> buckets = indexed.buckets();
            if (buckets == null) {
                buckets = indexLocations(indexed);
            }
            return new NamespaceSliceSet(buckets, visibleNamespaces);
        }
        return Sets.filter(topLevelModelLocations, location -> visibleNamespaces.contains(location.id().getNamespace()));
    }

    /**
     * Pool threads may carry a different context class loader, so the task runs with this class's
     * loader installed and the previous one restored afterwards, even when the task throws.
     */
    private static Runnable withGameContextClassLoader(final Runnable task) {
        final ClassLoader gameClassLoader = ModelBakeHelperSupport.class.getClassLoader();
        return () -> {
            final Thread current = Thread.currentThread();
            final ClassLoader previous = current.getContextClassLoader();
            if (previous == gameClassLoader) {
                task.run();
                return;
            }
            current.setContextClassLoader(gameClassLoader);
            try {
                task.run();
            } finally {
                current.setContextClassLoader(previous);
            }
        };
    }

    /**
     * Returns runtime exceptions as-is, throws errors directly and wraps checked throwables, so
     * callers can write throw propagate(...) and the compiler sees the branch end.
     */
    private static RuntimeException propagate(final Throwable throwable) {
        if (throwable instanceof RuntimeException) {
            return (RuntimeException) throwable;
        }
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
        return new RuntimeException(throwable);
    }

    /**
     * A read-only view over the buckets of the visible namespaces; add is unsupported through
     * AbstractSet, and the iterator comes from Arrays.asList, whose remove is unsupported.
     */
    private static final class NamespaceSliceSet extends AbstractSet<ModelResourceLocation> {
        private final Map<String, ModelLocationSets.CompactArrayLocationSet<ModelResourceLocation>> buckets;
        private final Set<String> visibleNamespaces;
        /**
         * Volatile so a flattened array built by one thread is seen whole by others; two threads
         * may both build it, producing equal arrays.
         */
        private volatile ModelResourceLocation[] flattened;

        private NamespaceSliceSet(final Map<String, ModelLocationSets.CompactArrayLocationSet<ModelResourceLocation>> buckets,
                                  final Set<String> visibleNamespaces) {
            this.buckets = buckets;
            this.visibleNamespaces = visibleNamespaces;
        }

        /**
         * Concatenates the visible buckets in the iteration order of visibleNamespaces; after
         * caching, iteration and size reflect the namespaces visible at that first build, while
         * contains reads visibleNamespaces on every call.
         */
        private ModelResourceLocation[] ensureFlattened() {
            ModelResourceLocation[] local = this.flattened;
            if (local != null) {
                return local;
            }
            int total = 0;
            final List<ModelResourceLocation[]> parts = new ArrayList<ModelResourceLocation[]>(this.visibleNamespaces.size());
            for (final String ns : this.visibleNamespaces) {
                final ModelLocationSets.CompactArrayLocationSet<ModelResourceLocation> bucket = this.buckets.get(ns);
                if (bucket != null && bucket.elements.length > 0) {
                    parts.add(bucket.elements);
                    total += bucket.elements.length;
                }
            }
            local = new ModelResourceLocation[total];
            int write = 0;
            for (final ModelResourceLocation[] part : parts) {
                System.arraycopy(part, 0, local, write, part.length);
                write += part.length;
            }
            return this.flattened = local;
        }

        @Override
        public boolean contains(final Object object) {
            if (object instanceof ModelResourceLocation) {
                final ModelResourceLocation loc = (ModelResourceLocation) object;
                final String ns = loc.id().getNamespace();
                // Checking visibility first avoids a bucket lookup for hidden namespaces.
                if (!this.visibleNamespaces.contains(ns)) {
                    return false;
                }
                final ModelLocationSets.CompactArrayLocationSet<ModelResourceLocation> bucket = this.buckets.get(ns);
                return bucket != null && bucket.contains(loc);
            }
            return false;
        }

        @Override
        public int size() {
            final ModelResourceLocation[] local = this.flattened;
            if (local != null) {
                return local.length;
            }
            // Before flattening, the size is summed from bucket lengths without building the
            // array; namespaces with no bucket count zero.
            int total = 0;
            for (final String ns : this.visibleNamespaces) {
                final ModelLocationSets.CompactArrayLocationSet<ModelResourceLocation> bucket = this.buckets.get(ns);
                if (bucket != null) {
                    total += bucket.elements.length;
                }
            }
            return total;
        }

        @Override
        public Iterator<ModelResourceLocation> iterator() {
            final ModelResourceLocation[] local = this.ensureFlattened();
            return Arrays.<ModelResourceLocation>asList(local).iterator();
        }
    }
}
