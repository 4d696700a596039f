/*
 * Declares the mod's settings as two TOML sections, resources and startup, on one shared builder
 * that is then turned into the spec handed to the loader. Java runs the static initializers in
 * textual order, so constructing COMMON defines every value on BUILDER before SPEC is built from
 * it. Each public field is a handle whose value comes from the loaded file, falling back to the
 * default given here.
 */
package com.nordetix.lightspeed.config;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * NeoForge common config, registered by Main as COMMON, so it is read from
 * config/lightspeed-common.toml. Defaults match the Fabric and Forge configs.
 */
public final class LightspeedConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    public static final Common COMMON = new Common(BUILDER);
    /**
     * Must stay below COMMON: built any earlier, the spec would hold none of the values that
     * Common defines.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private LightspeedConfig() {
    }

    public static final class Common {
        public final ModConfigSpec.BooleanValue dedicatedResourceReloadExecutor;
        public final ModConfigSpec.BooleanValue parallelResourceLookup;
        public final ModConfigSpec.BooleanValue cacheResourceExistence;
        public final ModConfigSpec.BooleanValue verifyJarHash;
        public final ModConfigSpec.BooleanValue isolateModdedResourceReloadFailures;
        public final ModConfigSpec.ConfigValue<List<? extends String>> isolatedResourceReloadListenerPatterns;
        public final ModConfigSpec.BooleanValue showStartupTime;
        public final ModConfigSpec.BooleanValue installBootstrapAgent;
        public final ModConfigSpec.BooleanValue suppressStartupRecommendations;

        Common(ModConfigSpec.Builder builder) {
            // Every define between push and pop lands in that section, so a file key reads, for
            // example, resources.parallelResourceLookup.
            builder.push("resources");
            dedicatedResourceReloadExecutor = builder
                    .comment("Run resource reloads on a dedicated worker pool.")
                    .define("dedicatedResourceReloadExecutor", true);
            parallelResourceLookup = builder
                    .comment("Look resources up in several packs at once.")
                    .define("parallelResourceLookup", true);
            cacheResourceExistence = builder
                    .comment("Remember which resources exist in each pack.")
                    .define("cacheResourceExistence", true);
            verifyJarHash = builder
                    .comment("Also compare jar contents before reusing a persisted pack index.")
                    .define("verifyJarHash", false);
            isolateModdedResourceReloadFailures = builder
                    .comment("Keep a failing modded reload listener from failing the whole reload.")
                    .define("isolateModdedResourceReloadFailures", false);
            // The default supplier gives an empty list, and the validator accepts only String
            // elements, so a list that holds a number or a table fails validation.
            isolatedResourceReloadListenerPatterns = builder
                    .comment("Reload listener class name patterns whose failures are isolated.")
                    .defineListAllowEmpty("isolatedResourceReloadListenerPatterns", List::of, value -> value instanceof String);
            // Closes the resources section; without it the startup keys would nest inside
            // resources.
            builder.pop();

            builder.push("startup");
            showStartupTime = builder
                    .comment("Show the start-up time on the title screen.")
                    .define("showStartupTime", true);
            installBootstrapAgent = builder
                    .comment("Set when the bootstrap agent was installed from the start-up advice screen.")
                    .define("installBootstrapAgent", false);
            suppressStartupRecommendations = builder
                    .comment("Never show the start-up advice screen.")
                    .define("suppressStartupRecommendations", false);
            builder.pop();
        }
    }
}
