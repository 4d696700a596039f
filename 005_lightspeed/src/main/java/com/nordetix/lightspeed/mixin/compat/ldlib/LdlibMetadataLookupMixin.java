/*
 * Changes LDLMetadataSection.getMetadata so that an empty Optional at its second get() call yields
 * the method's own missing-metadata local instead of throwing. The first handler runs at the
 * isPresent() check and stores that local in a @Share slot. The second handler, in the same
 * invocation, reads it back. Both require = 1, so the mixin fails if either point cannot be found.
 */
package com.nordetix.lightspeed.mixin.compat.ldlib;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.injection.callback.LocalCapture;

@Pseudo
@Mixin(
        targets = "com.lowdragmc.lowdraglib.client.model.custommodel.LDLMetadataSection",
        remap = false
)
public abstract class LdlibMetadataLookupMixin {
    @Inject(
            method = "getMetadata(Lnet/minecraft/resources/ResourceLocation;)Lcom/lowdragmc/lowdraglib/client/model/custommodel/LDLMetadataSection;",
            locals = LocalCapture.CAPTURE_FAILHARD,
            remap = false,
            require = 1,
            at = @At(value = "INVOKE", target = "Ljava/util/Optional;isPresent()Z")
    )
    private static void lightspeed$captureMissingMetadata(
            ResourceLocation texture,
            CallbackInfoReturnable<Object> callback,
            @Coerce Object missing,
            Optional<?> resource,
            @Share("lightspeed$missingLdlMetadata") LocalRef<Object> missingRef
    ) {
        missingRef.set(missing);
    }

    @WrapOperation(
            method = "getMetadata(Lnet/minecraft/resources/ResourceLocation;)Lcom/lowdragmc/lowdraglib/client/model/custommodel/LDLMetadataSection;",
            remap = false,
            require = 1,
            at = @At(value = "INVOKE", ordinal = 1, target = "Ljava/util/Optional;get()Ljava/lang/Object;")
    )
    private static Object lightspeed$readMetadataSection(
            Optional<?> section,
            Operation<Object> original,
            @Share("lightspeed$missingLdlMetadata") LocalRef<Object> missingRef
    ) {
        // Optional.get() throws NoSuchElementException when empty, so the captured missing value
        // is returned in its place. A present section goes through the original call unchanged. If
        // the capture handler has not run earlier in this invocation, the shared slot still holds
        // null.
        return section.isEmpty() ? missingRef.get() : original.call(section);
    }
}
