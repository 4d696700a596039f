/*
 * Runs two client demonstrations in turn. renderers registers four block entity types whose
 * providers count each renderer they build, passes the providers through DeferredRendererMap as
 * the game's renderer setup would, and prints how many were built at reload, after the first chest
 * lookup, and whether the chest's renderer is reused. languages writes a resource pack with
 * English and German lang files and runs languagesWoven with LanguageManagerMixin woven in. There
 * a LanguageManager reload prepares the language on a background executor, and the result is
 * compared with a plain sequential load.
 */
package com.nordetix.lightspeed.example;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.nordetix.lightspeed.client.renderer.CapturingMapBuilder;
import com.nordetix.lightspeed.client.renderer.DeferredRendererMap;
import com.nordetix.lightspeed.mixin.client.LanguageManagerMixin;
import com.nordetix.lightspeed.testing.MixinTestLoader;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * The client's part for the renderers and languages: block entity renderers deferred to their first use (as
 * BlockEntityRenderersMixin makes the game's createEntityRenderers do), and a language prepared off the game thread
 * by LanguageManagerMixin's reload, next to the game's own sequential load.
 */
final class ClientRenderersRun {
    private ClientRenderersRun() {
    }

    static void run(Path gameDir) throws Throwable {
        renderers();
        languages(gameDir);
    }

    private static void renderers() {
        // Counts provider.create calls across all four types, the measure of how many renderers
        // were built.
        AtomicInteger built = new AtomicInteger();
        List<BlockEntityType<BlockEntity>> types = Stream.of("chest", "sign", "banner", "skull")
                .map(path -> new BlockEntityType<>(ResourceLocation.fromNamespaceAndPath("minecraft", path))).toList();
        for (BlockEntityType<BlockEntity> type : types) {
            // Each provider returns a renderer that draws nothing; only the count matters.
            BlockEntityRenderers.register(type, context -> {
                built.incrementAndGet();
                return (blockEntity, partialTick, pose, buffers, light, overlay) -> {
                };
            });
        }
        Minecraft minecraft = new Minecraft();
        BlockEntityRenderDispatcher dispatcher = minecraft.getBlockEntityRenderDispatcher();
        BlockEntityRendererProvider.Context context = new BlockEntityRendererProvider.Context(dispatcher);
        // The game's createEntityRenderers with the mixin's builder and deferral in place.
        CapturingMapBuilder<BlockEntityType<?>, BlockEntityRenderer<?>> builder = new CapturingMapBuilder<>();
        // tryDefer gets the registered providers, the eager path that creates a renderer into the
        // builder, and the builder itself; whether anything is created now is decided inside
        // DeferredRendererMap, and the count printed next shows it.
        DeferredRendererMap.tryDefer(BlockEntityRenderers.providers(),
                (type, provider) -> builder.put(type, provider.create(context)), builder);
        // The map from resolveDeferred replaces the dispatcher's renderers, so later lookups go
        // through it.
        dispatcher.renderers = DeferredRendererMap.resolveDeferred(builder);
        System.out.println("[renderers] " + dispatcher.renderers.size() + " block entity renderers registered, "
                + built.get() + " built at reload");
        BlockEntity chest = new BlockEntity(types.get(0));
        // Two lookups of the same chest: the count after the first shows what the lookup built,
        // and the identity check shows the second lookup reused it.
        BlockEntityRenderer<BlockEntity> first = dispatcher.getRenderer(chest);
        boolean same = first == dispatcher.getRenderer(chest);
        System.out.println("[renderers] first chest drawn: " + built.get() + " built; the chest's renderer reused: " + same);
    }

    private static void languages(Path gameDir) throws Throwable {
        Path pack = gameDir.resolve("resourcepacks/example");
        Files.createDirectories(pack.resolve("assets/minecraft/lang"));
        // The pack declares de_de, en_us has two keys and de_de overrides one, so loading en_us
        // then de_de gives 2 keys with menu.singleplayer as "Einzelspieler".
        Files.writeString(pack.resolve("pack.mcmeta"),
                "{\"language\": {\"de_de\": {\"region\": \"DE\", \"name\": \"Deutsch\"}}}");
        Files.writeString(pack.resolve("assets/minecraft/lang/en_us.json"),
                "{\"menu.singleplayer\": \"Singleplayer\", \"menu.quit\": \"Quit Game\"}");
        Files.writeString(pack.resolve("assets/minecraft/lang/de_de.json"), "{\"menu.singleplayer\": \"Einzelspieler\"}");
        // The method is found by name and run with the mixin woven in, so renaming languagesWoven
        // breaks this call.
        MixinTestLoader.runWith(pack, ClientRenderersRun.class, "languagesWoven", LanguageManagerMixin.class);
    }

    /** Runs where LanguageManager carries LanguageManagerMixin's members, as the Mixin runtime weaves them. */
    static void languagesWoven(Path pack) throws Exception {
        ResourceManager resources = new MultiPackResourceManager(PackType.CLIENT_RESOURCES,
                List.of(new PathPackResources("example", pack)));
        LanguageManager sequential = new LanguageManager("de_de");
        // The baseline: a direct, synchronous load of the same pack and language, compared at the
        // end.
        sequential.onResourceManagerReload(resources);

        List<ClientLanguage> handed = new ArrayList<>();
        AtomicBoolean loadedAgain = new AtomicBoolean();
        // Stands in for the woven listener: the mixin's wrap receives the manager, the language
        // list, false and the original load as an Operation, which sets loadedAgain if the wrap
        // falls through to a fresh load.
        LanguageManager game = new LanguageManager("de_de") {
            @Override
            public void onResourceManagerReload(ResourceManager manager) {
                // The woven listener: its ClientLanguage.loadFrom call goes through the mixin's wrap.
                try {
                    handed.add((ClientLanguage) MixinTestLoader.call(this, "lightspeed$reuseClientLanguage", manager,
                            List.of("en_us", "de_de"), false, (Operation<ClientLanguage>) args -> {
                                loadedAgain.set(true);
                                return ClientLanguage.loadFrom(manager, List.of("en_us", "de_de"), false);
                            }));
                } catch (Throwable failure) {
                    // Checked failures from the reflective call are rethrown unchecked, because
                    // the overridden method cannot declare them.
                    throw new IllegalStateException(failure);
                }
            }
        };
        // The mixin's instance initializer (its thread-local slot), as the woven constructor runs it.
        Field slot = LanguageManager.class.getDeclaredField("lightspeed$preparedLanguage");
        slot.setAccessible(true);
        slot.set(game, new ThreadLocal<>());
        ExecutorService background = Executors.newSingleThreadExecutor();
        try {
            // The game's reload: one barrier that lets every listener through, the game thread runs the apply stage.
            game.reload(new PreparableReloadListener.PreparationBarrier() {
                @Override
                public <T> CompletableFuture<T> wait(T preparation) {
                    return CompletableFuture.completedFuture(preparation);
                }
            }, resources, ProfilerFiller.INACTIVE, ProfilerFiller.INACTIVE, background, Runnable::run).join();
        } finally {
            // The executor's thread is not a daemon thread, so it is shut down even when the
            // reload fails.
            background.shutdown();
        }
        // Throws if the listener never ran during the reload.
        ClientLanguage language = handed.get(0);
        System.out.println("[language] de_de prepared off the game thread by LanguageManagerMixin.reload: "
                + language.getLanguageData().size() + " keys, \"" + language.getOrDefault("menu.singleplayer", "?")
                + "\"; handed to the listener without a second load: " + !loadedAgain.get()
                + "; equal to the sequential load: " + language.getLanguageData().equals(sequential.getLanguage().getLanguageData()));
    }
}
