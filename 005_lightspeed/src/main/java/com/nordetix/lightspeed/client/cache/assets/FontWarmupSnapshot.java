/*
 * Prepares glyph providers by collecting the union of codepoints they report and requesting one
 * glyph per codepoint. For each codepoint, providers are tried from the last to the first, and the
 * search stops at the first provider that returns a glyph. The persist and counter methods have
 * empty or constant bodies.
 */
package com.nordetix.lightspeed.client.cache.assets;

import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.List;

import net.minecraft.class_390;

/**
 * Warms glyph providers by looking up every codepoint that any provider supports.
 */
public final class FontWarmupSnapshot {
    private FontWarmupSnapshot() {}

    /**
     * This inserts into the caller's list, so the list must be mutable. Placed at index 0,
     * missingGlyphProvider is tried last and without a set check.
     */
    public static void warmup(List<class_390> providers, class_390 missingGlyphProvider) {
        providers.add(0, missingGlyphProvider);
        warmupExisting(providers);
    }

    public static void warmupExisting(List<class_390> providers) {
        // A null or empty list returns at once, with no glyphs requested.
        if (providers == null || providers.isEmpty()) return;

        int providerCount = providers.size();
        // The provider array and the set array share indexes, so supportedGlyphs[i] always belongs
        // to orderedProviders[i].
        class_390[] orderedProviders = providers.toArray(new class_390[providerCount]);
        IntSet[] supportedGlyphs = new IntSet[providerCount];
        int maxSupportedGlyphs = 0;
        for (int i = 0; i < providerCount; i++) {
            // The set can be null; such a provider adds nothing to the union but is still asked
            // for every codepoint.
            IntSet codepoints = orderedProviders[i].method_27442();
            supportedGlyphs[i] = codepoints;
            if (codepoints != null) {
                // The largest set sizes the union's initial capacity, with a floor of 16; for
                // sizes 300 and 5000 the capacity is 5000.
                maxSupportedGlyphs = Math.max(maxSupportedGlyphs, codepoints.size());
            }
        }

        // Collect the union of all supported codepoints.
        IntOpenHashSet warmupCodepoints = new IntOpenHashSet(Math.max(16, maxSupportedGlyphs));
        for (int i = 0; i < providerCount; i++) {
            IntSet codepoints = supportedGlyphs[i];
            if (codepoints != null && !codepoints.isEmpty()) {
                warmupCodepoints.addAll(codepoints);
            }
        }

        IntIterator codepoints = warmupCodepoints.iterator();
        while (codepoints.hasNext()) {
            int codepoint = codepoints.nextInt();
            // Skip the space character.
            if (codepoint == 32) continue;
            // Stop at the first provider, from the last one down, that supports and yields the glyph.
            for (int i = providerCount - 1; i >= 0; i--) {
                IntSet codepointsInProvider = supportedGlyphs[i];
                // Provider 0, and any provider with a null set, is asked regardless of its set.
                // For three providers and a codepoint listed only by provider 1, i=2 is skipped
                // and i=1 is asked. If provider 1 returns null, i=0 is asked next.
                if ((i <= 0 || codepointsInProvider == null || codepointsInProvider.contains(codepoint))
                        && orderedProviders[i].method_2040(codepoint) != null) {
                    break;
                }
            }
        }
    }

    public static void persist() {
    }

    public static long hits() {
        return 0;
    }

    public static long misses() {
        return 0;
    }

    public static long failures() {
        return 0;
    }
}
