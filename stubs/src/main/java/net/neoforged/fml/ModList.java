// Stand-in for the host (NeoForge FML), not its code: the ids of the loaded mods, which the host sets.
package net.neoforged.fml;

import java.util.Set;

public class ModList {
    private static ModList instance = new ModList(Set.of());

    private final Set<String> modIds;

    private ModList(Set<String> modIds) {
        this.modIds = modIds;
    }

    public static ModList get() {
        return instance;
    }

    /** Sets the loaded mods, as FML does once discovery has finished. */
    public static void setLoaded(String... modIds) {
        instance = new ModList(Set.of(modIds));
    }

    public boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }
}
