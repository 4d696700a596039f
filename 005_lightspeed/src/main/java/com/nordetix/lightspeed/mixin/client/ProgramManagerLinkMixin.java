/*
 * Wraps the glLinkProgram call inside ProgramManager.linkShader. The program id and a callback
 * that performs the real link go to ShaderProgramSnapshot.linkOrRestore, which decides whether to
 * run that link.
 */
package com.nordetix.lightspeed.mixin.client;

import com.nordetix.lightspeed.client.cache.assets.ShaderProgramSnapshot;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.shaders.ProgramManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ProgramManager.class)
public abstract class ProgramManagerLinkMixin {
    @WrapOperation(
            method = "linkShader",
            at = @At(
                    value = "INVOKE",
                    remap = false,
                    target = "Lcom/mojang/blaze3d/platform/GlStateManager;glLinkProgram(I)V"
            )
    )
    private static void lightspeed$restoreOrLinkAttachedProgram(
            int programId,
            Operation<Void> original
    ) {
        // The wrapper never calls the original link itself. It happens only if linkOrRestore
        // invokes this callback.
        ShaderProgramSnapshot.linkOrRestore(programId, () -> original.call(programId));
    }
}
