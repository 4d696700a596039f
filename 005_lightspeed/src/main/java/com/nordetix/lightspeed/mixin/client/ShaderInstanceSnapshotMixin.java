/*
 * Inside the ShaderInstance constructor, the vertex and fragment compiles are put off and dummy
 * programs are returned, provided a source digest exists for each. At linkShader, a stored program
 * for both digests is restored if possible. Otherwise both programs are compiled through the saved
 * operations, linked, and captured for later. The deferred state lives in instance fields between
 * the two wrappers and assumes the vertex getOrCreate runs before the fragment one, both before
 * linkShader. Subclasses and unsupported setups run Vanilla throughout.
 */
package com.nordetix.lightspeed.mixin.client;

import com.nordetix.lightspeed.client.cache.assets.ShaderProgramSnapshot;
import com.nordetix.lightspeed.client.cache.assets.ShaderSourceIdentity;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.shaders.Program;
import com.mojang.blaze3d.shaders.Shader;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/** Defer shader compilation so a linked program can be restored from a snapshot instead. */
@Mixin(ShaderInstance.class)
public abstract class ShaderInstanceSnapshotMixin {
    /**
     * Passed to both restore and capture, alongside the two digests.
     */
    @Shadow @Final private VertexFormat vertexFormat;
    @Shadow @Final @Mutable private Program vertexProgram;
    @Shadow @Final @Mutable private Program fragmentProgram;

    /**
     * Set by the getOrCreate wrapper and read once by the linkShader wrapper; the fragment fields
     * are filled only when the vertex ones are.
     */
    @Unique private ResourceProvider lightspeed$provider;
    @Unique private String lightspeed$vertexName;
    @Unique private String lightspeed$vertexDigest;
    @Unique private Operation<Program> lightspeed$vertexOp;
    @Unique private String lightspeed$fragmentName;
    @Unique private String lightspeed$fragmentDigest;
    @Unique private Operation<Program> lightspeed$fragmentOp;

    @WrapOperation(
            method = "<init>(Lnet/minecraft/server/packs/resources/ResourceProvider;Lnet/minecraft/resources/ResourceLocation;Lcom/mojang/blaze3d/vertex/VertexFormat;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/ShaderInstance;getOrCreate(Lnet/minecraft/server/packs/resources/ResourceProvider;Lcom/mojang/blaze3d/shaders/Program$Type;Ljava/lang/String;)Lcom/mojang/blaze3d/shaders/Program;")
    )
    private Program lightspeed$deferShaderCompilation(
            ResourceProvider provider, Program.Type type, String name, Operation<Program> original) {
        // The exact-class check leaves any subclass of ShaderInstance on the Vanilla compile and
        // link path.
        if (((Object) this).getClass() != ShaderInstance.class || !ShaderProgramSnapshot.supported()) {
            return original.call(provider, type, name);
        }

        if (type == Program.Type.VERTEX) {
            // A null digest means there is no source identity to match a snapshot, so the program
            // is compiled straight away.
            String digest = ShaderSourceIdentity.rawDigest(provider, type, name);
            if (digest == null) {
                return original.call(provider, type, name);
            }

            // The provider and the original operation are kept so the real compile can still
            // happen at link time.
            lightspeed$provider = provider;
            lightspeed$vertexName = name;
            lightspeed$vertexDigest = digest;
            lightspeed$vertexOp = original;
            return ShaderProgramSnapshot.createDummyProgram(type, name);
        }
        // The fragment is deferred only if the vertex was; otherwise lightspeed$vertexDigest is
        // null and it compiles now.
        if (type == Program.Type.FRAGMENT && lightspeed$vertexDigest != null) {
            String digest = ShaderSourceIdentity.rawDigest(provider, type, name);
            if (digest == null) {
                // With no fragment digest, no snapshot can match, so the deferred vertex is
                // compiled now and written over the dummy. The state is then cleared so linkShader
                // takes the Vanilla path.
                vertexProgram = lightspeed$vertexOp.call(
                        lightspeed$provider, Program.Type.VERTEX, lightspeed$vertexName);
                lightspeed$clearDeferred();
                return original.call(provider, type, name);
            }

            lightspeed$fragmentName = name;
            lightspeed$fragmentDigest = digest;
            lightspeed$fragmentOp = original;
            return ShaderProgramSnapshot.createDummyProgram(type, name);
        }
        // Any other program type, or a fragment arriving without a deferred vertex, passes
        // straight through.
        return original.call(provider, type, name);
    }

    @WrapOperation(
            method = "<init>(Lnet/minecraft/server/packs/resources/ResourceProvider;Lnet/minecraft/resources/ResourceLocation;Lcom/mojang/blaze3d/vertex/VertexFormat;)V",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/shaders/ProgramManager;linkShader(Lcom/mojang/blaze3d/shaders/Shader;)V")
    )
    private void lightspeed$restoreProgramBinary(Shader shader, Operation<Void> original) {
        // Both digests are needed to find a snapshot; with either missing, the stale state is
        // cleared and Vanilla links normally.
        if (lightspeed$vertexDigest == null || lightspeed$fragmentDigest == null) {
            lightspeed$clearDeferred();
            original.call(shader);
            return;
        }

        String vertexDigest = lightspeed$vertexDigest;
        String fragmentDigest = lightspeed$fragmentDigest;
        ResourceProvider provider = lightspeed$provider;
        String vertexName = lightspeed$vertexName;
        String fragmentName = lightspeed$fragmentName;
        Operation<Program> vertexOp = lightspeed$vertexOp;
        Operation<Program> fragmentOp = lightspeed$fragmentOp;
        // The state is copied to locals and cleared first, so the fields are empty after this call
        // whichever branch returns.
        lightspeed$clearDeferred();

        // On a hit, the dummies are replaced with restored programs and no compile or link takes
        // place.
        if (ShaderProgramSnapshot.restoreRaw(shader, vertexDigest, fragmentDigest, vertexFormat)) {
            vertexProgram = ShaderProgramSnapshot.createRestoredProgram(Program.Type.VERTEX, vertexName);
            fragmentProgram = ShaderProgramSnapshot.createRestoredProgram(Program.Type.FRAGMENT, fragmentName);
            return;
        }

        // On a miss, both programs are compiled now; prepareCapture runs before the link and
        // captureRaw after it, using the same digests and vertex format that the restore tried.
        vertexProgram = vertexOp.call(provider, Program.Type.VERTEX, vertexName);
        fragmentProgram = fragmentOp.call(provider, Program.Type.FRAGMENT, fragmentName);
        ShaderProgramSnapshot.prepareCapture(shader);
        original.call(shader);
        ShaderProgramSnapshot.captureRaw(shader, vertexDigest, fragmentDigest, vertexFormat);
    }

    /**
     * Resets all seven deferred fields together so no provider, name, digest or operation is
     * carried into a later step.
     */
    @Unique
    private void lightspeed$clearDeferred() {
        lightspeed$provider = null;
        lightspeed$vertexName = null;
        lightspeed$vertexDigest = null;
        lightspeed$vertexOp = null;
        lightspeed$fragmentName = null;
        lightspeed$fragmentDigest = null;
        lightspeed$fragmentOp = null;
    }
}
