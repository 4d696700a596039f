/*
 * Builds a lazy map over provider entries: a value is produced only on first lookup, by running
 * the registration action inside CapturingMapBuilder.captureSingle so the builder's put lands in a
 * capture slot instead of the immutable map. tryDefer attaches such a map to a capturing builder
 * and resolveDeferred hands it back later. Each key is resolved at most once and its result, even
 * an absent one, is cached.
 */
package com.nordetix.lightspeed.client.renderer;

import com.google.common.collect.ImmutableMap;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/**
 * A Map that defers the creation of its values until they are first accessed, so only the entries which are used
 * get constructed. Resolved values are cached.
 * 
 * @param <K>
 *            Key type
 * @param <P>
 *            Input type
 * @param <V>
 *            Output type
 */
public final class DeferredRendererMap<K, P, V> extends AbstractMap<K, V> {
    /**
     * Marker cached when a provider registers nothing, because ConcurrentHashMap rejects null
     * values; without it a null result would be recomputed on every get.
     */
    private static final Object NULL_RENDERER = new Object();

    private final Map<K, P> providers;
    private final BiConsumer<K, P> registrationAction;
    private final CapturingMapBuilder<K, V> capturingBuilder;
    private final ConcurrentHashMap<K, Object> resolved = new ConcurrentHashMap<>();

    public DeferredRendererMap(Map<K, P> providers, BiConsumer<K, P> registrationAction, CapturingMapBuilder<K, V> capturingBuilder) {
        this.providers = providers;
        this.registrationAction = registrationAction;
        this.capturingBuilder = capturingBuilder;
    }

    /**
     * Returns false for an ordinary builder so the caller can register eagerly instead; true means
     * no registration has run yet.
     */
    public static <K, P, V> boolean tryDefer(Map<K, P> providers, BiConsumer<K, P> action, ImmutableMap.Builder<K, V> builder) {
        if (builder instanceof CapturingMapBuilder<K, V> capturing) {
            capturing.attachDeferredMap(new DeferredRendererMap<>(providers, action, capturing));
            return true;
        }
        return false;
    }

    /**
     * Yields null for a non-capturing builder or when no deferred map was attached.
     */
    public static <K, V> Map<K, V> resolveDeferred(ImmutableMap.Builder<K, V> builder) {
        return builder instanceof CapturingMapBuilder<K, V> capturing ? capturing.deferredMap() : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public V get(Object key) {
        // Lock-free fast path; a cached marker becomes null.
        Object cached = this.resolved.get(key);
        if (cached != null) {
            return cached == NULL_RENDERER ? null : (V) cached;
        }
        K typedKey = (K) key;
        P provider = this.providers.get(typedKey);
        // Keys without a provider return null and are not cached.
        if (provider == null) {
            return null;
        }
        return resolve(typedKey, provider);
    }

    @Override
    public boolean containsKey(Object key) {
        // Membership and size come from providers, so a key can be present while get returns null.
        return this.providers.containsKey(key);
    }

    @Override
    public int size() {
        return this.providers.size();
    }

    @Override
    public boolean isEmpty() {
        return this.providers.isEmpty();
    }

    @Override
    public Set<K> keySet() {
        return Collections.unmodifiableSet(this.providers.keySet());
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                Iterator<K> keys = DeferredRendererMap.this.providers.keySet().iterator();
                return new Iterator<>() {
                    @Override
                    public boolean hasNext() {
                        return keys.hasNext();
                    }

                    @Override
                    public Map.Entry<K, V> next() {
                        K key = keys.next();
                        // Each entry resolves its value through get, so iterating the entry set
                        // constructs every renderer.
                        return new AbstractMap.SimpleImmutableEntry<>(key, DeferredRendererMap.this.get(key));
                    }
                };
            }

            @Override
            public int size() {
                return DeferredRendererMap.this.providers.size();
            }
        };
    }

    private V resolve(K key, P provider) {
        // The repeated cache check under the builder lock keeps two threads that miss together
        // from running the action twice.
        synchronized (this.capturingBuilder) {
            Object value = this.resolved.get(key);
            if (value != null) {
                return value == NULL_RENDERER ? null : (V) value;
            }
            // If the action calls put(key, r) the result is r; if it calls put nowhere, the result
            // is null.
            V single = this.capturingBuilder.captureSingle(() -> this.registrationAction.accept(key, provider));
            this.resolved.put(key, single == null ? NULL_RENDERER : single);
            return single;
        }
    }
}
