// Stand-in for ModernFix (another mod), not its code: generateForBlock with the computePropertyOptions/PropertyData
// members that ModelLocationBuilderTransformer's new body uses. This body names every possible state.
package org.embeddedt.modernfix.neoforge.dynresources;

import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public class ModelLocationBuilder {
    private final Map<Property<?>, PropertyData> propertyToOptionStrings = new HashMap<>();

    public void generateForBlock(Set<ModelResourceLocation> out, Block block, ResourceLocation id) {
        StateDefinition<Block, BlockState> definition = block.getStateDefinition();
        for (BlockState state : definition.getPossibleStates()) {
            StringBuilder variant = new StringBuilder();
            for (Property<?> property : definition.getProperties()) {
                if (variant.length() > 0) variant.append(',');
                variant.append(pair(property, state));
            }
            out.add(new ModelResourceLocation(id, variant.toString()));
        }
    }

    private static <T extends Comparable<T>> String pair(Property<T> property, BlockState state) {
        return (property.getName() + "=" + property.getName(state.getValue(property))).toLowerCase(Locale.ROOT);
    }

    /** "name=value" for every value of the property, in value order. */
    public static <T extends Comparable<T>> PropertyData computePropertyOptions(Property<T> property) {
        ImmutableList.Builder<String> pairs = ImmutableList.builder();
        for (T value : property.getPossibleValues()) {
            pairs.add((property.getName() + "=" + property.getName(value)).toLowerCase(Locale.ROOT));
        }
        return new PropertyData(pairs.build());
    }

    public static final class PropertyData {
        public final ImmutableList<String> nameValuePairs;

        public PropertyData(ImmutableList<String> nameValuePairs) {
            this.nameValuePairs = nameValuePairs;
        }
    }
}
