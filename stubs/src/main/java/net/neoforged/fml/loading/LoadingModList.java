// Stand-in for the host (NeoForge FML), not its code: the mod files found at discovery, by mod id.
package net.neoforged.fml.loading;

import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

public class LoadingModList {
    private final Map<String, ModFileInfo> filesByModId = new LinkedHashMap<>();

    public LoadingModList(String... modIds) {
        for (String modId : modIds) {
            filesByModId.put(modId, new ModFileInfo(modId));
        }
    }

    /** The file that holds the mod, or null when no such mod was found. */
    public ModFileInfo getModFileById(String modId) {
        return filesByModId.get(modId);
    }
}
