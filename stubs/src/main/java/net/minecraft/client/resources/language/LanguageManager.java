// Stand-in for the host (Minecraft), not its code: chooses the selected language and loads it over
// en_us on each resource reload.
package net.minecraft.client.resources.language;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public class LanguageManager implements ResourceManagerReloadListener {
    private static final LanguageInfo DEFAULT_LANGUAGE = new LanguageInfo("US", "English", false);
    private Map<String, LanguageInfo> languages = Map.of("en_us", DEFAULT_LANGUAGE);
    private String currentCode;
    private ClientLanguage language;

    public LanguageManager(String currentCode) {
        this.currentCode = currentCode;
    }

    /** Reads the "language" section of each pack's pack.mcmeta: code -> {region, name, bidirectional}. */
    private static Map<String, LanguageInfo> extractLanguages(Stream<PackResources> packResources) {
        Map<String, LanguageInfo> found = new TreeMap<>();
        packResources.forEach(pack -> {
            IoSupplier<InputStream> meta = pack.getRootResource("pack.mcmeta");
            if (meta == null) return;
            try (InputStream in = meta.get(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                if (!root.has("language")) return;
                for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("language").entrySet()) {
                    JsonObject info = entry.getValue().getAsJsonObject();
                    found.put(entry.getKey(), new LanguageInfo(info.get("region").getAsString(), info.get("name").getAsString(),
                            info.has("bidirectional") && info.get("bidirectional").getAsBoolean()));
                }
            } catch (Exception broken) {
                // A pack with a broken pack.mcmeta declares no languages.
            }
        });
        return Map.copyOf(found);
    }

    @Override
    public void onResourceManagerReload(ResourceManager resourceManager) {
        this.languages = extractLanguages(resourceManager.listPacks());
        List<String> loadOrder = new ArrayList<>(2);
        boolean bidirectional = DEFAULT_LANGUAGE.bidirectional();
        loadOrder.add("en_us");
        if (!"en_us".equals(this.currentCode)) {
            LanguageInfo selected = this.languages.get(this.currentCode);
            if (selected != null) {
                loadOrder.add(this.currentCode);
                bidirectional = selected.bidirectional();
            }
        }
        // This stub only stores the loaded translations, whereas Minecraft also passes them to
        // Language.inject, so here Language.getInstance() never sees them.
        this.language = ClientLanguage.loadFrom(resourceManager, loadOrder, bidirectional);
    }

    public String getSelected() {
        return currentCode;
    }

    public Map<String, LanguageInfo> getLanguages() {
        return languages;
    }

    /** The translations the last reload loaded (null before the first). */
    public ClientLanguage getLanguage() {
        return language;
    }
}
