/*
 * Tests the asynchronous language reload against in-memory packs built by packs(). The first test
 * runs reloadThroughTheMixin in a loader that applies LanguageManagerMixin. That method reloads
 * one manager on the calling thread and one through reload() with a background executor, then
 * requires the prepared language to be handed over once and to equal the sequential result. The
 * second test drives LanguageReloadInstanceMixin's preparation with a host whose preparation
 * throws, and checks that the listener's own future still completes. The third checks that
 * PreparedLanguage.matchesOrder accepts only the same order and direction.
 */
package com.nordetix.lightspeed.client.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.nordetix.lightspeed.mixin.client.LanguageManagerMixin;
import com.nordetix.lightspeed.mixin.client.LanguageReloadInstanceMixin;
import com.nordetix.lightspeed.testing.MixinTestLoader;

import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

import org.junit.jupiter.api.Test;

class AsyncLanguageReloadTest {
    /** A barrier that every listener passes at once. */
    private static final PreparableReloadListener.PreparationBarrier PASSING = new PreparableReloadListener.PreparationBarrier() {
        // Returning an already completed future lets any stage chained on the barrier run as soon
        // as it is attached.
        @Override
        public <T> CompletableFuture<T> wait(T preparation) {
            return CompletableFuture.completedFuture(preparation);
        }
    };

    /**
     * Each get() opens a new stream over the same bytes, so a resource can be read any number of
     * times.
     */
    private static IoSupplier<InputStream> text(String json) {
        return () -> new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
    }

    /** One pack declaring de_de, with en_us and de_de files in two namespaces. */
    private static ResourceManager packs() {
        // Keys use the "namespace:path" form of ResourceLocation.toString(), which is what
        // getResourceStack looks up. The mod namespace has no de_de file, so that lookup returns
        // an empty stack.
        Map<String, String> files = Map.of(
                "minecraft:lang/en_us.json", "{\"menu.play\": \"Play\", \"menu.quit\": \"Quit\"}",
                "minecraft:lang/de_de.json", "{\"menu.play\": \"Spielen\"}",
                "mod:lang/en_us.json", "{\"mod.title\": \"Mod\"}");
        // The pack proxy answers only getRootResource and packId; every other method returns null.
        PackResources pack = (PackResources) Proxy.newProxyInstance(PackResources.class.getClassLoader(),
                new Class<?>[] {PackResources.class}, (proxy, method, args) -> switch (method.getName()) {
                    // The root resource declares de_de with a region and name, whatever resource
                    // name is asked for.
                    case "getRootResource" -> text("{\"language\": {\"de_de\": {\"region\": \"DE\", \"name\": \"Deutsch\"}}}");
                    case "packId" -> "test";
                    default -> null;
                });
        return (ResourceManager) Proxy.newProxyInstance(ResourceManager.class.getClassLoader(),
                new Class<?>[] {ResourceManager.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getNamespaces" -> Set.of("minecraft", "mod");
                    case "listPacks" -> Stream.of(pack);
                    // args[0] is the requested location. An absent file gives an empty list rather
                    // than null.
                    case "getResourceStack" -> {
                        String json = files.get(args[0].toString());
                        yield json == null ? List.of() : List.of(new Resource(pack, text(json)));
                    }
                    default -> null;
                });
    }

    @Test
    void languagePreparedOffThreadIsHandedToTheListenerAndEqualsTheSequentialLoad() throws Throwable {
        MixinTestLoader.run(AsyncLanguageReloadTest.class, "reloadThroughTheMixin", LanguageManagerMixin.class);
    }

    /** Runs in a loader where LanguageManager carries LanguageManagerMixin's reload and its handlers. */
    private static void reloadThroughTheMixin() throws Exception {
        ResourceManager resources = packs();
        // The baseline is loaded on the calling thread, and the mixin's handover is compared
        // against it.
        LanguageManager sequential = new LanguageManager("de_de");
        sequential.onResourceManagerReload(resources);

        // The method is looked up reflectively because it exists only on the mixed-in class that
        // this loader provides.
        Method reuse = LanguageManager.class.getDeclaredMethod("lightspeed$reuseClientLanguage",
                ResourceManager.class, List.class, boolean.class, Operation.class);
        reuse.setAccessible(true);
        List<ClientLanguage> handedOver = new ArrayList<>();
        // The override runs the handover checks inside the apply step, where the prepared language
        // is expected to be waiting, and only then delegates to the real reload.
        LanguageManager async = new LanguageManager("de_de") {
            @Override
            public void onResourceManagerReload(ResourceManager manager) {
                try {
                    // The order the listener computes gets the prepared language without a second load;
                    // another order is loaded again.
                    handedOver.add((ClientLanguage) reuse.invoke(this, manager, List.of("en_us", "de_de"), false,
                            (Operation<ClientLanguage>) args -> { throw new AssertionError("loaded again"); }));
                    // With the reversed order the passed operation is called, and its null comes
                    // back, so a mismatched preparation is never reused.
                    assertNull(reuse.invoke(this, manager, List.of("de_de", "en_us"), false, (Operation<ClientLanguage>) args -> null));
                } catch (ReflectiveOperationException failure) {
                    throw new AssertionError(failure);
                }
                super.onResourceManagerReload(manager);
            }
        };
        // The test loader merges no instance initializers: the mixin's thread-local slot is set here.
        Field slot = LanguageManager.class.getDeclaredField("lightspeed$preparedLanguage");
        slot.setAccessible(true);
        slot.set(async, new ThreadLocal<>());
        // Preparation runs on this single background thread, while Runnable::run applies the
        // result on whichever thread completes the preparation.
        ExecutorService background = Executors.newSingleThreadExecutor();
        try {
            // The get timeout turns a stuck reload into a failure instead of a hang.
            async.reload(PASSING, resources, ProfilerFiller.INACTIVE, ProfilerFiller.INACTIVE, background, Runnable::run)
                    .get(10, TimeUnit.SECONDS);
        } finally {
            // Shutting down in finally keeps the worker thread from outliving the test, even when
            // the reload fails.
            background.shutdown();
        }
        // A size of exactly one shows the override ran once and took the prepared language.
        assertEquals(1, handedOver.size());
        assertEquals(sequential.getLanguage().getLanguageData(), handedOver.get(0).getLanguageData());
        // "Spielen" comes from the de_de file and overrides the en_us "Play" for the same key.
        assertEquals("Spielen", handedOver.get(0).getOrDefault("menu.play", null));
        assertEquals(sequential.getLanguages(), async.getLanguages());
    }

    @Test
    void aFailedPreparationStillPassesTheBarrierAndLeavesTheLoadToTheManager() throws Throwable {
        // The local host class stands in for a mixed-in manager: its preparation always throws,
        // and the run hook checks that the failure arrives as a null preparation and then runs the
        // task anyway.
        class FailingHost extends LanguageManager implements AsyncLanguageReload.PreparedHost {
            FailingHost() {
                super("de_de");
            }

            @Override
            public AsyncLanguageReload.PreparedLanguage lightspeed$prepareLanguage(ResourceManager manager, String code) {
                throw new IllegalStateException("broken pack");
            }

            @Override
            public void lightspeed$runWithPreparedLanguage(AsyncLanguageReload.PreparedLanguage prepared, Runnable task) {
                assertNull(prepared);
                task.run();
            }
        }
        Executor direct = Runnable::run;
        // The listener's own work, as SimpleReloadInstance's state factory starts it: through the barrier,
        // then applied on the game executor.
        Operation<CompletableFuture<?>> listenerReload = args -> ((PreparableReloadListener.PreparationBarrier) args[1])
                .wait("prepared").thenApplyAsync(prepared -> prepared + " and applied", (Executor) args[5]);
        // The mixin method is called on an empty anonymous implementation, with direct executors
        // so that every stage completes on this thread.
        Object reload = MixinTestLoader.call(new LanguageReloadInstanceMixin() {}, "lightspeed$prepareLanguageAsync",
                null, PASSING, packs(), new FailingHost(), direct, direct, listenerReload);
        // This value can only come from listenerReload, so the failed preparation neither blocked
        // the barrier nor replaced the listener's future.
        assertEquals("prepared and applied", ((CompletableFuture<?>) reload).get(10, TimeUnit.SECONDS));
    }

    @Test
    void preparedLanguageMatchesOnlyTheSameOrderAndDirection() {
        // The other components are null or empty here because only the order and the direction
        // flag take part in matching.
        AsyncLanguageReload.PreparedLanguage prepared = new AsyncLanguageReload.PreparedLanguage(
                null, "de_de", Map.of(), List.of("en_us", "de_de"), false, null);
        assertTrue(prepared.matchesOrder(List.of("en_us", "de_de"), false));
        assertFalse(prepared.matchesOrder(List.of("de_de", "en_us"), false));
        assertFalse(prepared.matchesOrder(List.of("en_us", "de_de"), true));
    }
}
