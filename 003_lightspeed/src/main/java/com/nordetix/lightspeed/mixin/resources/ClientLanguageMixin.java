/*
 * Replaces ClientLanguage.loadFrom with a version that reads each requested language file from
 * every resource namespace through ParallelUtil.forEach and merges all translations into one
 * concurrent map. For each language code, in list order, it collects the resource stack for
 * lang/<code>.json in each namespace and feeds every file's entries into the map. The merged
 * result is wrapped in a ClientLanguage built by reflection. If anything on that path throws, the
 * return value is left unset and the original loadFrom runs instead.
 */
package com.nordetix.lightspeed.mixin.resources;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.util.ParallelUtil;
import com.google.common.collect.ImmutableMap;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientLanguage.class)
public class ClientLanguageMixin {

    @Unique
    private static final Logger LOGGER = LogUtils.getLogger();

    @Inject(method = "loadFrom", at = @At("HEAD"), cancellable = true)
    private static void parallelLoadFrom(ResourceManager manager, List<String> langCodes, boolean rtl, CallbackInfoReturnable<ClientLanguage> cir) {
        // With the global cache switch off, the injection returns without setting a value, so the
        // original loading runs.
        if (!GlobalCache.isEnabled) return;

        try {
            // Every forEach callback writes into this shared map. A null key or value makes put
            // throw, and the per-resource catch handles that.
            Map<String, String> map = new ConcurrentHashMap<>();
            Set<String> namespaces = manager.m_7187_();

            for (String langCode : langCodes) {
                String path = String.format(Locale.ROOT, "lang/%s.json", langCode);

                ParallelUtil.forEach(namespaces, namespace -> {
                    try {
                        ResourceLocation rl = new ResourceLocation(namespace, path);
                        List<Resource> resources = manager.m_213829_(rl);

                        for (Resource resource : resources) {
                            try (InputStream is = resource.m_215507_()) {
                                Language.m_128108_(is, map::put);
                            } catch (IOException | RuntimeException e) {
                                // A malformed file is skipped alone; the namespace's other packs still load.
                                LOGGER.warn("Failed to load translations for {} from pack {}", langCode, resource.m_215506_(), e);
                            }
                        }
                    } catch (Exception e) {
                        // Reached when building the location or listing the resources fails; only
                        // this namespace is skipped for this language code.
                        LOGGER.warn("Skipped language file: {}:{} ({})", namespace, path, e.toString());
                    }
                });
            }

            Constructor<?> ctor = ClientLanguage.class.getDeclaredConstructor(Map.class, boolean.class);
            ctor.setAccessible(true);
            // An immutable copy is handed over, so the finished ClientLanguage does not share the
            // mutable working map.
            cir.setReturnValue((ClientLanguage) ctor.newInstance(ImmutableMap.copyOf(map), rtl));

        } catch (Exception e) {
            LOGGER.warn("[Lightspeed] Parallel language loading failed, falling back to original", e);
        }
    }
}
