/*
 * Exposes a state's property and value pairs as a read-only list over two parallel arrays, and
 * converts them to an ImmutableMap.
 */
package com.nordetix.lightspeed.startup.compat;

import com.google.common.collect.ImmutableMap;
import com.mojang.datafixers.util.Pair;

import java.util.AbstractList;

import net.minecraft.world.level.block.state.properties.Property;

/**
 * A read-only list of property/value {@link Pair}s backed by two parallel arrays.
 */
public final class StatePropertyTupleList extends AbstractList<Pair<Property<?>, Comparable<?>>> {
    /**
     * Stored without copying, so later changes to the caller's array show through. Entry i pairs
     * properties[i] with values[i].
     */
    private final Property<?>[] properties;

    /**
     * Must be at least as long as properties, because size is taken from properties alone.
     */
    private final Comparable<?>[] values;

    public StatePropertyTupleList(final Property<?>[] properties, final Comparable<?>[] values) {
        this.properties = properties;
        this.values = values;
    }

    @Override
    public Pair<Property<?>, Comparable<?>> get(final int index) {
        // Creates a new Pair on every call, since no pair objects are stored.
        return Pair.of(properties[index], values[index]);
    }

    @Override
    public int size() {
        return properties.length;
    }

    public ImmutableMap<Property<?>, Comparable<?>> toImmutableMap() {
		final Property<?>[] p = properties;
		final Comparable<?>[] v = values;
		// Sizes 0 to 10 use the fixed-arity ImmutableMap.of overloads; larger sizes use a builder
		// presized to the length. Either way, a duplicate property key or a null key or value
		// throws instead of producing a map.
		return switch (p.length) {
			case 0 -> ImmutableMap.of();
			case 1 -> ImmutableMap.of(p[0], v[0]);
			case 2 -> ImmutableMap.of(p[0], v[0], p[1], v[1]);
			case 3 -> ImmutableMap.of(p[0], v[0], p[1], v[1], p[2], v[2]);
			case 4 -> ImmutableMap.of(p[0], v[0], p[1], v[1], p[2], v[2], p[3], v[3]);
			case 5 -> ImmutableMap.of(p[0], v[0], p[1], v[1], p[2], v[2], p[3], v[3], p[4], v[4]);
			case 6 -> ImmutableMap.of(p[0], v[0], p[1], v[1], p[2], v[2], p[3], v[3], p[4], v[4], p[5], v[5]);
			case 7 -> ImmutableMap.of(p[0], v[0], p[1], v[1], p[2], v[2], p[3], v[3], p[4], v[4], p[5], v[5],
					p[6], v[6]);
			case 8 -> ImmutableMap.of(p[0], v[0], p[1], v[1], p[2], v[2], p[3], v[3], p[4], v[4], p[5], v[5],
					p[6], v[6], p[7], v[7]);
			case 9 -> ImmutableMap.of(p[0], v[0], p[1], v[1], p[2], v[2], p[3], v[3], p[4], v[4], p[5], v[5],
					p[6], v[6], p[7], v[7], p[8], v[8]);
			case 10 -> ImmutableMap.of(p[0], v[0], p[1], v[1], p[2], v[2], p[3], v[3], p[4], v[4], p[5], v[5],
					p[6], v[6], p[7], v[7], p[8], v[8], p[9], v[9]);
			default -> {
				final var builder = ImmutableMap.<Property<?>, Comparable<?>>builderWithExpectedSize(p.length);
				for (int i = 0; i < p.length; i++) builder.put(p[i], v[i]);
				// buildOrThrow fails on duplicate keys rather than keeping the last value.
				yield builder.buildOrThrow();
			}
		};
    }
}
