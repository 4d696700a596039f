/*
 * Replaces the stream forEach over property-value combinations in StateDefinition's constructor
 * with an odometer-style loop that calls the same callback once per combination. Each property's
 * values are turned into an array and cached per thread by property identity. The callback
 * receives the same StatePropertyTupleList every time, while the stateValues array it was built
 * from is updated between calls. If any property's class is not exactly one of the four listed
 * property types, the original stream forEach runs instead.
 */
package com.nordetix.lightspeed.mixin.registry;

import com.nordetix.lightspeed.startup.compat.StatePropertyTupleList;
import com.google.common.collect.ImmutableSortedMap;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.datafixers.util.Pair;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(StateDefinition.class)
public abstract class StateDefinitionConstructionMixin {
    /**
     * Upper bound on entries in each thread's axis cache; beyond it, new arrays are still built
     * but not stored.
     */
    @Unique private static final int MAX_CACHED_PROPERTY_AXES = 2048;

    /**
     * ThreadLocal lets the unsynchronized IdentityHashMap be used safely when definitions are
     * built on several threads; equal but distinct property objects get separate entries.
     */
    @Unique
    private static final ThreadLocal<IdentityHashMap<Property<?>, Comparable<?>[]>> LIGHTSPEED_AXIS_CACHE =
            ThreadLocal.withInitial(IdentityHashMap::new);

    @Shadow @Final private ImmutableSortedMap<String, Property<?>> propertiesByName;

    @WrapOperation(
            method = "<init>",
            at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;forEach(Ljava/util/function/Consumer;)V")
    )
    private void lightspeed$enumerateStates(
            Stream<List<Pair<Property<?>, Comparable<?>>>> combinations,
            Consumer<List<Pair<Property<?>, Comparable<?>>>> callback,
            Operation<Void> original
    ) {
        // With no properties there is exactly one state, so the callback gets one empty list.
        int propertyCount = propertiesByName.size();
        if (propertyCount == 0) {
            callback.accept(List.of());
            return;
        }

        Property<?>[] axisProperties = new Property[propertyCount];
        Comparable<?>[][] axisValues = new Comparable[propertyCount][];
        int axisCount = 0;

        IdentityHashMap<Property<?>, Comparable<?>[]> axisCache = LIGHTSPEED_AXIS_CACHE.get();
        for (Property<?> property : propertiesByName.values()) {
            Class<?> propertyClass = property.getClass();
            // The class is compared exactly, so subclasses of these types also fall back. Falling
            // back midway is harmless because the callback has not been called yet.
            if (propertyClass != BooleanProperty.class && propertyClass != IntegerProperty.class && propertyClass != EnumProperty.class && propertyClass != DirectionProperty.class) {
                original.call(combinations, callback);
                return;
            }

            Comparable<?>[] cachedValues = axisCache.get(property);
            if (cachedValues == null) {
                Collection<? extends Comparable<?>> rawValues = property.getPossibleValues();
                cachedValues = rawValues.toArray(new Comparable[rawValues.size()]);
                // Array order follows the order of getPossibleValues.
                if (axisCache.size() < MAX_CACHED_PROPERTY_AXES) {
                    axisCache.put(property, cachedValues);
                }
            }

            // A property with no values yields zero combinations, so the method returns without
            // calling the callback.
            if (cachedValues.length == 0) {
                return;
            }

            axisProperties[axisCount] = property;
            axisValues[axisCount] = cachedValues;
            axisCount++;
        }

        // Every index starts at 0, so the first state takes each property's first value.
        Comparable<?>[] stateValues = new Comparable[axisCount];
        int[] indices = new int[axisCount];
        for (int axis = 0; axis < axisCount; axis++) {
            stateValues[axis] = axisValues[axis][0];
        }

        StatePropertyTupleList state = new StatePropertyTupleList(axisProperties, stateValues);
        int increment;
        do {
            callback.accept(state);
            // The last axis advances fastest. Example: axes with 2 and 3 values give (0,0) (0,1)
            // (0,2) (1,0) (1,1) (1,2); after the sixth call both axes wrap, increment ends at -1,
            // and the loop stops.
            for (increment = axisCount - 1; increment >= 0; increment--) {
                int next = indices[increment] + 1;
                if (next < axisValues[increment].length) {
                    indices[increment] = next;
                    stateValues[increment] = axisValues[increment][next];
                    break;
                }

                // The axis that ran past its last value resets to its first, and the loop carries
                // into the axis before it.
                indices[increment] = 0;
                stateValues[increment] = axisValues[increment][0];
            }
        } while (increment >= 0);
    }
}
