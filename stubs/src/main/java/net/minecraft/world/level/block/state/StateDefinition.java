// Stand-in for the host (Minecraft), not its code: an owner's properties (by name), every combination of their values, and the codec of those values.
package net.minecraft.world.level.block.state;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedMap;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Decoder;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.Encoder;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final O owner;
    private final ImmutableSortedMap<String, Property<?>> propertiesByName;
    private final ImmutableList<S> states;

    /**
     * States in property-name order, the last property changing fastest; their codec reads and writes
     * the values, starting from the owner's default state.
     */
    public StateDefinition(Function<O, S> stateValueFunction, O owner, Factory<O, S> factory, Map<String, Property<?>> propertiesByName) {
        this.owner = owner;
        this.propertiesByName = ImmutableSortedMap.copyOf(propertiesByName);
        Supplier<S> defaultGetter = () -> stateValueFunction.apply(owner);
        MapCodec<S> codec = MapCodec.of(Encoder.empty(), Decoder.unit(defaultGetter));
        for (Map.Entry<String, Property<?>> entry : this.propertiesByName.entrySet()) {
            codec = appendPropertyCodec(codec, defaultGetter, entry.getKey(), entry.getValue());
        }
        MapCodec<S> propertiesCodec = codec;
        Stream<List<Pair<Property<?>, Comparable<?>>>> combinations = Stream.of(List.of());
        for (Property<?> property : this.propertiesByName.values()) {
            combinations = combinations.flatMap(prefix -> property.getPossibleValues().stream().map(value -> {
                List<Pair<Property<?>, Comparable<?>>> values = new ArrayList<>(prefix);
                values.add(Pair.of(property, value));
                return values;
            }));
        }
        Map<Map<Property<?>, Comparable<?>>, S> byValues = new HashMap<>();
        List<S> created = new ArrayList<>();
        combinations.forEach(values -> createState(factory, owner, propertiesCodec, byValues, created, values));
        for (S state : created) {
            state.populateNeighbours(byValues);
        }
        this.states = ImmutableList.copyOf(created);
    }

    @SuppressWarnings("unchecked")
    private static <O, S> void createState(Factory<O, S> factory, Object owner, MapCodec<S> codec,
            Map<Map<Property<?>, Comparable<?>>, S> byValues, List<S> created, List<Pair<Property<?>, Comparable<?>>> values) {
        ImmutableMap<Property<?>, Comparable<?>> map = values.stream().collect(ImmutableMap.toImmutableMap(Pair::getFirst, Pair::getSecond));
        S state = factory.create((O) owner, map, codec);
        byValues.put(map, state);
        created.add(state);
    }

    /**
     * Adds the property's field to the codec: written as the value's name, read back when the name is
     * known; a missing or unknown name keeps the value of the state read so far.
     */
    private static <S extends StateHolder<?, S>, T extends Comparable<T>> MapCodec<S> appendPropertyCodec(
            MapCodec<S> codec, Supplier<S> defaultGetter, String name, Property<T> property) {
        return new MapCodec<>() {
            @Override
            public <U> Stream<U> keys(DynamicOps<U> ops) {
                return Stream.concat(codec.keys(ops), Stream.of(ops.createString(name)));
            }

            @Override
            public <U> DataResult<S> decode(DynamicOps<U> ops, MapLike<U> input) {
                return codec.decode(ops, input).map(state -> {
                    U field = input.get(name);
                    T value = field == null ? null : ops.getStringValue(field).result().flatMap(property::getValue).orElse(null);
                    return value == null ? state : state.setValue(property, value);
                });
            }

            @Override
            public <U> RecordBuilder<U> encode(S input, DynamicOps<U> ops, RecordBuilder<U> prefix) {
                return codec.encode(input, ops, prefix).add(name, ops.createString(property.getName(input.getValue(property))));
            }

            @Override
            public String toString() {
                return codec + " + " + name;
            }
        };
    }

    public ImmutableList<S> getPossibleStates() {
        return states;
    }

    public S any() {
        return states.get(0);
    }

    public O getOwner() {
        return owner;
    }

    public Collection<Property<?>> getProperties() {
        return propertiesByName.values();
    }

    /** Null when the owner has no property of that name. */
    public Property<?> getProperty(String name) {
        return propertiesByName.get(name);
    }

    public interface Factory<O, S> {
        S create(O owner, ImmutableMap<Property<?>, Comparable<?>> values, MapCodec<S> propertiesCodec);
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new HashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... added) {
            for (Property<?> property : added) {
                // Only duplicate names are rejected here; Minecraft also rejects property and
                // value names outside lowercase letters, digits and underscores, and properties
                // with fewer than two values.
                if (properties.putIfAbsent(property.getName(), property) != null) {
                    throw new IllegalArgumentException("Duplicate property " + property.getName() + " on " + owner);
                }
            }
            return this;
        }

        public StateDefinition<O, S> create(Function<O, S> stateValueFunction, Factory<O, S> factory) {
            return new StateDefinition<>(stateValueFunction, owner, factory, properties);
        }
    }
}
