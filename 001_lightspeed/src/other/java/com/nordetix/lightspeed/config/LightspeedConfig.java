/*
 * Declares Lightspeed's client-side Forge config. A static initializer builds the spec once, with
 * Client's constructor defining every option on the builder and keeping a typed value handle for
 * each. Most keys sit in a client section, with four more nested under client.advanced. Each
 * define call fixes the key name, its default and the comment lines written above it in the
 * generated file, while range and list validators decide which stored values Forge accepts. CLIENT
 * exposes the handles and CLIENT_SPEC is the built spec describing the same keys.
 */
package com.nordetix.lightspeed.config;

import java.util.Collections;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public class LightspeedConfig {

    public static final Client CLIENT;
    public static final ForgeConfigSpec CLIENT_SPEC;

    static {
        // configure calls Client::new with this builder, builds the spec from everything that
        // constructor defined and returns both as a Pair, so the handles and the spec always
        // match.
        final Pair<Client, ForgeConfigSpec> specPair = new ForgeConfigSpec.Builder().configure(Client::new);
        CLIENT_SPEC = specPair.getRight();
        CLIENT = specPair.getLeft();
    }

    /**
     * Field order here does not matter; the constructor's push and define order decides where each
     * key lands in the file.
     */
    public static class Client {
        public final ForgeConfigSpec.BooleanValue showLaunchTime;
        public final ForgeConfigSpec.BooleanValue enableJsonCache;
        public final ForgeConfigSpec.BooleanValue enableParallelTextures;
        public final ForgeConfigSpec.BooleanValue enableClassPreloading;
        public final ForgeConfigSpec.BooleanValue enablePackMetadataCache;
        public final ForgeConfigSpec.BooleanValue enableForgeConfigCache;
        public final ForgeConfigSpec.BooleanValue enableLazyDFU;
        public final ForgeConfigSpec.BooleanValue enableTagLoaderCache;
        public final ForgeConfigSpec.BooleanValue enableVanillaOptimizations;
        public final ForgeConfigSpec.BooleanValue fastStartupMode;
        public final ForgeConfigSpec.IntValue parallelismLevel;
        public final ForgeConfigSpec.IntValue parallelThreshold;
        public final ForgeConfigSpec.IntValue packMetadataCacheSize;
        public final ForgeConfigSpec.IntValue configCorrectionCacheSize;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> globalBlacklist;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> tagLoaderBlacklist;

        // Advanced options
        public final ForgeConfigSpec.BooleanValue enableBlockStateCache;
        public final ForgeConfigSpec.BooleanValue enableBloomFilter;
        public final ForgeConfigSpec.BooleanValue enableGsonPooling;
        public final ForgeConfigSpec.BooleanValue enableBinaryConfigCache;

        /**
         * Invoked by configure in the static block above.
         */
        Client(ForgeConfigSpec.Builder builder) {
            // push opens the client section, so each define until the matching pop gets a path
            // such as client.showLaunchTime.
            builder.comment("Client-side configuration for Lightspeed").push("client");

            this.showLaunchTime = builder
                    .comment("Show launch time on the title screen.")
                    .define("showLaunchTime", true);

            // Several comment strings become separate comment lines above the key.
            this.enableJsonCache = builder
                    .comment("Enable JSON parsing cache to speed up model loading.",
                            "This caches parsed BlockModel and other JSON objects.",
                            "Disable if you experience issues with resource pack changes not being detected.")
                    .define("enableJsonCache", true);

            this.enableParallelTextures = builder
                    .comment("Enable parallel texture atlas stitching.",
                            "This significantly speeds up texture loading on multi-core systems.",
                            "Disable if you experience texture-related issues.")
                    .define("enableParallelTextures", true);

            this.enableClassPreloading = builder
                    .comment("Enable parallel class preloading during startup.",
                            "Preloads commonly used classes in parallel to reduce subsequent loading time.",
                            "Disable if you experience class loading issues.")
                    .define("enableClassPreloading", true);

            this.enablePackMetadataCache = builder
                    .comment("Enable resource pack metadata (pack.mcmeta) caching.",
                            "This caches parsed pack metadata to avoid redundant JSON parsing.",
                            "Disable if you experience issues with resource pack metadata changes.")
                    .define("enablePackMetadataCache", true);

            this.enableForgeConfigCache = builder
                    .comment("Enable Forge config value caching.",
                            "This caches configuration values to reduce file I/O and parsing overhead.",
                            "Disable if you experience config-related issues.")
                    .define("enableForgeConfigCache", true);

            this.enableLazyDFU = builder
                    .comment("Enable lazy DataFixerUpper (DFU) initialization.",
                            "DFU is used to upgrade old world data and takes 3-10 seconds to initialize.",
                            "This delays DFU initialization until it's actually needed.",
                            "Significantly reduces startup time, especially for new worlds.",
                            "Disable if you experience issues loading old worlds.")
                    .define("enableLazyDFU", true);

            this.enableTagLoaderCache = builder
                    .comment("Enable caching for TagLoader.",
                            "This caches tag loading results to speed up subsequent loads.",
                            "Disable if you have issues with tags not updating correctly.")
                    .define("enableTagLoaderCache", true);

            // Defaults to false, unlike the cache and parallel switches above, which default to
            // true.
            this.enableVanillaOptimizations = builder
                    .comment("Enable optimizations for vanilla (no mods) or light modpacks.",
                            "When disabled, reduces overhead from parallel processing and caching",
                            "that may slow down vanilla startup. Recommended: false for vanilla, true for modpacks.")
                    .define("enableVanillaOptimizations", false);

            // Also false by default; this and enableVanillaOptimizations are independent booleans,
            // and nothing in this class stops both being set at once.
            this.fastStartupMode = builder
                    .comment("Fast startup mode for vanilla/minimal modpacks (RECOMMENDED FOR VANILLA).",
                            "When enabled, disables most caching and parallel processing to minimize overhead.",
                            "Use this if vanilla startup is slower than without Lightspeed.",
                            "Recommended: true for vanilla, false for modpacks with 20+ mods.")
                    .define("fastStartupMode", false);

            // Defined without a comment; accepted range 0 to 32, default 0.
            this.parallelismLevel = builder.defineInRange("parallelismLevel", 0, 0, 32);
            // Also uncommented; range 1 to 1000 with default 32, so zero is outside the range.
            this.parallelThreshold = builder.defineInRange("parallelThreshold", 32, 1, 1000);

            // Default 200, equal to PackMetadataCache.MAX_CACHE_SIZE; accepted range 50 to 1000.
            this.packMetadataCacheSize = builder
                    .comment("Maximum number of resource packs to cache metadata for.",
                            "Higher values use more memory but improve performance with many resource packs.")
                    .defineInRange("packMetadataCacheSize", 200, 50, 1000);

            // Default 500 within an accepted range of 100 to 2000.
            this.configCorrectionCacheSize = builder
                    .comment("Maximum number of config correction results to cache.",
                            "Caches whether configs are correct to avoid repeated validation.")
                    .defineInRange("configCorrectionCacheSize", 500, 100, 2000);

            // The validator accepts each element only if it is a String; the default is empty, so
            // nothing is excluded until entries are added.
            this.globalBlacklist = builder.comment("A list of strings to globally disable optimizations for.", "Can be mod IDs or specific resource paths.")
                    .defineList("globalBlacklist", Collections.emptyList(), obj -> obj instanceof String);

            // Same element rule and empty default as globalBlacklist; both lists stay in the
            // client section, ahead of the advanced push.
            this.tagLoaderBlacklist = builder.comment("A list of strings to disable TagLoader caching for.", "Can be tag namespaces or specific tag resource locations.")
                    .defineList("tagLoaderBlacklist", Collections.emptyList(), obj -> obj instanceof String);

            // 高级优化选项
            builder.comment("Advanced optimization options (NEW)")
                    .push("advanced");

            // This and the next three keys land under client.advanced because of the push just
            // above.
            this.enableBlockStateCache = builder
                    .comment("Enable blockstate lazy loading and caching.",
                            "Defers blockstate JSON parsing until first access, reducing startup time.",
                            "Uses soft references to avoid memory pressure.")
                    .define("enableBlockStateCache", true);

            this.enableBloomFilter = builder
                    .comment("Enable Bloom Filter for resource pack scanning.",
                            "Uses probabilistic data structure to avoid unnecessary file system checks.",
                            "Dramatically reduces I/O operations for resource packs.")
                    .define("enableBloomFilter", true);

            this.enableGsonPooling = builder
                    .comment("Enable Gson parser pooling.",
                            "Reuses pre-configured Gson instances to reduce parser creation overhead.",
                            "Improves JSON parsing performance by ~15-30%.")
                    .define("enableGsonPooling", true);

            this.enableBinaryConfigCache = builder
                    .comment("Enable binary config caching.",
                            "Serializes configs to binary format for faster loading on subsequent starts.",
                            "Reduces Forge config parsing overhead significantly.")
                    .define("enableBinaryConfigCache", true);

            // Pops close sections in reverse order of the pushes: this one ends advanced and the
            // next ends client.
            builder.pop();

            builder.pop();
        }
    }
}
