// Stand-in for the host (Minecraft), not its code: one combination of property values of an owner (a block state).
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    private Map<Map<Property<?>, Comparable<?>>, S> statesByValues = Map.of();
    /** Reads and writes the property values of the owner's states. */
    protected final MapCodec<S> propertiesCodec;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values, MapCodec<S> propertiesCodec) {
        this.owner = owner;
        this.values = Map.copyOf(values);
        this.propertiesCodec = propertiesCodec;
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(value);
    }

    /** The sibling state that differs from this one in the given property only. */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>, V extends T> S setValue(Property<T> property, V value) {
        Comparable<?> current = values.get(property);
        if (current == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (current.equals(value)) return (S) this;
        Map<Property<?>, Comparable<?>> wanted = new HashMap<>(values);
        wanted.put(property, value);
        S sibling = statesByValues.get(wanted);
        if (sibling == null) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        return sibling;
    }

    /** Called by the definition once all states exist. */
    public void populateNeighbours(Map<Map<Property<?>, Comparable<?>>, S> states) {
        this.statesByValues = states;
    }

    @Override
    public String toString() {
        return owner + "" + values;
    }
}
