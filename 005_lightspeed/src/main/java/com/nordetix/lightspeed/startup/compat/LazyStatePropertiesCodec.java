/*
 * Defers building a state-properties MapCodec until one of its methods is first called. After
 * that, every keys, decode, encode and toString call goes to the codec the resolver returned. The
 * delegate is published through a volatile field with a double-checked lock.
 */
package com.nordetix.lightspeed.startup.compat;

import com.google.common.collect.ImmutableSortedMap;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Delayed proxy for a state-properties codec. The real codec is materialized through the
 * resolver on first use and then reused for every call.
 */
public final class LazyStatePropertiesCodec<S2 extends StateHolder<?, S2>> extends MapCodec<S2> {
    private final ImmutableSortedMap<String, Property<?>> properties;
    private final Supplier<S2> defaultSupplier;
    private final StateCodecResolver resolver;
    private volatile MapCodec<S2> delegate;

    public LazyStatePropertiesCodec(
        ImmutableSortedMap<String, Property<?>> properties,
        Supplier<S2> defaultSupplier,
        StateCodecResolver resolver
    ) {
        this.properties = properties;
        this.defaultSupplier = defaultSupplier;
        this.resolver = resolver;
    }

    /**
     * The unlocked read serves the common case. The second read under the lock stops two first
     * callers from both invoking the resolver. If the resolver throws, delegate stays null and the
     * next call tries again.
     */
    private MapCodec<S2> resolve() {
        MapCodec<S2> current = delegate;
        if (current != null) return current;
        synchronized (this) {
            current = delegate;
            if (current == null) {
                current = resolver.lightspeed$materializePropertiesCodec(
                    properties, defaultSupplier);
                delegate = current;
            }
            return current;
        }
    }

    @Override
    public <T> Stream<T> keys(DynamicOps<T> ops) {
        return resolve().keys(ops);
    }

    @Override
    public <T> DataResult<S2> decode(DynamicOps<T> ops, MapLike<T> input) {
        return resolve().decode(ops, input);
    }

    @Override
    public <T> RecordBuilder<T> encode(
        S2 input, DynamicOps<T> ops, RecordBuilder<T> prefix
    ) {
        return resolve().encode(input, ops, prefix);
    }

    @Override
    public String toString() {
        // Even toString resolves, so printing this codec builds the real one.
        return resolve().toString();
    }
}
