// Stand-in for the host (Minecraft), not its code: a named block-state property with a fixed list of values.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return clazz;
    }

    /** The values in their fixed order. */
    public abstract Collection<T> getPossibleValues();

    /** The value as written in a variant string. */
    public abstract String getName(T value);

    /** The value written so, or empty. */
    public abstract Optional<T> getValue(String value);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", values=" + getPossibleValues() + "}";
    }
}
