/*
 * Warms the class loader by loading a fixed list of game and Gson classes on GlobalCache's
 * executor. preloadCommonClasses submits one task per name and returns at once. The combined
 * future only drives a debug log line, written when all tasks end or the five-second limit passes.
 */
package com.nordetix.lightspeed.util;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class ClassLoadingUtil {

    private static final Logger LOGGER = LogUtils.getLogger();

    public static boolean enableClassPreloading = true;

    /**
     * Filled once in the static block below and only read afterwards.
     */
    private static final List<String> PRELOAD_CLASSES = new ArrayList<>();

    static {
        PRELOAD_CLASSES.add("net.minecraft.client.renderer.block.model.BlockModel");
        PRELOAD_CLASSES.add("net.minecraft.client.renderer.texture.TextureAtlas");
        PRELOAD_CLASSES.add("net.minecraft.client.resources.model.ModelBakery");
        PRELOAD_CLASSES.add("net.minecraft.world.level.block.state.BlockState");
        PRELOAD_CLASSES.add("net.minecraft.world.level.block.state.properties.Property");
        PRELOAD_CLASSES.add("net.minecraft.client.renderer.block.BlockModelShaper");
        PRELOAD_CLASSES.add("net.minecraft.client.resources.model.BakedModel");
        PRELOAD_CLASSES.add("net.minecraft.world.level.material.Material");

        PRELOAD_CLASSES.add("com.google.gson.JsonParser");
        PRELOAD_CLASSES.add("com.google.gson.JsonElement");
    }

    public static void preloadCommonClasses() {
        if (!GlobalCache.isEnabled || !enableClassPreloading) return;

        long startTime = System.currentTimeMillis();
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (String className : PRELOAD_CLASSES) {
            CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                try {
                    // Passing false loads the class without running its static initializers.
                    Class.forName(className, false, ClassLoadingUtil.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    // A class absent at runtime is only logged, and its task still completes
                    // normally.
                    LOGGER.debug("Failed to preload class: {}", className);
                }
            }, GlobalCache.getExecutor());
            futures.add(future);
        }

        // Nothing waits on this chain, so the caller never blocks; the timeout changes only which
        // message is logged.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .orTimeout(5, TimeUnit.SECONDS)
                .whenComplete((v, ex) -> {
                    long elapsed = System.currentTimeMillis() - startTime;
                    // ex is set when the combined future completes exceptionally, including when
                    // the orTimeout limit expires. The success message reports the list size,
                    // which also counts names that were not found.
                    if (ex == null) {
                        LOGGER.debug("Preloaded {} classes in {}ms", PRELOAD_CLASSES.size(), elapsed);
                    } else {
                        LOGGER.debug("Class preloading timeout after {}ms", elapsed);
                    }
                });
    }
}
