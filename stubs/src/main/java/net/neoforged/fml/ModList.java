// Stand-in for the host (NeoForge FML), not its code: the ids of the loaded mods, which the host sets.
package net.neoforged.fml;

import java.util.List;
import java.util.Set;

import net.neoforged.neoforgespi.language.IModFileInfo;

public class ModList {
    private static ModList instance = new ModList(Set.of());

    private final Set<String> modIds;
    private List<IModFileInfo> modFiles = List.of();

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

    /** Sets the loaded mod files, as FML does once discovery has finished. */
    public static void setModFiles(List<IModFileInfo> modFiles) {
        instance.modFiles = List.copyOf(modFiles);
    }

    public List<IModFileInfo> getModFiles() {
        return modFiles;
    }
}
