// Stand-in for the host (Minecraft), not its code: one case of a multipart block model, the states where
// a property has a value.
package net.minecraft.client.renderer.block.model.multipart;

import java.util.function.Predicate;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public class Selector {
    private final String property;
    private final String value;

    public Selector(String property, String value) {
        this.property = property;
        this.value = value;
    }

    /** Which of the definition's states this case applies to. */
    public Predicate<BlockState> getPredicate(StateDefinition<Block, BlockState> definition) {
        Property<?> known = definition.getProperty(property);
        if (known == null) {
            throw new IllegalStateException("Unknown property '" + property + "' on " + definition.getOwner());
        }
        return matching(known);
    }

    private <T extends Comparable<T>> Predicate<BlockState> matching(Property<T> known) {
        T wanted = known.getValue(value).orElseThrow(() -> new IllegalStateException("Unknown value '" + value + "' of " + known));
        return state -> state.getValue(known).equals(wanted);
    }
}
