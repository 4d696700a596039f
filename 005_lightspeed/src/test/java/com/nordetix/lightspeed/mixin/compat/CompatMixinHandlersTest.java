/*
 * Calls the handlers of mixins into other mods' classes as the woven code would, looking each one
 * up by its exact parameter types and invoking it reflectively. The tests cover four handlers. An
 * ldlib metadata lookup shares a captured missing-section value between two handlers through a
 * LocalRef. The netmusic and spectrum hooks build block entity renderers from a deferred map only
 * when they are needed. The mythicbotany hooks unwrap a LazyBlockEntityRenderer. A sodium fill is
 * skipped for sprites with no fully transparent pixel. The registry and client tests run in their
 * own MixinTestLoader so that their registrations stay local.
 */
package com.nordetix.lightspeed.mixin.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.nordetix.lightspeed.client.renderer.CapturingMapBuilder;
import com.nordetix.lightspeed.client.renderer.DeferredRendererMap;
import com.nordetix.lightspeed.client.renderer.LazyBlockEntityRenderer;
import com.nordetix.lightspeed.mixin.client.NativeImageAccessor;
import com.nordetix.lightspeed.mixin.compat.ldlib.LdlibMetadataLookupMixin;
import com.nordetix.lightspeed.mixin.compat.netmusic.NetMusicItemRendererMixin;
import com.nordetix.lightspeed.mixin.compat.spectrum.SpectrumSkullRendererMixin;
import com.nordetix.lightspeed.testing.MixinTestLoader;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Handlers of the mixins into other mods' classes, called as the woven code calls them. */
class CompatMixinHandlersTest {
    private static Method handler(Class<?> owner, String name, Class<?>... parameters) throws NoSuchMethodException {
        // Looked up by exact parameter types, so a changed handler signature fails here rather
        // than at call time, and made accessible for private handlers.
        Method method = owner.getDeclaredMethod(name, parameters);
        method.setAccessible(true);
        return method;
    }

    @Test
    void ldlibLookupAnswersTheMissingSectionForAnEmptyResult() throws Exception {
        Method capture = handler(LdlibMetadataLookupMixin.class, "lightspeed$captureMissingMetadata", ResourceLocation.class,
                CallbackInfoReturnable.class, Object.class, Optional.class, LocalRef.class);
        Method read = handler(LdlibMetadataLookupMixin.class, "lightspeed$readMetadataSection", Optional.class, Operation.class, LocalRef.class);
        // Holds the value shared between the two handlers, as a woven local would.
        LocalRef<Object> shared = new LocalRef<>() {
            private Object value;

            @Override
            public Object get() {
                return value;
            }

            @Override
            public void set(Object value) {
                this.value = value;
            }
        };
        Object missing = new Object();
        // The lookup came back empty, so the capture handler stores the missing-section value in
        // the shared ref.
        capture.invoke(null, ResourceLocation.fromNamespaceAndPath("test", "block/stone"),
                new CallbackInfoReturnable<>("getMetadata", true), missing, Optional.empty(), shared);
        // Acts as the original call, which would throw on an empty Optional.
        Operation<Object> get = args -> ((Optional<?>) args[0]).get();
        // For an empty result, the read handler answers with the captured value instead of calling
        // the original.
        assertSame(missing, read.invoke(null, Optional.empty(), get, shared));
        // A present section goes through the original unchanged.
        assertEquals("section", read.invoke(null, Optional.of("section"), get, shared));
    }

    @Test
    void netMusicAndSpectrumRenderersResolveTheirDeferredBlockEntityRenderer() throws Throwable {
        MixinTestLoader.run(CompatMixinHandlersTest.class, "resolveDeferred");
    }

    /** Runs in its own loader: the client instance and the registries are its own. */
    private static void resolveDeferred() throws Exception {
        Minecraft client = new Minecraft();
        BlockEntityType<?> player = BuiltInRegistries.BLOCK_ENTITY_TYPE.register(id("netmusic", "music_player"),
                new BlockEntityType<>(id("netmusic", "music_player")));
        BlockEntityType<?> skull = BuiltInRegistries.BLOCK_ENTITY_TYPE.register(id("spectrum", "skull"),
                new BlockEntityType<>(id("spectrum", "skull")));
        Item playerItem = BuiltInRegistries.ITEM.register(id("netmusic", "music_player"), new Item());
        Item disc = BuiltInRegistries.ITEM.register(id("netmusic", "music_cd"), new Item());
        // Counts create calls, so each renderer that gets built shows up as one increment.
        AtomicInteger builds = new AtomicInteger();
        BlockEntityRendererProvider<?> counting = context -> {
            builds.incrementAndGet();
            return (blockEntity, partialTick, pose, buffers, light, overlay) -> {
            };
        };
        BlockEntityRendererProvider.Context context = new BlockEntityRendererProvider.Context(new BlockEntityRenderDispatcher());
        CapturingMapBuilder<BlockEntityType<?>, BlockEntityRenderer<?>> builder = new CapturingMapBuilder<>();
        // The capturing builder is used through its ImmutableMap.Builder type, as the registration
        // code sees it.
        ImmutableMap.Builder<BlockEntityType<?>, BlockEntityRenderer<?>> host = builder;
        Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> providers = Map.of(player, counting, skull, counting);
        // Registration is captured and deferred, so no provider has been called yet.
        DeferredRendererMap.tryDefer(providers, (type, provider) -> host.put(type, provider.create(context)), builder);
        // The dispatcher gets the resolved map, from which renderers are built on first use.
        client.getBlockEntityRenderDispatcher().renderers = DeferredRendererMap.resolveDeferred(builder);

        Method music = handler(NetMusicItemRendererMixin.class, "lightspeed$resolveBlockEntityRenderer", ItemStack.class,
                ItemDisplayContext.class, PoseStack.class, MultiBufferSource.class, int.class, int.class, CallbackInfo.class);
        NetMusicItemRendererMixin itemRenderer = new NetMusicItemRendererMixin() { };
        music.invoke(itemRenderer, new ItemStack(disc), null, null, null, 0, 0, new CallbackInfo("renderByItem", false));
        // A disc item has no block entity type with its id, so nothing is built.
        assertEquals(0, builds.get());
        music.invoke(itemRenderer, new ItemStack(playerItem), null, null, null, 0, 0, new CallbackInfo("renderByItem", false));
        // The player item shares its id with the music_player block entity type, so exactly that
        // one renderer is built.
        assertEquals(1, builds.get());
        // The skull hook builds the skull renderer, bringing the count to two.
        handler(SpectrumSkullRendererMixin.class, "lightspeed$prepareSkullModels", CallbackInfo.class)
                .invoke(null, new CallbackInfo("renderModels", false));
        assertEquals(2, builds.get());
    }

    @Test
    void mythicBotanyPylonItemGetsTheRendererInsideTheLazyOne() throws Exception {
        BlockEntityRenderer<BlockEntity> built = (blockEntity, partialTick, pose, buffers, light, overlay) -> {
        };
        // Wraps a provider that always returns the same built renderer, so the unwrapped result
        // can be checked by identity.
        LazyBlockEntityRenderer<BlockEntity> lazy = new LazyBlockEntityRenderer<>(
                new BlockEntityRendererProvider.Context(new BlockEntityRenderDispatcher()), context -> built, "mythicbotany:pylon");
        MythicBotanyPylonItemRendererMixin itemRenderer = new MythicBotanyPylonItemRendererMixin() { };
        for (String name : new String[] {"lightspeed$unwrapNamedPylonRenderer", "lightspeed$unwrapSrgPylonRenderer"}) {
            Method unwrap = handler(MythicBotanyPylonItemRendererMixin.class, name, BlockEntityRenderer.class);
            // Both the named and the srg handler return the renderer inside a lazy one.
            assertSame(built, unwrap.invoke(itemRenderer, lazy));
            // A renderer that is not lazy is returned as it is.
            assertSame(built, unwrap.invoke(itemRenderer, built));
        }
    }

    @Test
    void sodiumFillIsSkippedOnlyForFullyOpaqueSprites() throws Throwable {
        // NativeImageAccessor has to be applied for the handler to read the image's pixels.
        MixinTestLoader.run(CompatMixinHandlersTest.class, "opaqueSprites", NativeImageAccessor.class);
    }

    private static void opaqueSprites() throws Exception {
        Method skip = handler(SodiumSpriteOpaqueFastPathMixin.class, "lightspeed$skipOpaqueFill", NativeImage.class, CallbackInfo.class);
        NativeImage image = new NativeImage(4, 4, false);
        for (int index = 0; index < 16; index++) {
            // Alphas run from 1 to 16, so every pixel is translucent but none is fully
            // transparent, and the handler still cancels; only an alpha of 0 decides.
            image.setPixelRGBA(index % 4, index / 4, (index + 1) << 24 | 0x808080);
        }
        CallbackInfo opaque = new CallbackInfo("sodium$fillInTransparentPixelColors", true);
        skip.invoke(null, image, opaque);
        assertTrue(opaque.isCancelled());
        image.setPixelRGBA(3, 3, 0x00FFFFFF);
        CallbackInfo transparent = new CallbackInfo("sodium$fillInTransparentPixelColors", true);
        skip.invoke(null, image, transparent);
        // One pixel with alpha 0 is enough for the sodium fill to run.
        assertFalse(transparent.isCancelled());
        image.close();
    }

    private static ResourceLocation id(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }
}
