/*
 * Reads Lightspeed settings from lightspeed.json in the Fabric config directory, first writing a
 * file of default field values if none exists. It then copies each setting into static fields of
 * GlobalCache. Gson fills the public fields by name; keys missing from the file keep their
 * initializer defaults.
 */
package com.nordetix.lightspeed.config;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

public final class FabricLightspeedConfig {
   /**
    * Set only after every GlobalCache field is assigned, so a failed load leaves it false and a
    * later call retries.
    */
   private static boolean loaded;

   public boolean dedicatedResourceReloadExecutor = true;
   public boolean parallelResourceLookup = true;
   public boolean cacheResourceExistence = true;
   public boolean verifyJarHash = false;
   public boolean isolateModdedResourceReloadFailures = false;
   public List<String> isolatedResourceReloadListenerPatterns = List.of();

   public static synchronized void load() {
      // Later calls return without touching the file; synchronized keeps two threads from loading
      // at once.
      if (loaded) return;

      Path configFile = FabricLoader.getInstance().getConfigDir().resolve("lightspeed.json");
      Gson gson = new GsonBuilder().setPrettyPrinting().create();
      try {
         if (!Files.exists(configFile)) {
            Files.createDirectories(configFile.getParent());
            // CREATE_NEW throws if the file appeared after the exists check, and that error is
            // rethrown below.
            try (Writer writer = Files.newBufferedWriter(configFile, StandardOpenOption.CREATE_NEW)) {
               gson.toJson(new FabricLightspeedConfig(), writer);
            }
         }

         FabricLightspeedConfig config;
         try (Reader reader = Files.newBufferedReader(configFile)) {
            config = gson.fromJson(reader, FabricLightspeedConfig.class);
         }
         // An empty file parses to null config; an empty pattern list passes, but a null, blank or
         // "*" entry is rejected.
         if (config == null || config.isolatedResourceReloadListenerPatterns == null
            || config.isolatedResourceReloadListenerPatterns.stream().anyMatch(value -> value == null || value.isBlank() || value.equals("*"))) {
            throw new IllegalArgumentException("Resource reload isolation requires explicit class-name prefixes");
         }

         // Async pack preloading is always turned off, whatever the file says.
         GlobalCache.shouldAsyncPreloadPacks = false;
         GlobalCache.shouldUseDedicatedResourceReloadExecutor = config.dedicatedResourceReloadExecutor;
         GlobalCache.shouldParallelizeResourcePackLookup = config.parallelResourceLookup;
         GlobalCache.shouldCacheResourceExistence = config.cacheResourceExistence;
         GlobalCache.shouldVerifyJarHash = config.verifyJarHash;
         GlobalCache.shouldIsolateModdedResourceReloadFailures = config.isolateModdedResourceReloadFailures;
         GlobalCache.isolatedResourceReloadListenerPatterns = List.copyOf(config.isolatedResourceReloadListenerPatterns);
         loaded = true;
      } catch (IOException | RuntimeException exception) {
         // I/O, JSON and validation failures all surface as IllegalStateException naming the file
         // path.
         throw new IllegalStateException("Cannot read Lightspeed configuration " + configFile, exception);
      }
   }
}
