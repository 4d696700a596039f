/*
 * Hooks two static GlStateManager calls at their start, so ShaderProgramSnapshot sees each
 * attribute binding and each program deletion before the GL call runs.
 */
package com.nordetix.lightspeed.mixin.client;

import com.nordetix.lightspeed.client.cache.assets.ShaderProgramSnapshot;
import com.mojang.blaze3d.platform.GlStateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GlStateManager.class, remap = false)
public abstract class GlStateManagerShaderStateMixin {

    @Inject(method = "_glBindAttribLocation(IILjava/lang/CharSequence;)V", at = @At("HEAD"))
    private static void lightspeed$recordBindAttribLocation(int program, int index, CharSequence name, CallbackInfo ci) {
        // Records the binding before GL applies it, so the snapshot already holds it when the
        // program is later linked.
        ShaderProgramSnapshot.recordBoundAttribute(program, index, name);
    }

    @Inject(method = "glDeleteProgram(I)V", at = @At("HEAD"))
    private static void lightspeed$forgetDeletedProgram(int program, CallbackInfo ci) {
        // Dropping the state on delete matters because GL may hand the same program id to a later
        // program.
        ShaderProgramSnapshot.forgetProgram(program);
    }
}
