/*
 * Provides three read-mostly Set implementations for location objects, each asking a
 * LocationAdapter to recognise elements and to classify them by namespace, block id, inventory or
 * standalone variant and registered block id. ChunkCollectorSet gathers one chunk of locations,
 * deduplicating only within a block while every add matches the block opened by beginBlock, and
 * records which variant kinds it saw. IndexedLocationSet merges such chunks into one growable
 * array, either by a straight copy when it is empty or by deduplicating through a lazily built
 * hash set. Until its contents change, it can answer contains through externally attached
 * per-namespace CompactArrayLocationSet buckets. CompactArrayLocationSet wraps a fixed array as an
 * unmodifiable set, and all three iterate their backing arrays through ObjectArrayIterator.
 */
package com.nordetix.lightspeed.startup.client;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;

public final class ModelLocationSets
{
    private ModelLocationSets()
    {
    }

    /**
     * Supplies the element test and classification used by every set here; the defaults report no
     * block id, no inventory or standalone variant and a registered block id, which leaves the
     * per-block and side-set paths inactive unless overridden.
     */
    public interface LocationAdapter<T>
    {
        /**
         * Gatekeeper for every contains: objects rejected here are reported absent without
         * touching any lookup or other adapter method.
         */
        boolean isElement(
                Object candidate);

        String namespace(
                T location);

        /**
         * Compared with the id passed to ChunkCollectorSet.beginBlock; a null here never matches,
         * so the collector switches to chunk-wide deduplication.
         */
        default Object blockId(
                T location)
        {
            return null;
        }

        default boolean isInventoryVariant(
                T location)
        {
            return false;
        }

        default boolean isStandaloneVariant(
                T location)
        {
            return false;
        }

        /**
         * Returning false makes IndexedLocationSet treat a location as outside its bulk-copied
         * contents while its disjoint mode is active.
         */
        default boolean hasRegisteredBlockId(
                T location)
        {
            return true;
        }
    }

    /**
     * Iterates the first size slots of an array captured at creation, so later appends or a
     * reallocated backing array are not seen; remove is left to the Iterator default, which throws
     * UnsupportedOperationException.
     */
    private static final class ObjectArrayIterator<T>
            implements Iterator<T>
    {
        private final Object[] elements;
        private final int size;
        private int cursor;

        private ObjectArrayIterator(
                Object[] elements,
                int size)
        {
            this.elements = elements;
            this.size = size;
        }

        @Override
        public boolean hasNext()
        {
            return this.cursor < this.size;
        }

        @Override
        public T next()
        {
            int i = this.cursor;
            if (i >= this.size)
            {
                throw new NoSuchElementException();
            }
            this.cursor = i + 1;
            return (T) this.elements[i];
        }

        @Override
        public void forEachRemaining(
                Consumer<? super T> action)
        {
            // The cursor is moved to the end before the action runs, so the iterator counts as
            // exhausted even if the action throws part way.
            int i = this.cursor;
            int limit = this.size;
            this.cursor = limit;
            Object[] data = this.elements;
            for (; i < limit; i++)
            {
                action.accept((T) data[i]);
            }
        }
    }

    /**
     * Unmodifiable set view over a caller-supplied array kept without copying; size reports the
     * array length, so the array must already hold distinct elements.
     */
    public static final class CompactArrayLocationSet<T>
            extends AbstractSet<T>
    {
        final T[] elements;
        private final LocationAdapter<T> adapter;
        /**
         * Hash copy of elements, built on the first contains for arrays longer than eight;
         * volatile so the double-checked build in ensureLookup publishes a fully filled set.
         */
        private volatile ObjectOpenHashSet<T> lookup;

        public CompactArrayLocationSet(
                T[] elements,
                LocationAdapter<T> adapter)
        {
            this.elements = elements;
            this.adapter = adapter;
        }

        private ObjectOpenHashSet<T> ensureLookup()
        {
            ObjectOpenHashSet<T> table = this.lookup;
            if (table == null)
            {
                // Rechecked under the lock so concurrent first callers build only one table.
                synchronized (this)
                {
                    table = this.lookup;
                    if (table == null)
                    {
                        table = new ObjectOpenHashSet<>(this.elements, 0.75f);
                        this.lookup = table;
                    }
                }
            }
            return table;
        }

        @Override
        public boolean contains(
                Object o)
        {
            if (!this.adapter.isElement(o))
            {
                return false;
            }
            // For eight elements or fewer a linear equals scan avoids building the hash set at
            // all; e.g. a 5-element array never allocates lookup.
            if (this.elements.length <= 8)
            {
                for (T loc : this.elements)
                {
                    if (loc.equals(o))
                    {
                        return true;
                    }
                }
                return false;
            }
            return this.ensureLookup()
                    .contains(o);
        }

        @Override
        public int size()
        {
            return this.elements.length;
        }

        @Override
        public Iterator<T> iterator()
        {
            return new ObjectArrayIterator<>(this.elements, this.elements.length);
        }

        @Override
        public void forEach(
                Consumer<? super T> action)
        {
            for (T loc : this.elements)
            {
                action.accept(loc);
            }
        }

        @Override
        public Spliterator<T> spliterator()
        {
            return Spliterators.spliterator(this.elements, 0, this.elements.length, 17745);
        }

        /**
         * Every mutator throws, which keeps elements and the lazily built lookup in step.
         */
        @Override
        public boolean add(
                T loc)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean remove(
                Object o)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(
                Collection<? extends T> c)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean removeAll(
                Collection<?> c)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean retainAll(
                Collection<?> c)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear()
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Growable, insertion-ordered set whose elements are the first size slots of an Object array.
     * Duplicates are detected in one of three ways: a full hash lookup, a side set for locations
     * known to lie outside bulk-copied chunks, or per-namespace slices when buckets are attached
     * and nothing has changed since. Only the building of lookup is synchronized; mutation is not.
     */
    public static final class IndexedLocationSet<T>
            extends AbstractSet<T>
    {
        private final LocationAdapter<T> adapter;
        private volatile ObjectOpenHashSet<T> lookup;
        /**
         * Attached from outside; every mutation that changes the contents sets it back to null,
         * because the slices would then be stale.
         */
        private volatile Map<String, CompactArrayLocationSet<T>> buckets;
        private Object[] elements;
        private int size;
        /**
         * True only after appendDisjointChunks has bulk-copied at least one element into an empty
         * set; the two flags below then record which variant kinds no chunk contained.
         */
        private boolean blockDisjointActive;
        private boolean disjointFromInventory;
        private boolean disjointFromStandalone;
        /**
         * Holds only the locations added after a bulk copy that isDisjointFromInitialBlocks
         * classed as outside it; it is dropped once the full lookup is built, since those
         * locations are also in elements.
         */
        private ObjectOpenHashSet<T> sideLookup;

        public IndexedLocationSet(
                int expectedCapacity,
                LocationAdapter<T> adapter)
        {
            // Starts with no fewer than 16 slots; e.g. expectedCapacity 0 gives 16 and 1000 gives
            // 1000.
            int cap = Math.max(16, expectedCapacity);
            this.elements = new Object[cap];
            this.adapter = adapter;
        }

        public void attachBuckets(
                Map<String, CompactArrayLocationSet<T>> buckets)
        {
            this.buckets = buckets;
        }

        public Map<String, CompactArrayLocationSet<T>> buckets()
        {
            return this.buckets;
        }

        /**
         * Decides whether a location cannot be among the bulk-copied elements, which lets add and
         * contains skip building the full lookup; e.g. when no chunk saw an inventory variant, any
         * inventory variant qualifies, as does any location without a registered block id.
         */
        private boolean isDisjointFromInitialBlocks(
                T loc)
        {
            if (!this.blockDisjointActive)
            {
                return false;
            }
            if (this.disjointFromInventory && this.adapter.isInventoryVariant(loc))
            {
                return true;
            }
            if (this.disjointFromStandalone && this.adapter.isStandaloneVariant(loc))
            {
                return true;
            }
            return !this.adapter.hasRegisteredBlockId(loc);
        }

        /**
         * Built from the current elements when first needed; building it ends the disjoint mode,
         * because from then on every check goes through this one set.
         */
        private ObjectOpenHashSet<T> ensureLookup(
                int expectedSize)
        {
            ObjectOpenHashSet<T> set = this.lookup;
            if (set == null)
            {
                synchronized (this)
                {
                    set = this.lookup;
                    if (set == null)
                    {
                        // Sized for at least 16, the current size and the caller's expected size,
                        // so a bulk append does not rehash mid-loop.
                        int cap = Math.max(16, Math.max(this.size, expectedSize));
                        set = new ObjectOpenHashSet<>(cap, 0.75f);
                        Object[] arr = this.elements;
                        int limit = this.size;
                        for (int i = 0; i < limit; i++)
                        {
                            T item = (T) arr[i];
                            set.add(item);
                        }
                        // Published only after filling, so readers of the volatile field never see
                        // a partial set.
                        this.lookup = set;
                        this.blockDisjointActive = false;
                        this.disjointFromInventory = false;
                        this.disjointFromStandalone = false;
                        this.sideLookup = null;
                    }
                }
            }
            return set;
        }

        private ObjectOpenHashSet<T> ensureLookup()
        {
            // Uses the array length as the size hint, so the table can take as many elements as
            // the array already holds without rehashing.
            return this.ensureLookup(Math.max(this.size, this.elements.length));
        }

        @Override
        public boolean add(
                T loc)
        {
            // In disjoint mode, locations outside the bulk-copied contents are checked against the
            // small side set only; any other location forces the full lookup.
            if (this.lookup == null && this.isDisjointFromInitialBlocks(loc))
            {
                ObjectOpenHashSet<T> side = this.sideLookup;
                if (side == null)
                {
                    // Sized at 4096 up front, however many side additions follow.
                    side = new ObjectOpenHashSet<>(4096, 0.75f);
                    this.sideLookup = side;
                }
                if (!side.add(loc))
                {
                    return false;
                }
                // The array is appended only after the hash check passes, keeping elements and the
                // hash sets in step; buckets are dropped because they do not cover the new
                // element.
                this.buckets = null;
                this.append(loc);
                return true;
            }
            if (!this.ensureLookup()
                    .add(loc))
            {
                return false;
            }
            this.buckets = null;
            this.append(loc);
            return true;
        }

        /**
         * Despite its name this goes through add, so duplicates are still rejected.
         */
        public void appendUnchecked(
                T loc)
        {
            this.add(loc);
        }

        /**
         * Merges chunk results; totalCount must be at least the sum of the non-null chunk sizes,
         * because the fast path copies into an array sized from it.
         */
        public void appendDisjointChunks(
                ChunkCollectorSet<T>[] chunks,
                int totalCount)
        {
            if (totalCount <= 0)
            {
                return;
            }
            // Fast path for an empty set that has never built a lookup or side set: chunks are
            // copied straight in with no cross-chunk duplicate check, so their contents are taken
            // to be distinct. No hash set is built here; building is deferred until a later add or
            // contains needs it.
            if (this.size == 0 && this.lookup == null && this.sideLookup == null)
            {
                this.ensureCapacity(totalCount);
                Object[] arr = this.elements;
                int write = 0;
                boolean anyInv = false;
                boolean anyStandalone = false;
                for (ChunkCollectorSet<T> chunk : chunks)
                {
                    if (chunk != null && !chunk.isEmpty())
                    {
                        int len = chunk.size();
                        // rawElements may be longer than the chunk size, so only the first len
                        // entries are copied.
                        System.arraycopy(chunk.rawElements(), 0, arr, write, len);
                        write += len;
                        if (chunk.sawInventoryVariant())
                        {
                            anyInv = true;
                        }
                        if (chunk.sawStandaloneVariant())
                        {
                            anyStandalone = true;
                        }
                    }
                }
                this.size = write;
                this.buckets = null;
                this.blockDisjointActive = write > 0;
                // E.g. if no chunk saw an inventory variant, a later inventory variant cannot
                // duplicate a copied element, so add can bypass the full lookup.
                this.disjointFromInventory = !anyInv;
                this.disjointFromStandalone = !anyStandalone;
                return;
            }
            // Slow path: each incoming location is checked against the full lookup, built with
            // room for the combined count, and only new ones are written.
            ObjectOpenHashSet<T> set = this.ensureLookup(this.size + totalCount);
            this.ensureCapacity(this.size + totalCount);
            Object[] arr = this.elements;
            int write = this.size;
            for (ChunkCollectorSet<T> chunk : chunks)
            {
                if (chunk == null || chunk.isEmpty())
                {
                    continue;
                }
                Object[] raw = chunk.rawElements();
                int len = chunk.size();
                for (int i = 0; i < len; i++)
                {
                    T loc = (T) raw[i];
                    if (set.add(loc))
                    {
                        arr[write++] = loc;
                    }
                }
            }
            // Buckets survive only if nothing new was written.
            if (write != this.size)
            {
                this.buckets = null;
            }
            this.size = write;
        }

        /**
         * Appends the first count entries of items, skipping any already present; count must not
         * exceed items.length.
         */
        public void appendArrayUnchecked(
                Object[] items,
                int count)
        {
            if (count <= 0)
            {
                return;
            }
            ObjectOpenHashSet<T> set = this.ensureLookup(Math.max(this.elements.length, this.size + count));
            this.ensureCapacity(this.size + count);
            Object[] arr = this.elements;
            int write = this.size;
            for (int i = 0; i < count; i++)
            {
                T loc = (T) items[i];
                if (set.add(loc))
                {
                    arr[write++] = loc;
                }
            }
            if (write != this.size)
            {
                this.buckets = null;
            }
            this.size = write;
        }

        private void append(
                T loc)
        {
            // Grows only when full; callers have already recorded loc in a hash set.
            int idx = this.size;
            if (idx == this.elements.length)
            {
                this.ensureCapacity(idx + 1);
            }
            this.elements[idx] = loc;
            this.size = idx + 1;
        }

        private void ensureCapacity(
                int minCapacity)
        {
            if (minCapacity <= this.elements.length)
            {
                return;
            }
            // Grows by half the current length, or to minCapacity if that is larger: e.g. 16 slots
            // needing 17 become 24, and 16 slots needing 40 become 40.
            int grown = this.elements.length + (this.elements.length >> 1);
            this.elements = Arrays.copyOf(this.elements, Math.max(minCapacity, grown));
        }

        /**
         * Order matters: attached buckets answer first, then the disjoint-mode side set, and only
         * otherwise is the full lookup built, which ends disjoint mode.
         */
        @Override
        public boolean contains(
                Object o)
        {
            if (!this.adapter.isElement(o))
            {
                return false;
            }
            T loc = (T) o;
            Map<String, CompactArrayLocationSet<T>> currentBuckets = this.buckets;
            if (currentBuckets != null)
            {
                // A namespace with no slice means the location is absent.
                CompactArrayLocationSet<T> slice = currentBuckets.get(this.adapter.namespace(loc));
                return slice != null && slice.contains(loc);
            }
            if (this.lookup == null && this.isDisjointFromInitialBlocks(loc))
            {
                ObjectOpenHashSet<T> side = this.sideLookup;
                return side != null && side.contains(loc);
            }
            return this.ensureLookup()
                    .contains(o);
        }

        @Override
        public boolean remove(
                Object o)
        {
            // Building the full lookup here ends disjoint mode before anything is removed.
            if (!this.adapter.isElement(o) || !this.ensureLookup()
                    .remove(o))
            {
                return false;
            }
            this.buckets = null;
            // A linear search followed by a left shift keeps insertion order: e.g. removing index
            // 1 of 4 copies two elements down and nulls slot 3.
            for (int i = 0; i < this.size; i++)
            {
                if (this.elements[i].equals(o))
                {
                    int moved = this.size - i - 1;
                    if (moved > 0)
                    {
                        System.arraycopy(this.elements, i + 1, this.elements, i, moved);
                    }
                    this.elements[--this.size] = null;
                    return true;
                }
            }
            return true;
        }

        @Override
        public void clear()
        {
            // Resets every mode, but an existing lookup is emptied rather than dropped, so a later
            // appendDisjointChunks takes the deduplicating path.
            this.buckets = null;
            this.blockDisjointActive = false;
            this.disjointFromInventory = false;
            this.disjointFromStandalone = false;
            this.sideLookup = null;
            ObjectOpenHashSet<T> set = this.lookup;
            if (set != null)
            {
                set.clear();
            }
            // Nulls only the used slots; the array keeps its grown length.
            Arrays.fill(this.elements, 0, this.size, null);
            this.size = 0;
        }

        @Override
        public int size()
        {
            return this.size;
        }

        /**
         * Exposes the live backing array, which may be longer than size and is replaced whenever
         * capacity grows.
         */
        public Object[] rawElements()
        {
            return this.elements;
        }

        @Override
        public Iterator<T> iterator()
        {
            return new ObjectArrayIterator<>(this.elements, this.size);
        }

        @Override
        public void forEach(
                Consumer<? super T> action)
        {
            Object[] arr = this.elements;
            int limit = this.size;
            for (int i = 0; i < limit; i++)
            {
                action.accept((T) arr[i]);
            }
        }

        @Override
        public Spliterator<T> spliterator()
        {
            return Spliterators.spliterator(this.elements, 0, this.size, 16721);
        }
    }

    /**
     * Per-chunk collector. While every add carries the block id passed to the latest beginBlock,
     * duplicates are checked only within that block, on the premise that different blocks yield
     * different locations. The first add with another or a missing id, or any contains call,
     * permanently switches to one hash set over the whole chunk.
     */
    public static final class ChunkCollectorSet<T>
            extends AbstractSet<T>
    {
        private final ObjectArrayList<T> list;
        private final LocationAdapter<T> adapter;
        /**
         * Reused across blocks, and created only once a block receives a second distinct location.
         */
        private ObjectOpenHashSet<T> blockSeen;
        private ObjectOpenHashSet<T> chunkSeen;
        private Object currentBlockId;
        private int currentBlockCount;
        private T currentBlockFirst;
        /**
         * Starts true, and once false it is never set back, not even by beginBlock.
         */
        private boolean disjointByBlock = true;
        /**
         * These flags are set only by adds in per-block mode;
         * IndexedLocationSet.appendDisjointChunks reads them.
         */
        private boolean sawInventoryVariant;
        private boolean sawStandaloneVariant;

        public ChunkCollectorSet(
                int initialCapacity,
                LocationAdapter<T> adapter)
        {
            this.list = new ObjectArrayList<>(Math.max(16, initialCapacity));
            this.adapter = adapter;
        }

        /**
         * Call before adding a block's locations; it resets the per-block counters and empties
         * blockSeen without reallocating it.
         */
        public void beginBlock(
                Object blockId)
        {
            this.currentBlockId = blockId;
            this.currentBlockCount = 0;
            this.currentBlockFirst = null;
            if (this.blockSeen != null && !this.blockSeen.isEmpty())
            {
                this.blockSeen.clear();
            }
        }

        public boolean isDisjointByBlock()
        {
            return this.disjointByBlock;
        }

        public boolean sawInventoryVariant()
        {
            return this.sawInventoryVariant;
        }

        public boolean sawStandaloneVariant()
        {
            return this.sawStandaloneVariant;
        }

        @Override
        public boolean add(
                T loc)
        {
            if (this.disjointByBlock)
            {
                Object expectedId = this.currentBlockId;
                // With no open block the adapter is not consulted and the set switches mode.
                Object actualId = expectedId == null ? null : this.adapter.blockId(loc);
                if (expectedId == null || !expectedId.equals(actualId))
                {
                    this.promoteToChunkDedup();
                }
                else
                {
                    if (!this.sawInventoryVariant && this.adapter.isInventoryVariant(loc))
                    {
                        this.sawInventoryVariant = true;
                    }
                    if (!this.sawStandaloneVariant && this.adapter.isStandaloneVariant(loc))
                    {
                        this.sawStandaloneVariant = true;
                    }
                    // Per-block checking escalates with the count: the first location is stored
                    // unchecked, the second is compared with it by equals, and then both go into
                    // blockSeen, which checks every later one. E.g. adding A, A, B to one block
                    // stores A and B and rejects the second A with a plain equals.
                    int count = this.currentBlockCount;
                    if (count == 0)
                    {
                        this.currentBlockFirst = loc;
                        this.currentBlockCount = 1;
                        this.list.add(loc);
                        return true;
                    }
                    if (count == 1)
                    {
                        if (Objects.equals(this.currentBlockFirst, loc))
                        {
                            return false;
                        }
                        if (this.blockSeen == null)
                        {
                            this.blockSeen = new ObjectOpenHashSet<>(16, 0.75f);
                        }
                        this.blockSeen.add(this.currentBlockFirst);
                        this.blockSeen.add(loc);
                        this.currentBlockCount = 2;
                        this.list.add(loc);
                        return true;
                    }
                    if (!this.blockSeen.add(loc))
                    {
                        return false;
                    }
                    this.currentBlockCount = count + 1;
                    this.list.add(loc);
                    return true;
                }
            }
            // Also reached right after promotion, so the location that caused it is checked
            // against everything collected so far.
            if (!this.chunkSeen.add(loc))
            {
                return false;
            }
            this.list.add(loc);
            return true;
        }

        /**
         * Seeds chunkSeen from every listed element, with sixteen spare slots, and drops
         * blockSeen.
         */
        private void promoteToChunkDedup()
        {
            this.disjointByBlock = false;
            int sz = this.list.size();
            ObjectOpenHashSet<T> seen = new ObjectOpenHashSet<>(Math.max(16, sz + 16), 0.75f);
            Object[] raw = this.list.elements();
            for (int i = 0; i < sz; i++)
            {
                T item = (T) raw[i];
                seen.add(item);
            }
            this.chunkSeen = seen;
            this.blockSeen = null;
        }

        /**
         * No per-block structure covers the whole chunk, so a contains call forces the switch to
         * chunk-wide mode.
         */
        @Override
        public boolean contains(
                Object o)
        {
            if (!this.disjointByBlock)
            {
                return this.chunkSeen.contains(o);
            }
            this.promoteToChunkDedup();
            return this.chunkSeen.contains(o);
        }

        @Override
        public int size()
        {
            return this.list.size();
        }

        @Override
        public Iterator<T> iterator()
        {
            return new ObjectArrayIterator<>(this.list.elements(), this.list.size());
        }

        /**
         * Backing array of the list, longer than size when the list has spare capacity.
         */
        public Object[] rawElements()
        {
            return this.list.elements();
        }
    }
}
