/*
 * Runs the language reload in two stages: when GlobalCache is enabled, the language list and the
 * ClientLanguage are built on the background executor, and after the barrier they are applied on
 * the game executor. During that apply step the prepared result sits in a thread-local slot. The
 * two wrapped calls inside onResourceManagerReload take their results from that slot instead of
 * recomputing them. If the slot is empty, or the resource manager or selected code no longer
 * matches, each wrapped call runs the Vanilla operation. With the cache disabled, nothing is
 * prepared and the whole reload waits for the barrier and then runs onResourceManagerReload.
 */
package com.nordetix.lightspeed.mixin.client;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.client.resources.PreparedLanguageReload;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.client.resources.language.LanguageInfo;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Unit;
import net.minecraft.util.profiling.ProfilerFiller;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

// Defer reloads behind the barrier, but keep Vanilla selection and stage order.
@Mixin(LanguageManager.class)
public abstract class LanguageManagerMixin implements ResourceManagerReloadListener {
    /**
     * Holds a value only while the game-executor stage below runs onResourceManagerReload, so any
     * other call of that method on any thread finds it empty and takes the Vanilla path.
     */
    @Unique
    private final ThreadLocal<PreparedLanguageReload> lightspeed$preparedLanguage = new ThreadLocal<>();

    @Shadow @Final private static LanguageInfo DEFAULT_LANGUAGE;
    @Shadow private String currentCode;

    @Shadow
    private static Map<String, LanguageInfo> extractLanguages(Stream<PackResources> packResources) {
        throw new AssertionError();
    }

    @Shadow
    public abstract void onResourceManagerReload(ResourceManager resourceManager);

    // Prepare languages off-thread, then apply them in the listener stage.
    public CompletableFuture<Void> reload(PreparableReloadListener.PreparationBarrier backBarrier, ResourceManager prepareResourceManager, ProfilerFiller prepareProfiler, ProfilerFiller reloadProfiler, Executor backgroundExecutor, Executor gameExecutor) {
        // Disabled path: no work happens before the barrier; the ordinary listener runs afterwards
        // on the game executor, inside the same profiler tick and "listener" section as the
        // enabled path.
        if (!GlobalCache.isEnabled) {
            return backBarrier.wait(Unit.INSTANCE).thenRunAsync(() -> {
                reloadProfiler.startTick();
                reloadProfiler.push("listener");
                this.onResourceManagerReload(prepareResourceManager);
                reloadProfiler.pop();
                reloadProfiler.endTick();
            }, gameExecutor);
        }

        // Read once on the calling thread so the background task works from a fixed code; if
        // currentCode changes before the apply stage, lightspeed$getPreparedLanguage sees the
        // mismatch and the prepared data is ignored.
        String selectedCode = this.currentCode;
        return CompletableFuture.supplyAsync(() -> {
            Map<String, LanguageInfo> languages = extractLanguages(prepareResourceManager.listPacks());
            List<String> loadOrder = new ArrayList<>(2);
            boolean bidirectional = DEFAULT_LANGUAGE.bidirectional();
            loadOrder.add("en_us");
            // Example: with currentCode "fr_fr" and fr_fr present in the extracted map, the order
            // is [en_us, fr_fr] and fr_fr's bidirectional flag is used; with null, "en_us" or a
            // code missing from the map, the order stays [en_us] with the default language's flag.
            if (selectedCode != null && !"en_us".equals(selectedCode)) {
                LanguageInfo selected = languages.get(selectedCode);
                if (selected != null) {
                    loadOrder.add(selectedCode);
                    bidirectional = selected.bidirectional();
                }
            }
            ClientLanguage clientLanguage = ClientLanguage.loadFrom(prepareResourceManager, loadOrder, bidirectional);
            return new PreparedLanguageReload(prepareResourceManager, selectedCode, languages, loadOrder, bidirectional, clientLanguage);
        }, backgroundExecutor).thenCompose(backBarrier::wait).thenAcceptAsync(prepared -> {
            reloadProfiler.startTick();
            reloadProfiler.push("listener");
            // The earlier slot value is saved and put back in finally, so a nested apply on the
            // same thread leaves the outer prepared result intact and an exception cannot leave a
            // stale entry behind.
            PreparedLanguageReload previous = lightspeed$preparedLanguage.get();
            try {
                lightspeed$preparedLanguage.set(prepared);
                this.onResourceManagerReload(prepareResourceManager);
            } finally {
                if (previous == null) {
                    lightspeed$preparedLanguage.remove();
                } else {
                    lightspeed$preparedLanguage.set(previous);
                }
                reloadProfiler.pop();
                reloadProfiler.endTick();
            }
        }, gameExecutor);
    }

    /**
     * Returns the prepared result only when it was built for this exact resource manager instance
     * and the code now selected equals the captured one; any other case gives null, which sends
     * the callers to the Vanilla operation.
     */
    @Unique
    private PreparedLanguageReload lightspeed$getPreparedLanguage(ResourceManager resourceManager) {
        PreparedLanguageReload prepared = this.lightspeed$preparedLanguage.get();
        return prepared != null
                && prepared.resourceManager() == resourceManager
                && Objects.equals(prepared.selectedCode(), this.currentCode)
                ? prepared
                : null;
    }

    @WrapOperation(
            method = "onResourceManagerReload",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/resources/language/LanguageManager;extractLanguages(Ljava/util/stream/Stream;)Ljava/util/Map;")
    )
    private Map<String, LanguageInfo> lightspeed$reuseExtractedLanguages(
            Stream<PackResources> packStream,
            Operation<Map<String, LanguageInfo>> original,
            @Local(argsOnly = true) ResourceManager resourceManager
    ) {
        // On a match the map built off-thread is returned and the pack stream goes unused.
        PreparedLanguageReload prepared = lightspeed$getPreparedLanguage(resourceManager);
        if (prepared != null) {
            return prepared.languages();
        }

        return original.call(packStream);
    }

    @WrapOperation(
            method = "onResourceManagerReload",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/resources/language/ClientLanguage;loadFrom(Lnet/minecraft/server/packs/resources/ResourceManager;Ljava/util/List;Z)Lnet/minecraft/client/resources/language/ClientLanguage;")
    )
    private ClientLanguage lightspeed$reuseClientLanguage(
            ResourceManager resourceManager,
            List<String> loadOrder,
            boolean bidirectional,
            Operation<ClientLanguage> original
    ) {
        PreparedLanguageReload prepared = lightspeed$getPreparedLanguage(resourceManager);
        // Vanilla builds its own load order and flag inside onResourceManagerReload, so the
        // prepared language is reused only if both equal what was prepared; any difference falls
        // back to a fresh loadFrom.
        if (prepared != null && prepared.bidirectional() == bidirectional && prepared.loadOrder().equals(loadOrder)) {
            return prepared.clientLanguage();
        }

        return original.call(resourceManager, loadOrder, bidirectional);
    }
}
