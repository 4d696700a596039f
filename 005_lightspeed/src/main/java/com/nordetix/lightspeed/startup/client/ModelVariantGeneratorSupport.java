/*
 * Adds one ModelResourceLocation for each combination of a block's property values; each variant
 * string joins the properties' name=value pairs with commas, in the order the collection yields
 * the properties. Each property's pairs are formatted once and cached in a process-wide
 * identity-keyed map, fronted by a per-thread identity map. When there are at most 8192
 * combinations, ModelVariantTable.sharedVariants is asked for ready-made strings using a hash over
 * all pairs. Otherwise, or when it returns null, streamCartesianDirect enumerates the combinations
 * in a reused per-thread char buffer.
 */
package com.nordetix.lightspeed.startup.client;

import com.nordetix.lightspeed.client.model.ModelVariantTable;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.properties.Property;

public final class ModelVariantGeneratorSupport
{
    private static final int SCRATCH_MAX_PROPS = 16;
    /**
     * Keyed by property identity and never evicted, so each property's pairs are built once per
     * process.
     */
    private static final ConcurrentHashMap<PropertyIdentityKey, PropertyOptions> GLOBAL_PROPERTY_OPTIONS = new ConcurrentHashMap<>(512);
    /**
     * Per-thread buffers, so concurrent callers share no mutable scratch state.
     */
    private static final ThreadLocal<ThreadScratch> THREAD_SCRATCH = ThreadLocal.withInitial(ThreadScratch::new);

    private ModelVariantGeneratorSupport()
    {
    }

    public static void generateMultiProperty(
            Set<? super ModelResourceLocation> target,
            ResourceLocation blockId,
            Collection<Property<?>> props)
    {
        // No properties gives the single empty variant string.
        int propCount = props.size();
        if (propCount <= 0)
        {
            target.add(new ModelResourceLocation(blockId, ""));
            return;
        }

        ThreadScratch scratch = THREAD_SCRATCH.get();
        // Up to 16 properties reuse the thread's array of exactly propCount slots, so
        // optionArrays.length always equals propCount.
        String[][] optionArrays = propCount <= SCRATCH_MAX_PROPS ? scratch.optionBuffers[propCount] : new String[propCount][];
        long count = 1L;
        int schemaHash = 1;
        int index = 0;
        boolean overflow = false;

        IdentityHashMap<Property<?>, PropertyOptions> localProps = scratch.localPropertyOptions;
        for (Property<?> prop : props)
        {
            PropertyOptions entry = getPropertyOptions(localProps, prop);
            String[] pairs = entry.pairs;
            // A property with no values has no combinations, so nothing is added for the block.
            if (pairs.length == 0)
            {
                return;
            }
            optionArrays[index++] = pairs;
            // Combines the per-property hashes in sequence, so the key depends on property order
            // as well as content.
            schemaHash = 31 * schemaHash + entry.pairsHash;

            if (!overflow)
            {
                // Stops multiplying before the product could exceed Long.MAX_VALUE; e.g. value
                // counts 4, 2 and 3 give 24 with no overflow.
                if (count > Long.MAX_VALUE / pairs.length)
                {
                    overflow = true;
                }
                else
                {
                    count *= pairs.length;
                }
            }
        }

        // E.g. a block whose properties have 4, 2 and 3 values has 24 combinations, which is
        // within the limit for the shared table.
        if (!overflow && count <= 8192L)
        {
            String[] cached = ModelVariantTable.sharedVariants(optionArrays, (int) count, schemaHash);
            if (cached != null)
            {
                int len = cached.length;
                for (int i = 0; i < len; i++)
                {
                    target.add(new ModelResourceLocation(blockId, cached[i]));
                }
                return;
            }
        }

        streamCartesianDirect(target, blockId, optionArrays, scratch);
    }

    private static PropertyOptions getPropertyOptions(IdentityHashMap<Property<?>, PropertyOptions> localProps, Property<?> prop)
    {
        PropertyOptions cached = localProps.get(prop);
        if (cached != null)
        {
            return cached;
        }

        PropertyIdentityKey key = new PropertyIdentityKey(prop);
        PropertyOptions entry = GLOBAL_PROPERTY_OPTIONS.get(key);
        if (entry == null)
        {
            // Racing threads may both compute; putIfAbsent keeps the first stored instance, so
            // every thread ends up sharing one.
            PropertyOptions computed = buildPropertyOptions(prop);
            PropertyOptions existing = GLOBAL_PROPERTY_OPTIONS.putIfAbsent(key, computed);
            entry = existing != null ? existing : computed;
        }

        localProps.put(prop, entry);
        return entry;
    }

    private static PropertyOptions buildPropertyOptions(Property<?> prop)
    {
        Collection<?> values = prop.getPossibleValues();
        // Names and values are lower-cased with Locale.ROOT; e.g. a property named Lit whose
        // values format as true and false yields lit=true and lit=false, and the hash covers the
        // pairs in value order.
        String prefix = prop.getName().toLowerCase(Locale.ROOT) + "=";
        String[] pairs = new String[values.size()];
        int hash = 1;
        int i = 0;
        for (Object value : values)
        {
            String formatted = prefix + ((Property) prop).getName((Comparable) value).toLowerCase(Locale.ROOT);
            pairs[i++] = formatted;
            hash = 31 * hash + formatted.hashCode();
        }
        return new PropertyOptions(pairs, hash);
    }

    /**
     * Enumerates combinations like an odometer, with the last property changing fastest, and after
     * each step rewrites the buffer only from the leftmost changed property onward.
     */
    private static void streamCartesianDirect(
            Set<? super ModelResourceLocation> target,
            ResourceLocation blockId,
            String[][] optionArrays,
            ThreadScratch scratch)
    {
        int propCount = optionArrays.length;
        int[] positions;
        int[] startOffsets;
        int[] endOffsets;
        if (propCount <= SCRATCH_MAX_PROPS)
        {
            positions = scratch.positions;
            startOffsets = scratch.startOffsets;
            endOffsets = scratch.endOffsets;
        }
        else
        {
            positions = new int[propCount];
            startOffsets = new int[propCount];
            endOffsets = new int[propCount];
        }

        // Upper bound for any variant: one comma between each pair plus each property's longest
        // pair; e.g. longest pairs of 8 and 7 chars give 1 + 8 + 7 = 16.
        int maxLen = Math.max(0, propCount - 1);
        for (int p = 0; p < propCount; p++)
        {
            positions[p] = 0;
            int optMax = 0;
            for (String s : optionArrays[p])
            {
                if (s.length() > optMax) optMax = s.length();
            }
            maxLen += optMax;
        }
        char[] buf = scratch.ensureCharBuffer(maxLen);
        int offset = 0;
        // Writes the first combination and records where each property's segment starts and ends.
        for (int p = 0; p < propCount; p++)
        {
            if (p != 0) buf[offset++] = ',';
            startOffsets[p] = offset;
            String s = optionArrays[p][0];
            int len = s.length();
            s.getChars(0, len, buf, offset);
            offset += len;
            endOffsets[p] = offset;
        }

        while (true)
        {
            target.add(new ModelResourceLocation(blockId, new String(buf, 0, endOffsets[propCount - 1])));
            int changedFrom;
            // Advances the rightmost property, resetting exhausted ones to 0 and carrying left;
            // e.g. with 2 and 3 options, positions (0,2) become (1,0) and changedFrom is 0.
            for (changedFrom = propCount - 1; changedFrom >= 0; --changedFrom)
            {
                int nextPos = positions[changedFrom] + 1;
                if (nextPos < optionArrays[changedFrom].length)
                {
                    positions[changedFrom] = nextPos;
                    break;
                }
                positions[changedFrom] = 0;
            }
            // Every position wrapped, so all combinations have been emitted.
            if (changedFrom < 0) break;

            // Segments before changedFrom are unchanged, so writing resumes at that segment's
            // start; later segments may shift because pair lengths differ.
            int writePos = startOffsets[changedFrom];
            for (int p = changedFrom; p < propCount; p++)
            {
                if (p != changedFrom)
                {
                    buf[writePos++] = ',';
                    startOffsets[p] = writePos;
                }
                String s = optionArrays[p][positions[p]];
                int len = s.length();
                s.getChars(0, len, buf, writePos);
                writePos += len;
                endOffsets[p] = writePos;
            }
        }
    }

    private record PropertyOptions(String[] pairs, int pairsHash)
    {
    }

    /**
     * Gives ConcurrentHashMap identity semantics, which it lacks on its own, and caches
     * System.identityHashCode.
     */
    private static final class PropertyIdentityKey
    {
        private final Property<?> property;
        private final int identityHash;

        private PropertyIdentityKey(Property<?> property)
        {
            this.property = property;
            this.identityHash = System.identityHashCode(property);
        }

        @Override
        public int hashCode()
        {
            return this.identityHash;
        }

        @Override
        public boolean equals(Object obj)
        {
            return obj instanceof PropertyIdentityKey other && this.property == other.property;
        }
    }

    private static final class ThreadScratch
    {
        private final IdentityHashMap<Property<?>, PropertyOptions> localPropertyOptions = new IdentityHashMap<>(256);
        /**
         * Index i holds an array of length i for calls with i properties; index 0 stays unused
         * because zero properties return early.
         */
        private final String[][][] optionBuffers = new String[SCRATCH_MAX_PROPS + 1][][];
        private final int[] positions = new int[SCRATCH_MAX_PROPS];
        private final int[] startOffsets = new int[SCRATCH_MAX_PROPS];
        private final int[] endOffsets = new int[SCRATCH_MAX_PROPS];
        private char[] charBuffer = new char[256];

        private ThreadScratch()
        {
            for (int i = 1; i <= SCRATCH_MAX_PROPS; i++)
            {
                this.optionBuffers[i] = new String[i][];
            }
        }

        private char[] ensureCharBuffer(int required)
        {
            if (this.charBuffer.length < required)
            {
                // Grows to at least double, so a thread reallocates only a few times; e.g. 256
                // chars needing 300 become 512.
                this.charBuffer = new char[Math.max(required, this.charBuffer.length * 2)];
            }
            return this.charBuffer;
        }
    }
}
