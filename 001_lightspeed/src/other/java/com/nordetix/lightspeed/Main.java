/*
 * Forge entry point that registers the client config, turns off two GlobalCache features when
 * certain other mods are present, and adds a JVM shutdown hook that persists all caches.
 * ConfigEventHandler, on the mod event bus, copies config values into the static cache flags when
 * this config loads or reloads, and initializes the caches on load.
 */
package com.nordetix.lightspeed;

import com.nordetix.lightspeed.cache.ForgeConfigCache;
import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.cache.JsonCacheManager;
import com.nordetix.lightspeed.config.LightspeedConfig;
import com.nordetix.lightspeed.util.ClassLoadingUtil;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

@Mod(ModConstants.MOD_ID)
public class Main {

    /**
     * The config is registered before applyConfigIfLoaded reads it; if its values cannot be read
     * yet, the field defaults stay and the Loading event sets them later.
     */
    public Main() {
        // Register client config
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, LightspeedConfig.CLIENT_SPEC);
        
        // Apply config settings to caches
        updateCacheFlags();
        
        // Register shutdown hook for cache persistence
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Runs when the JVM shuts down normally; anything thrown while persisting is caught
            // and printed to standard error.
            try {
                GlobalCache.persistAllCaches();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }, "Lightspeed-Cache-Shutdown"));
    }
    
    private void updateCacheFlags() {
        // Walked-path caching is switched off only when both mods are loaded; either one alone
        // leaves it on.
        if (ModList.get().isLoaded(ModConstants.SOPHISTICATED_STORAGE_ID) &&
            ModList.get().isLoaded(ModConstants.JSON_THINGS_ID)) {
            GlobalCache.shouldCacheWalkedPaths = false;
        }

        if (ModList.get().isLoaded(ModConstants.MULTIBLOCKED_ID)) {
            GlobalCache.shouldCacheMaterials = false;
        }
        
        // Apply config settings if the config is already loaded
        applyConfigIfLoaded();
    }
    
    /**
     * Any exception while reading the config leaves the flags at their field defaults; the two
     * Forge config cache flags are set only by the Loading event.
     */
    private void applyConfigIfLoaded() {
        try {
            JsonCacheManager.enableJsonCache = LightspeedConfig.CLIENT.enableJsonCache.get();
            ClassLoadingUtil.enableClassPreloading = LightspeedConfig.CLIENT.enableClassPreloading.get();
        } catch (Exception e) {
            // Config not loaded yet, use defaults
        }
    }
    
    // Listen for config load/reload
    @Mod.EventBusSubscriber(modid = ModConstants.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static class ConfigEventHandler {
        @SubscribeEvent
        public static void onConfigLoad(final ModConfigEvent.Loading event) {
            // Checking identity against CLIENT_SPEC makes the handler ignore any other config that
            // raises this event.
            if (event.getConfig().getSpec() == LightspeedConfig.CLIENT_SPEC) {
                // Update all cache flags from config
                JsonCacheManager.enableJsonCache = LightspeedConfig.CLIENT.enableJsonCache.get();
                ClassLoadingUtil.enableClassPreloading = LightspeedConfig.CLIENT.enableClassPreloading.get();
                ForgeConfigCache.enableConfigCache = LightspeedConfig.CLIENT.enableForgeConfigCache.get();
                ForgeConfigCache.enableBinaryCache = LightspeedConfig.CLIENT.enableBinaryConfigCache.get();
                
                // Initialize all caches now that config is loaded
                GlobalCache.initializeCaches();
            }
        }
        
        @SubscribeEvent
        public static void onConfigReload(final ModConfigEvent.Reloading event) {
            // A reload refreshes only the JSON cache and class-preloading flags and does not call
            // initializeCaches again.
            if (event.getConfig().getSpec() == LightspeedConfig.CLIENT_SPEC) {
                // Config was reloaded, update flags
                JsonCacheManager.enableJsonCache = LightspeedConfig.CLIENT.enableJsonCache.get();
                ClassLoadingUtil.enableClassPreloading = LightspeedConfig.CLIENT.enableClassPreloading.get();
            }
        }
    }
}
