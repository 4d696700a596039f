package com.nordetix.lightspeed.client.model;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Variant strings of every combination of a block's property options, shared by all blocks whose
 * options are equal (many blocks have e.g. the same facing and waterlogged properties). Tables
 * are keyed by the option arrays, compared by content.
 */
public final class ModelVariantTable {
    /** Past this many tables, a new schema gets no table and the caller generates directly. */
    private static final int MAX_TABLES = 4096;
    private static final ConcurrentHashMap<Schema, String[]> TABLES = new ConcurrentHashMap<>(256);
    private static final AtomicLong HITS = new AtomicLong();

    private ModelVariantTable() {
    }

    /**
     * The {@code count} variant strings ("a=x,b=y") of the options, the last property changing
     * fastest, or null when no table is available (count not the product of the option counts,
     * or the table limit reached). The returned array is shared and must not be changed.
     */
    public static String[] sharedVariants(String[][] optionArrays, int count, int schemaHash) {
        if (count <= 0) {
            return null;
        }
        String[] table = TABLES.get(new Schema(optionArrays, schemaHash));
        if (table != null) {
            HITS.incrementAndGet();
            return table;
        }
        if (TABLES.size() >= MAX_TABLES) {
            return null;
        }
        // The caller's outer array is per-thread scratch, so the key keeps a copy of it.
        String[][] options = optionArrays.clone();
        table = build(options, count);
        if (table == null) {
            return null;
        }
        String[] raced = TABLES.putIfAbsent(new Schema(options, schemaHash), table);
        if (raced != null) {
            HITS.incrementAndGet();
            return raced;
        }
        return table;
    }

    private static String[] build(String[][] options, int count) {
        long product = 1L;
        for (String[] option : options) {
            product *= option.length;
        }
        if (product != count) {
            return null;
        }
        String[] table = new String[count];
        int[] positions = new int[options.length];
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.setLength(0);
            for (int p = 0; p < options.length; p++) {
                if (p != 0) builder.append(',');
                builder.append(options[p][positions[p]]);
            }
            table[i] = builder.toString();
            for (int p = options.length - 1; p >= 0; p--) {
                if (++positions[p] < options[p].length) break;
                positions[p] = 0;
            }
        }
        return table;
    }

    /** Lookups answered by an existing table. */
    public static long hits() {
        return HITS.get();
    }

    private record Schema(String[][] options, int hash) {
        @Override
        public boolean equals(Object other) {
            return other instanceof Schema schema && hash == schema.hash && Arrays.deepEquals(options, schema.options);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }
}
