/*
 * For every snapshot type except FULL, this replaces NeoForge's RegistryManager.takeSnapshot. Each
 * built-in registry becomes a RegistrySnapshot keyed by the registry's location. For
 * SYNC_TO_CLIENT, only registries whose doesSync is true are included. FULL snapshots fall through
 * to the original method.
 */
package com.nordetix.lightspeed.mixin.registry;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.RegistryManager;
import net.neoforged.neoforge.registries.RegistrySnapshot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Takes non-full registry snapshots in parallel via Stream.parallel() + Collectors.toConcurrentMap,
// then copies the result into a plain HashMap.
@Mixin(value = RegistryManager.class, remap = false)
public abstract class RegistryManagerMixin {
    /**
     * cancellable allows setReturnValue to skip the original body, and require = 0 keeps a missing
     * target from failing startup.
     */
    @Inject(method = "takeSnapshot(Lnet/neoforged/neoforge/registries/RegistryManager$SnapshotType;)Ljava/util/Map;", at = @At("HEAD"), cancellable = true, require = 0)
    private static void lightspeed$parallelTakeSnapshot(
            RegistryManager.SnapshotType snapshotType,
            CallbackInfoReturnable<Map<ResourceLocation, RegistrySnapshot>> cir
    ) {
        // FULL snapshots are left entirely to the original method.
        if (snapshotType == RegistryManager.SnapshotType.FULL) return;

        // Collectors.toConcurrentMap throws IllegalStateException if two registries yield the same
        // location key.
        Map<ResourceLocation, RegistrySnapshot> snapshot = BuiltInRegistries.REGISTRY.stream()
                .filter(reg -> snapshotType != RegistryManager.SnapshotType.SYNC_TO_CLIENT || reg.doesSync())
                .parallel()
                .collect(Collectors.toConcurrentMap(
                        reg -> reg.key().location(),
                        reg -> new RegistrySnapshot(reg, false)));
        // Setting the return value cancels the original method, so callers receive this copy in
        // place of its result.
        cir.setReturnValue(new HashMap<>(snapshot));
    }
}
