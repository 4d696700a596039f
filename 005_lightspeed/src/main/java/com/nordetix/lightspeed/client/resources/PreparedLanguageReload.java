/*
 * Immutable record that bundles the resource manager, selected language code, known languages,
 * their load order, the bidirectional flag and the built client language, so a prepared language
 * reload can be handed on as one value.
 */
package com.nordetix.lightspeed.client.resources;

import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.client.resources.language.LanguageInfo;
import net.minecraft.server.packs.resources.ResourceManager;

public record PreparedLanguageReload(ResourceManager resourceManager,
                                     String selectedCode,
                                     Map<String, LanguageInfo> languages,
                                     List<String> loadOrder,
                                     boolean bidirectional,
                                     ClientLanguage clientLanguage) {
}
