package com.nordetix.lightspeed.example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import com.nordetix.lightspeed.client.renderer.CapturingMapBuilder;
import com.nordetix.lightspeed.client.renderer.DeferredRendererMap;
import com.nordetix.lightspeed.client.resources.AsyncLanguageReload;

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
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * The client's part for issue 8's renderers and languages: block entity renderers deferred to their first use (as
 * BlockEntityRenderersMixin makes the game's createEntityRenderers do), and a language prepared off the game thread
 * (as LanguageManagerMixin does) next to the game's own sequential load.
 */
final class ClientRenderersRun {
    private ClientRenderersRun() {
    }

    static void run(Path gameDir) throws Exception {
        renderers();
        languages(gameDir);
    }

    private static void renderers() {
        AtomicInteger built = new AtomicInteger();
        List<BlockEntityType<BlockEntity>> types = Stream.of("chest", "sign", "banner", "skull")
                .map(path -> new BlockEntityType<>(ResourceLocation.fromNamespaceAndPath("minecraft", path))).toList();
        for (BlockEntityType<BlockEntity> type : types) {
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
        DeferredRendererMap.tryDefer(BlockEntityRenderers.providers(),
                (type, provider) -> builder.put(type, provider.create(context)), builder);
        dispatcher.renderers = DeferredRendererMap.resolveDeferred(builder);
        System.out.println("[renderers] " + dispatcher.renderers.size() + " block entity renderers registered, "
                + built.get() + " built at reload");
        BlockEntity chest = new BlockEntity(types.get(0));
        BlockEntityRenderer<BlockEntity> first = dispatcher.getRenderer(chest);
        boolean same = first == dispatcher.getRenderer(chest);
        System.out.println("[renderers] first chest drawn: " + built.get() + " built; the chest's renderer reused: " + same);
    }

    private static void languages(Path gameDir) throws IOException {
        Path pack = gameDir.resolve("resourcepacks/example");
        Files.createDirectories(pack.resolve("assets/minecraft/lang"));
        Files.writeString(pack.resolve("pack.mcmeta"),
                "{\"language\": {\"de_de\": {\"region\": \"DE\", \"name\": \"Deutsch\"}}}");
        Files.writeString(pack.resolve("assets/minecraft/lang/en_us.json"),
                "{\"menu.singleplayer\": \"Singleplayer\", \"menu.quit\": \"Quit Game\"}");
        Files.writeString(pack.resolve("assets/minecraft/lang/de_de.json"), "{\"menu.singleplayer\": \"Einzelspieler\"}");
        ResourceManager resources = new MultiPackResourceManager(PackType.CLIENT_RESOURCES,
                List.of(new PathPackResources("example", pack)));

        LanguageManager game = new LanguageManager("de_de");
        game.onResourceManagerReload(resources);
        List<String> order = List.of("en_us", "de_de");
        AsyncLanguageReload.PreparedLanguage prepared = CompletableFuture.supplyAsync(() ->
                new AsyncLanguageReload.PreparedLanguage(resources, "de_de", game.getLanguages(), order, false,
                        ClientLanguage.loadFrom(resources, order, false))).join();
        Map<String, String> data = prepared.clientLanguage().getLanguageData();
        System.out.println("[language] de_de prepared off the game thread: " + data.size() + " keys, \""
                + prepared.clientLanguage().getOrDefault("menu.singleplayer", "?") + "\"; equal to the sequential load: "
                + data.equals(game.getLanguage().getLanguageData()) + "; reused for " + order + ": "
                + prepared.matchesOrder(order, false) + ", for [de_de, en_us]: "
                + prepared.matchesOrder(List.of("de_de", "en_us"), false));
    }
}
