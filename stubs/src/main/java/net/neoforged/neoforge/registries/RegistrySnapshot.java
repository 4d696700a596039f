// Stand-in for the host (NeoForge), not its code: the ids of a registry's entries at one moment.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

public final class RegistrySnapshot {
    private final Map<ResourceLocation, Integer> ids = new LinkedHashMap<>();
    private final boolean full;

    /** Numbers the entries in registration order; full marks a snapshot taken for saving. */
    public <T> RegistrySnapshot(Registry<T> registry, boolean full) {
        this.full = full;
        int id = 0;
        for (T value : registry) {
            ids.put(registry.getKey(value), id++);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RegistrySnapshot snapshot && full == snapshot.full && ids.equals(snapshot.ids);
    }

    @Override
    public int hashCode() {
        return ids.hashCode();
    }

    @Override
    public String toString() {
        return ids.size() + " ids" + (full ? " (full)" : "");
    }
}
