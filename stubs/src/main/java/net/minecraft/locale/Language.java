// Stand-in for the host (Minecraft), not its code: the loaded translations (key -> pattern); the host adds
// the entries of the language files it loads from the resource packs.
package net.minecraft.locale;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Language {
    private static final Language INSTANCE = new Language();
    private final Map<String, String> patterns = new ConcurrentHashMap<>();

    public static Language getInstance() {
        return INSTANCE;
    }

    public void add(Map<String, String> entries) {
        patterns.putAll(entries);
    }

    /** The pattern, or the key itself when no file has it. */
    public String getOrDefault(String key) {
        return patterns.getOrDefault(key, key);
    }
}
