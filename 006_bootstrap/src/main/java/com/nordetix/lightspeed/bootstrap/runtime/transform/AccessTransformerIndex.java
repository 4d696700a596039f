/*
 * Groups a map of access rules by values derived from each rule key, either into per-type lists or
 * into nested maps of asm type, type and name, and caches each grouping per owner object. build
 * and buildNamed do the grouping and add to the build and type counters; forOwner and
 * forOwnerNamed memoise them in two ConcurrentHashMaps keyed by owner, and invalidate drops both
 * entries so the next lookup rebuilds from the rules then passed.
 */
package com.nordetix.lightspeed.bootstrap.runtime.transform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;

public final class AccessTransformerIndex {
    private static final LongAdder BUILDS = new LongAdder();
    private static final LongAdder TYPES = new LongAdder();
    /**
     * Keyed by the owner's equals; while an entry exists, rules passed again for the same owner
     * are ignored.
     */
    private static final Map<Object, Map<Object, List<Object>>> INDEXES = new ConcurrentHashMap<>();
    private static final Map<Object, Map<Object, Map<Object, Map<String, Object>>>> NAMED_INDEXES = new ConcurrentHashMap<>();

    private AccessTransformerIndex() {}

    public static Map<Object, List<Object>> build(Map<?, ?> rules, Function<Object, Object> targetType) {
        var index = new HashMap<Object, List<Object>>();
        for (var rule : rules.entrySet()) {
            // Rules mapping to the same type share one list in the rules map's iteration order,
            // e.g. two rules targeting A give A to [r1, r2].
            index.computeIfAbsent(targetType.apply(rule.getKey()), ignored -> new ArrayList<>()).add(rule.getValue());
        }
        BUILDS.increment();
        // Adds the number of distinct target types, not the number of rules.
        TYPES.add(index.size());
        return index;
    }

    public static Map<Object, Map<Object, Map<String, Object>>> buildNamed(Map<?, ?> rules,
            Function<Object, Object> targetAsmType, Function<Object, Object> targetType,
            Function<Object, String> targetName) {
        // Sized to the rule count with a floor of 16, since each rule can add at most one
        // top-level key.
        var index = new HashMap<Object, Map<Object, Map<String, Object>>>(Math.max(16, rules.size()));
        for (var rule : rules.entrySet()) {
            Object key = rule.getKey();
            Object asmType = targetAsmType.apply(key);
            Object type = targetType.apply(key);
            String name = targetName.apply(key);
            index.computeIfAbsent(asmType, ignored -> new HashMap<>(4))
                    .computeIfAbsent(type, ignored -> new HashMap<>(4))
                    .put(name, rule.getValue());
        }
        BUILDS.increment();
        TYPES.add(index.size());
        return index;
    }

    public static Map<Object, List<Object>> forOwner(Object owner, Map<?, ?> rules,
            Function<Object, Object> targetType) {
        // The build runs inside computeIfAbsent, so concurrent callers for one owner share a
        // single build, and targetType must not use this cache.
        return INDEXES.computeIfAbsent(owner, ignored -> build(rules, targetType));
    }

    public static Map<Object, Map<Object, Map<String, Object>>> forOwnerNamed(Object owner,
            Map<?, ?> rules, Function<Object, Object> targetAsmType, Function<Object, Object> targetType,
            Function<Object, String> targetName) {
        return NAMED_INDEXES.computeIfAbsent(owner, ignored -> buildNamed(rules, targetAsmType, targetType, targetName));
    }

    public static void invalidate(Object owner) {
        // Both caches are cleared together so the plain and named indexes for an owner are rebuilt
        // from the same rules.
        INDEXES.remove(owner);
        NAMED_INDEXES.remove(owner);
    }

    public static long builds() { return BUILDS.sum(); }
    public static long types() { return TYPES.sum(); }
}
