/*
 * Defers building the block state properties codec. The constructor's per-property
 * appendPropertyCodec calls are redirected so they all yield a single LazyStatePropertiesCodec,
 * which receives propertiesByName, the default-state supplier and this definition as its
 * StateCodecResolver. When the lazy codec asks for the real codec,
 * lightspeed$materializePropertiesCodec builds the full chain.
 */
package com.nordetix.lightspeed.mixin.registry;

import com.nordetix.lightspeed.startup.compat.LazyStatePropertiesCodec;
import com.nordetix.lightspeed.startup.compat.StateCodecResolver;
import com.google.common.collect.ImmutableSortedMap;
import com.mojang.serialization.Decoder;
import com.mojang.serialization.Encoder;
import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

// Replaces the constructor's appendPropertyCodec chain with a single LazyStatePropertiesCodec,
// which builds the real properties codec through lightspeed$materializePropertiesCodec.
@Mixin(StateDefinition.class)
public abstract class StateDefinitionLazyCodecMixin<O, S extends StateHolder<O, S>> implements StateCodecResolver {
    @Shadow @Final private ImmutableSortedMap<String, Property<?>> propertiesByName;

    /**
     * Shadow of the target's static helper; Mixin binds calls to the real method, so the
     * AssertionError body is never meant to run.
     */
    @Shadow
    private static <S2 extends StateHolder<?, S2>, T extends Comparable<T>> MapCodec<S2> appendPropertyCodec(
            MapCodec<S2> codec,
            java.util.function.Supplier<S2> defaultGetter,
            String name,
            Property<T> property
    ) {
        throw new AssertionError();
    }

    /**
     * Replaces every appendPropertyCodec call in the constructor, one per property.
     */
    @Redirect(
            method = "<init>",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/state/StateDefinition;appendPropertyCodec(Lcom/mojang/serialization/MapCodec;Ljava/util/function/Supplier;Ljava/lang/String;Lnet/minecraft/world/level/block/state/properties/Property;)Lcom/mojang/serialization/MapCodec;")
    )
    private <S2 extends StateHolder<?, S2>, T extends Comparable<T>> MapCodec<S2> lightspeed$deferPropertyCodec(
            MapCodec<S2> baseCodec,
            java.util.function.Supplier<S2> defaultGetter,
            String name,
            Property<T> property
    ) {
        // When the constructor passes the previous result back in, later calls return the lazy
        // codec unchanged, so one lazy codec stands for all properties; with three properties, the
        // first call creates it and the next two pass it through.
        if (baseCodec instanceof LazyStatePropertiesCodec) {
            return baseCodec;
        }

        // The name and property arguments are not used; the lazy codec is given the whole
        // propertiesByName map.
        return new LazyStatePropertiesCodec<>(propertiesByName, defaultGetter, this);
    }

    @Override
    public <S2 extends StateHolder<?, S2>> MapCodec<S2> lightspeed$materializePropertiesCodec(
            ImmutableSortedMap<String, Property<?>> properties,
            java.util.function.Supplier<S2> defaultGetter
    ) {
        // The base codec encodes no fields and decodes to whatever defaultGetter supplies; each
        // appended property then adds its own field.
        MapCodec<S2> codec = MapCodec.of(Encoder.empty(), Decoder.unit(defaultGetter));
        // Properties are appended in the map's sorted key order.
        for (Map.Entry<String, Property<?>> entry : properties.entrySet()) {
            codec = appendPropertyCodec(codec, defaultGetter, entry.getKey(), entry.getValue());
        }

        return codec;
    }
}
