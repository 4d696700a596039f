/*
 * Declares a single method that materializes a MapCodec for a state holder type from a sorted
 * property map and a lazily supplied default state.
 */
package com.nordetix.lightspeed.startup.compat;

import com.google.common.collect.ImmutableSortedMap;
import com.mojang.serialization.MapCodec;

import java.util.function.Supplier;

import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;

public interface StateCodecResolver {
    <S2 extends StateHolder<?, S2>> MapCodec<S2> lightspeed$materializePropertiesCodec(
            ImmutableSortedMap<String, Property<?>> properties,
            Supplier<S2> defaultStateSupplier
    );
}
