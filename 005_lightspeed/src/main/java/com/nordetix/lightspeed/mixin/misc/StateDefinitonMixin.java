/*
 * Speeds up property lookup by name for state definitions. When construction finishes with
 * GlobalCache enabled and at least five properties, the sorted name map is copied into a HashMap
 * and the instance registers with GlobalCache. getProperty then answers from that copy. Once
 * GlobalCache calls lightspeed$persistAndClearCache, the copy is dropped and lookups fall back to
 * the original code.
 */
package com.nordetix.lightspeed.mixin.misc;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.interfaces.ICache;
import com.google.common.collect.ImmutableSortedMap;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(StateDefinition.class)
public class StateDefinitonMixin implements ICache {

    /**
     * Below this size the copy is skipped; four properties keep the sorted-map lookup.
     */
    @Unique
    private static final int LIGHTSPEED$MIN_HASH_PROPERTIES = 5;

    @Shadow @Final private ImmutableSortedMap<String, Property<?>> propertiesByName;

    /**
     * Volatile so a clear is seen by lookup threads; null means use the original lookup.
     */
    @Unique
    private volatile Map<String, Property<?>> lightspeed$propsByName;

    @Inject(method = "<init>", at = @At(value = "RETURN"))
    public void initReturnInjected(Function<?, ?> stateValueFunction, Object owner, StateDefinition.Factory<?, ?> factory, Map<String, ?> properties, CallbackInfo ci) {
        if (!GlobalCache.isEnabled) {
            return;
        }

        if (propertiesByName.size() < LIGHTSPEED$MIN_HASH_PROPERTIES) {
            return;
        }

        // Copied at constructor return, after propertiesByName is filled.
        lightspeed$propsByName = new HashMap<>(propertiesByName);
        GlobalCache.add(this);
    }

    @Inject(method = "getProperty", at = @At("HEAD"), cancellable = true)
    public void getPropertyHeadInjected(String name, CallbackInfoReturnable<Property<?>> cir) {
        // Read once into a local so a concurrent clear cannot null it between check and get.
        Map<String, Property<?>> properties = lightspeed$propsByName;
        if (properties != null) {
            // An unknown name yields null from HashMap.get.
            cir.setReturnValue(properties.get(name));
        }
    }

    @Override
    public void lightspeed$persistAndClearCache() {
        lightspeed$propsByName = null;
    }
}
