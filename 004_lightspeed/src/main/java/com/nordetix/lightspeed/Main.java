/*
 * Mod entry point that the loader builds with the mod event bus and container. It marks a startup
 * metric, registers the common config and a listener that copies config values into static
 * GlobalCache flags, and hooks server start. It then starts background pack-index loading and
 * prewarming. When the server has started, another metric is marked and the startup caches are
 * finished if GlobalCache is enabled.
 */
package com.nordetix.lightspeed;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.config.LightspeedConfig;
import com.nordetix.lightspeed.startup.compat.EarlyModPackIndexEngine;
import com.nordetix.lightspeed.startup.compat.ModPackPrewarmSupport;
import com.nordetix.lightspeed.startup.metrics.StartupMetrics;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

@Mod("lightspeed")
public final class Main {

	public Main(IEventBus modBus, ModContainer container) {
		StartupMetrics.mark("mod-construction");
		modBus.addListener(this::onConfig);
		container.registerConfig(ModConfig.Type.COMMON, LightspeedConfig.SPEC);
		NeoForge.EVENT_BUS.addListener(this::onServerStarted);
		// ModList holds the mod files by now: their pack indexes are loaded from disk and built in
		// the background, so the server-start finish can save them for the next launch.
		EarlyModPackIndexEngine.preloadIndexStoreAsync();
		ModPackPrewarmSupport.startAsyncPrewarm();
	}

	private void onConfig(ModConfigEvent event) {
		// This listener hears load and reload events for every mod's config, so the identity check
		// limits it to Lightspeed's own spec.
		if (event.getConfig().getSpec() != LightspeedConfig.SPEC) return;

		// Asynchronous pack preloading is always disabled, regardless of config.
		GlobalCache.shouldAsyncPreloadPacks = false;
		// These flags are read again on each load or reload event, so a config reload replaces the
		// earlier values.
		GlobalCache.shouldUseDedicatedResourceReloadExecutor =
				LightspeedConfig.COMMON.dedicatedResourceReloadExecutor.get();
		GlobalCache.shouldParallelizeResourcePackLookup =
				LightspeedConfig.COMMON.parallelResourceLookup.get();
		GlobalCache.shouldCacheResourceExistence =
				LightspeedConfig.COMMON.cacheResourceExistence.get();
		GlobalCache.shouldVerifyJarHash =
				LightspeedConfig.COMMON.verifyJarHash.get();
		// String::valueOf turns each element into text, and Stream.toList gives back an
		// unmodifiable list.
		GlobalCache.isolatedResourceReloadListenerPatterns = LightspeedConfig.COMMON.isolatedResourceReloadListenerPatterns
				.get()
				.stream()
				.map(String::valueOf)
				.toList();
		GlobalCache.shouldIsolateModdedResourceReloadFailures =
				LightspeedConfig.COMMON.isolateModdedResourceReloadFailures.get();
	}

	private void onServerStarted(ServerStartedEvent event) {
		StartupMetrics.mark("server-started");
		// When the cache is disabled, server start only records the metric.
		if (GlobalCache.isEnabled) {
			GlobalCache.finishStartupCaches();
		}
	}

}
