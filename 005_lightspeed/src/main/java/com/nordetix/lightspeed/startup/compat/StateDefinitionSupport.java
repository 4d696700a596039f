/*
 * Turns a list of key-value pairs into a Guava ImmutableMap, delegating to
 * StatePropertyTupleList's own conversion when the list is one. Lists of zero to four pairs use
 * the fixed-arity ImmutableMap.of overloads, and longer lists use a builder presized to the list
 * length.
 */
package com.nordetix.lightspeed.startup.compat;

import com.google.common.collect.ImmutableMap;
import com.mojang.datafixers.util.Pair;

import java.util.List;

public final class StateDefinitionSupport {
    private StateDefinitionSupport() {
    }

    @SuppressWarnings("unchecked")
    public static <K, V> ImmutableMap<K, V> toPropertyMap(List<Pair<K, V>> entries) {
        // The result is only cast, so the tuple list's map must already hold K keys and V values.
        if (entries instanceof StatePropertyTupleList tupleList) {
            return (ImmutableMap<K, V>) tupleList.toImmutableMap();
        }

        // In every branch the map iterates in list order. Following Guava's rules, a duplicate key
        // throws IllegalArgumentException and a null key or value throws NullPointerException.
        return switch (entries.size()) {
            case 0 -> ImmutableMap.of();
            case 1 -> {
                var entry = entries.get(0);
                yield ImmutableMap.of(entry.getFirst(), entry.getSecond());
            }
            case 2 -> {
                var first = entries.get(0);
                var second = entries.get(1);
                yield ImmutableMap.of(first.getFirst(), first.getSecond(), second.getFirst(), second.getSecond());
            }
            case 3 -> {
                var first = entries.get(0);
                var second = entries.get(1);
                var third = entries.get(2);
                yield ImmutableMap.of(first.getFirst(), first.getSecond(), second.getFirst(), second.getSecond(), third.getFirst(), third.getSecond());
            }
            case 4 -> {
                var first = entries.get(0);
                var second = entries.get(1);
                var third = entries.get(2);
                var fourth = entries.get(3);
                yield ImmutableMap.of(
                    first.getFirst(), first.getSecond(),
                    second.getFirst(), second.getSecond(),
                    third.getFirst(), third.getSecond(),
                    fourth.getFirst(), fourth.getSecond());
            }
            default -> {
                var builder = ImmutableMap.<K, V>builderWithExpectedSize(entries.size());
                // Pairs are read once each, in order; e.g. six pairs reach this loop and fill a
                // builder sized for six.
                for (int index = 0, size = entries.size(); index < size; index++) {
                    var entry = entries.get(index);
                    builder.put(entry.getFirst(), entry.getSecond());
                }
                yield builder.build();
            }
        };
    }
}
