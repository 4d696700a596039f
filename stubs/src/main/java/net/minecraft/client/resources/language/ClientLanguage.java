// Stand-in for the host (Minecraft), not its code: the translations of the chosen languages, read from
// every namespace's lang/<code>.json in pack order; a later language or pack overrides a key.
package net.minecraft.client.resources.language;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class ClientLanguage {
    private final Map<String, String> storage;

    private ClientLanguage(Map<String, String> storage) {
        this.storage = storage;
    }

    /**
     * defaultRightToLeft is ignored in this stub; Minecraft's ClientLanguage keeps it and reports
     * it through isDefaultRightToLeft.
     */
    public static ClientLanguage loadFrom(ResourceManager resourceManager, List<String> filenames, boolean defaultRightToLeft) {
        Map<String, String> storage = new HashMap<>();
        for (String code : filenames) {
            for (String namespace : new TreeSet<>(resourceManager.getNamespaces())) {
                ResourceLocation file = ResourceLocation.fromNamespaceAndPath(namespace, "lang/" + code + ".json");
                for (Resource resource : resourceManager.getResourceStack(file)) {
                    try (InputStream in = resource.open(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                            storage.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    } catch (IOException | RuntimeException failed) {
                        // The game logs a broken file and keeps the rest.
                    }
                }
            }
        }
        return new ClientLanguage(Map.copyOf(storage));
    }

    public String getOrDefault(String key, String fallback) {
        return storage.getOrDefault(key, fallback);
    }

    public Map<String, String> getLanguageData() {
        return storage;
    }
}
