// Stand-in for the host (NeoForge FML), not its code: the loader's entry to the list of mod files found
// at discovery, which the host sets.
package net.neoforged.fml.loading;

public class FMLLoader {
    private static LoadingModList loadingModList = new LoadingModList();

    public static LoadingModList getLoadingModList() {
        return loadingModList;
    }

    /** Sets the list of mod files, as FML does once discovery has finished. */
    public static void setLoadingModList(LoadingModList list) {
        loadingModList = list;
    }
}
