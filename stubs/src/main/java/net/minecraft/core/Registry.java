// Stand-in for the host (Minecraft), not its code: values by id and ids by value.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<ResourceLocation, T> byId = new HashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public synchronized T register(ResourceLocation id, T value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    /** The value registered under the id, or null. */
    public synchronized T get(ResourceLocation id) {
        return byId.get(id);
    }

    /** The id of the value, or null when it is not registered. */
    public synchronized ResourceLocation getKey(T value) {
        return byValue.get(value);
    }
}
