package com.nordetix.lightspeed.client.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.junit.jupiter.api.Test;

class AsyncLanguageReloadTest {
    private static IoSupplier<InputStream> text(String json) {
        return () -> new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
    }

    /** One pack declaring de_de, with en_us and de_de files in two namespaces. */
    private static ResourceManager packs() {
        Map<String, String> files = Map.of(
                "minecraft:lang/en_us.json", "{\"menu.play\": \"Play\", \"menu.quit\": \"Quit\"}",
                "minecraft:lang/de_de.json", "{\"menu.play\": \"Spielen\"}",
                "mod:lang/en_us.json", "{\"mod.title\": \"Mod\"}");
        PackResources pack = (PackResources) Proxy.newProxyInstance(PackResources.class.getClassLoader(),
                new Class<?>[] {PackResources.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getRootResource" -> text("{\"language\": {\"de_de\": {\"region\": \"DE\", \"name\": \"Deutsch\"}}}");
                    case "packId" -> "test";
                    default -> null;
                });
        return (ResourceManager) Proxy.newProxyInstance(ResourceManager.class.getClassLoader(),
                new Class<?>[] {ResourceManager.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getNamespaces" -> Set.of("minecraft", "mod");
                    case "listPacks" -> Stream.of(pack);
                    case "getResourceStack" -> {
                        String json = files.get(args[0].toString());
                        yield json == null ? List.of() : List.of(new Resource(pack, text(json)));
                    }
                    default -> null;
                });
    }

    @Test
    void languagePreparedOffThreadEqualsTheSequentialLoadAndIsReusedOnlyForTheSameOrder() throws Exception {
        ResourceManager resources = packs();
        LanguageManager sequential = new LanguageManager("de_de");
        sequential.onResourceManagerReload(resources);

        ExecutorService background = Executors.newSingleThreadExecutor();
        try {
            List<String> order = List.of("en_us", "de_de");
            AsyncLanguageReload.PreparedLanguage prepared = CompletableFuture.supplyAsync(
                    () -> new AsyncLanguageReload.PreparedLanguage(resources, "de_de", sequential.getLanguages(), order, false,
                            ClientLanguage.loadFrom(resources, order, false)), background).get();
            assertEquals(sequential.getLanguage().getLanguageData(), prepared.clientLanguage().getLanguageData());
            assertEquals("Spielen", prepared.clientLanguage().getOrDefault("menu.play", null));

            // Reused only for the order and direction the game computes in the listener.
            assertTrue(prepared.matchesOrder(List.of("en_us", "de_de"), false));
            assertFalse(prepared.matchesOrder(List.of("de_de", "en_us"), false));
            assertFalse(prepared.matchesOrder(List.of("en_us"), false));
            assertFalse(prepared.matchesOrder(order, true));
        } finally {
            background.shutdown();
        }
    }
}
