// Stand-in for the host (Minecraft), not its code: values by id and ids by value.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final ResourceKey<? extends Registry<T>> key;
    private final boolean sync;

    /** A named registry; sync says whether its ids are sent to clients. */
    public Registry(ResourceKey<? extends Registry<T>> key, boolean sync) {
        this.key = key;
        this.sync = sync;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public boolean doesSync() {
        return sync;
    }

    /** The values in registration order (a copy). */
    public synchronized Stream<T> stream() {
        return List.copyOf(byId.values()).stream();
    }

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

    public synchronized boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    /** The ids in registration order (a copy). */
    public synchronized Set<ResourceLocation> keySet() {
        return new LinkedHashSet<>(byId.keySet());
    }

    /** Key and value of every entry, in registration order (a copy). */
    public synchronized Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> entries = new LinkedHashMap<>();
        byId.forEach((id, value) -> entries.put(ResourceKey.create(null, id), value));
        return entries.entrySet();
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return List.copyOf(byId.values()).iterator();
    }
}
