/*
 * Tests deferred renderer building. DeferredRendererMap.tryDefer takes over a registration pass
 * when the host fills a CapturingMapBuilder, and resolveDeferred returns a map whose renderers are
 * built on the first get and then kept. RendererLoadingContext carries a model-context snapshot
 * from registration time; each late build runs under that snapshot, and the live context is put
 * back afterwards. LazyBlockEntityRenderer and LazyEntityRenderer apply the same first-use build
 * to single renderers. The entity one, run with EntityRendererAccessor applied, also forwards
 * light, shadow and texture to the renderer it built.
 */
package com.nordetix.lightspeed.client.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.nordetix.lightspeed.mixin.client.EntityRendererAccessor;
import com.nordetix.lightspeed.testing.MixinTestLoader;

import java.lang.reflect.Method;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DeferredRendererMapTest {
    /**
     * One provider context shared by every create call that hostAction makes.
     */
    private final BlockEntityRendererProvider.Context context = new BlockEntityRendererProvider.Context(new BlockEntityRenderDispatcher());

    @AfterEach
    void clearSource() {
        // The loading-context source is global, so clearing it keeps one test's ModelSource from
        // reaching the next.
        RendererLoadingContext.setSource(null);
    }

    private static BlockEntityType<BlockEntity> type(String path) {
        return new BlockEntityType<>(ResourceLocation.fromNamespaceAndPath("test", path));
    }

    /**
     * Counts each create call and returns a renderer that draws nothing, so the tests can see when
     * and how often building happens.
     */
    private static BlockEntityRendererProvider<BlockEntity> counting(AtomicInteger builds) {
        return context -> {
            builds.incrementAndGet();
            return (blockEntity, partialTick, pose, buffers, light, overlay) -> {
            };
        };
    }

    /** What the block entity renderer mixins do to the host's createEntityRenderers. */
    private BiConsumer<BlockEntityType<?>, BlockEntityRendererProvider<?>> hostAction(
            ImmutableMap.Builder<BlockEntityType<?>, BlockEntityRenderer<?>> builder) {
        // Mirrors the host loop: build from the provider and put only a non-null renderer, so a
        // provider returning null registers nothing.
        return (type, provider) -> {
            BlockEntityRenderer<?> renderer = provider.create(context);
            if (renderer != null) builder.put(type, renderer);
        };
    }

    @Test
    void rendererIsBuiltOnceOnFirstGetAndNotBefore() {
        BlockEntityType<BlockEntity> chest = type("chest");
        BlockEntityType<BlockEntity> sign = type("sign");
        BlockEntityType<BlockEntity> skipped = type("skipped");
        AtomicInteger chestBuilds = new AtomicInteger();
        AtomicInteger signBuilds = new AtomicInteger();
        AtomicInteger skippedCalls = new AtomicInteger();
        Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> providers = new LinkedHashMap<>();
        providers.put(chest, counting(chestBuilds));
        providers.put(sign, counting(signBuilds));
        providers.put(skipped, context -> {
            skippedCalls.incrementAndGet();
            return null;
        });

        CapturingMapBuilder<BlockEntityType<?>, BlockEntityRenderer<?>> builder = new CapturingMapBuilder<>();
        // A CapturingMapBuilder is accepted, and the pass is captured instead of run, as the zero
        // build count below shows.
        assertTrue(DeferredRendererMap.tryDefer(providers, hostAction(builder), builder));
        Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = DeferredRendererMap.resolveDeferred(builder);

        // All three types are keys, including the one whose provider returns null, because the
        // keys come from the providers and not from built renderers.
        assertEquals(3, renderers.size());
        assertTrue(renderers.containsKey(chest));
        assertEquals(providers.keySet(), renderers.keySet());
        assertEquals(0, chestBuilds.get() + signBuilds.get() + skippedCalls.get());

        BlockEntityRenderer<?> first = renderers.get(chest);
        // The second get returns the cached instance without building again.
        assertSame(first, renderers.get(chest));
        assertEquals(1, chestBuilds.get());
        assertEquals(0, signBuilds.get());
        // A provider that registers nothing gives null, once.
        assertNull(renderers.get(skipped));
        // A null result is remembered as well: two gets made one provider call.
        assertNull(renderers.get(skipped));
        assertEquals(1, skippedCalls.get());
        // A type that was never registered gives null without any build.
        assertNull(renderers.get(type("unknown")));
        // Captured renderers never reach the builder itself.
        assertTrue(builder.build().isEmpty());

        // One pass over the entries builds the rest, each once.
        List<Object> values = new ArrayList<>();
        // Entries follow the LinkedHashMap order, so chest comes first and is the instance already
        // built.
        renderers.entrySet().forEach(entry -> values.add(entry.getValue()));
        assertSame(first, values.get(0));
        assertEquals(1, signBuilds.get());
        assertEquals(1, chestBuilds.get());

        // A plain builder is declined: the host builds eagerly and keeps its own map.
        ImmutableMap.Builder<BlockEntityType<?>, BlockEntityRenderer<?>> plain = ImmutableMap.builder();
        // A plain ImmutableMap.Builder is declined, and resolveDeferred then gives null for it.
        assertFalse(DeferredRendererMap.tryDefer(providers, hostAction(plain), plain));
        assertNull(DeferredRendererMap.resolveDeferred(plain));
    }

    /**
     * A context source whose capture returns current and whose restore overwrites it, so a
     * provider can read which snapshot it ran under.
     */
    private static final class ModelSource implements RendererLoadingContext.Source {
        RendererLoadingContext.Snapshot current;

        @Override
        public RendererLoadingContext.Snapshot lightspeed$captureModelContext() {
            return current;
        }

        @Override
        public void lightspeed$restoreModelContext(RendererLoadingContext.Snapshot snapshot) {
            current = snapshot;
        }
    }

    @Test
    void lateBuildsSeeTheContextOfTheirRegistrationAndFailuresAreRetried() {
        ModelSource source = new ModelSource();
        RendererLoadingContext.setSource(source);
        BlockEntityType<BlockEntity> chest = type("chest");
        // atReload is live during registration; later is what is live when the renderers are first
        // asked for.
        RendererLoadingContext.Snapshot atReload = new RendererLoadingContext.Snapshot("reload-model", chest);
        RendererLoadingContext.Snapshot later = new RendererLoadingContext.Snapshot("later-model", null);
        source.current = atReload;

        List<RendererLoadingContext.Snapshot> seen = new ArrayList<>();
        AtomicInteger attempts = new AtomicInteger();
        // Logs the context it runs under and throws on its first attempt only.
        BlockEntityRendererProvider<BlockEntity> flaky = context -> {
            seen.add(source.current);
            if (attempts.incrementAndGet() == 1) throw new IllegalArgumentException("model not ready");
            return (blockEntity, partialTick, pose, buffers, light, overlay) -> {
            };
        };
        Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> providers = Map.of(chest, flaky);
        CapturingMapBuilder<BlockEntityType<?>, BlockEntityRenderer<?>> builder = new CapturingMapBuilder<>();
        // Registration runs while atReload is current, so that snapshot is the one late builds
        // restore.
        DeferredRendererMap.tryDefer(providers, hostAction(builder), builder);
        Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = DeferredRendererMap.resolveDeferred(builder);

        source.current = later;
        // The provider's IllegalArgumentException reaches the caller unwrapped.
        assertThrows(IllegalArgumentException.class, () -> renderers.get(chest));
        // The failed capture left no scope behind: the context is back and a plain put reaches the builder.
        assertSame(later, source.current);
        BlockEntityType<BlockEntity> sign = type("sign");
        BlockEntityRenderer<BlockEntity> direct = (blockEntity, partialTick, pose, buffers, light, overlay) -> {
        };
        builder.put(sign, direct);
        assertSame(direct, builder.build().get(sign));
        // Not cached as missing: the next get builds it, again under the reload's context.
        BlockEntityRenderer<?> built = renderers.get(chest);
        assertSame(built, renderers.get(chest));
        // Both attempts, the failed one and the successful one, ran under atReload although later
        // was current at each get.
        assertEquals(List.of(atReload, atReload), seen);
        assertSame(later, source.current);

        // The lazy renderer keeps the context it was made under, builds on first use, and retries a failure.
        source.current = atReload;
        AtomicInteger lazyAttempts = new AtomicInteger();
        List<RendererLoadingContext.Snapshot> lazySeen = new ArrayList<>();
        AtomicInteger renders = new AtomicInteger();
        // Made while atReload is current, which is the context its build later runs under.
        LazyBlockEntityRenderer<BlockEntity> lazy = new LazyBlockEntityRenderer<>(context, context -> {
            lazySeen.add(source.current);
            if (lazyAttempts.incrementAndGet() == 1) throw new IllegalArgumentException("model not ready");
            return (blockEntity, partialTick, pose, buffers, light, overlay) -> renders.incrementAndGet();
        }, "test:chest");
        source.current = later;
        // Construction builds nothing.
        assertEquals(0, lazyAttempts.get());
        // Unlike the map, the lazy renderer wraps a build failure in an IllegalStateException that
        // names its id.
        IllegalStateException failure = assertThrows(IllegalStateException.class,
                () -> lazy.render(new BlockEntity(chest), 0.0F, null, null, 0, 0));
        assertTrue(failure.getMessage().contains("test:chest"));
        lazy.render(new BlockEntity(chest), 0.0F, null, null, 0, 0);
        lazy.render(new BlockEntity(chest), 0.0F, null, null, 0, 0);
        // The first render failed the build, the second built and drew, and the third reused the
        // built renderer: two attempts, two draws.
        assertEquals(2, lazyAttempts.get());
        assertEquals(2, renders.get());
        assertEquals(List.of(atReload, atReload), lazySeen);
        assertSame(later, source.current);
    }

    /** A built entity renderer with its own light levels and shadow. */
    static final class LitRenderer extends EntityRenderer<Entity> {
        /**
         * Non-zero shadow values tell the built renderer's settings apart from the wrapper's zero
         * before the build.
         */
        LitRenderer(EntityRendererProvider.Context context) {
            super(context);
            shadowRadius = 0.5F;
            shadowStrength = 0.25F;
        }

        @Override
        public ResourceLocation getTextureLocation(Entity entity) {
            return ResourceLocation.fromNamespaceAndPath("test", "pig");
        }

        @Override
        protected int getSkyLightLevel(Entity entity, BlockPos pos) {
            return 7;
        }

        @Override
        protected int getBlockLightLevel(Entity entity, BlockPos pos) {
            // Block light equals the Y coordinate, so the expected value is read straight off the
            // position passed in.
            return pos.getY();
        }
    }

    @Test
    void lazyEntityRendererBuildsOnFirstUseAndAnswersLightAndShadowOfTheBuiltOne() throws Throwable {
        // Runs lazyEntityRenderer with EntityRendererAccessor applied, so the lazy renderer can be
        // viewed through the accessor.
        MixinTestLoader.run(DeferredRendererMapTest.class, "lazyEntityRenderer", EntityRendererAccessor.class);
    }

    /** Runs where EntityRenderer carries EntityRendererAccessor's invokers and accessors. */
    private static void lazyEntityRenderer() throws Exception {
        AtomicInteger builds = new AtomicInteger();
        List<EntityRenderer<Entity>> built = new ArrayList<>();
        LazyEntityRenderer<Entity> lazy = new LazyEntityRenderer<>(new EntityRendererProvider.Context(new Font()), context -> {
            builds.incrementAndGet();
            built.add(new LitRenderer(context));
            return built.get(built.size() - 1);
        }, "test:pig");
        // Casting through Object lets the compiler accept the accessor interface, which the class
        // only gains once the mixin is applied.
        EntityRendererAccessor shadow = (EntityRendererAccessor) (Object) lazy;
        assertEquals(0, builds.get());
        // Nothing is built yet, so the wrapper reports a zero shadow radius.
        assertEquals(0.0F, shadow.lightspeed$shadowRadius());

        // The protected light methods reach the built renderer through the accessor's invokers.
        Entity pig = new Entity(new EntityType<>(ResourceLocation.fromNamespaceAndPath("test", "pig")));
        // The light methods are protected, so they are reached by reflection on the lazy renderer.
        Method sky = LazyEntityRenderer.class.getDeclaredMethod("getSkyLightLevel", Entity.class, BlockPos.class);
        Method block = LazyEntityRenderer.class.getDeclaredMethod("getBlockLightLevel", Entity.class, BlockPos.class);
        sky.setAccessible(true);
        block.setAccessible(true);
        // Asking for light builds the renderer: sky light is 7 from LitRenderer, and block light
        // is 3 from y = 3.
        assertEquals(7, sky.invoke(lazy, pig, new BlockPos(0, 3, 0)));
        assertEquals(3, block.invoke(lazy, pig, new BlockPos(0, 3, 0)));
        assertEquals(1, builds.get());
        // After the build the wrapper reports the built renderer's shadow radius and strength.
        assertEquals(0.5F, shadow.lightspeed$shadowRadius());
        assertEquals(0.25F, shadow.lightspeed$shadowStrength());
        assertEquals(ResourceLocation.fromNamespaceAndPath("test", "pig"), lazy.getTextureLocation(pig));
        // unwrap returns the very renderer built the first time, and no further build ran.
        assertSame(built.get(0), LazyEntityRenderer.unwrap(lazy));
        assertEquals(1, builds.get());
    }
}
