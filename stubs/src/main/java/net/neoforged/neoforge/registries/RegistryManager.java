// Stand-in for the host (NeoForge), not its code: snapshots of the registries' ids.
package net.neoforged.neoforge.registries;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class RegistryManager {
    private RegistryManager() {
    }

    /** One snapshot per registry; a client sync takes only the registries that sync. */
    public static Map<ResourceLocation, RegistrySnapshot> takeSnapshot(SnapshotType snapshotType) {
        Map<ResourceLocation, RegistrySnapshot> snapshots = new HashMap<>();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            if (snapshotType != SnapshotType.SYNC_TO_CLIENT || registry.doesSync()) {
                snapshots.put(registry.key().location(), new RegistrySnapshot(registry, snapshotType == SnapshotType.FULL));
            }
        }
        return snapshots;
    }

    public enum SnapshotType {
        SYNC_TO_CLIENT,
        FULL
    }
}
