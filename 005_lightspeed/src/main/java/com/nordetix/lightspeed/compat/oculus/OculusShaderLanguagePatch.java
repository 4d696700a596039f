/*
 * Rewrites the bytecode of a target class in place. It scans the methods that MixinMerged marks as
 * coming from the mixin named in OCULUS_MIXIN, keeping only those that read the target's static
 * List field languageCodes. Among these it picks the String-to-String lookup method
 * iris$lookupOverriddenEntry and a static method with the LOAD_CALLBACK descriptor. Only if both
 * are found, it marks the static method synchronized. It then changes the lookup's field read so
 * that the list passes through the target's instance method lightspeed$shaderLanguageOrder before
 * use.
 */
package com.nordetix.lightspeed.compat.oculus;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;
import org.spongepowered.asm.util.Annotations;

public final class OculusShaderLanguagePatch {
    private static final String OCULUS_MIXIN =
        "net.irisshaders.iris.mixin.MixinClientLanguage";
    /**
     * Descriptor of a void method taking a ResourceManager, a List, a boolean and a
     * CallbackInfoReturnable.
     */
    private static final String LOAD_CALLBACK =
            "(Lnet/minecraft/server/packs/resources/ResourceManager;Ljava/util/List;ZLorg/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable;)V";

    private OculusShaderLanguagePatch() {}

    public static void apply(ClassNode target) {
        MethodNode lookup = null;
        FieldInsnNode lookupOrder = null;
        MethodNode writer = null;
        for (MethodNode method : target.methods) {
            AnnotationNode merged = Annotations.getVisible(method, MixinMerged.class);
            Object mixin = Annotations.getValue(merged, "mixin");
            // The constant is on the left, so methods with no MixinMerged annotation or no mixin
            // value compare unequal and are skipped.
            if (!OCULUS_MIXIN.equals(mixin)) continue;
            for (var iterator = method.instructions.iterator(); iterator.hasNext(); ) {
                AbstractInsnNode instruction = iterator.next();
                if (!(instruction instanceof FieldInsnNode field)
                        || field.getOpcode() != Opcodes.GETSTATIC
                        || !field.owner.equals(target.name)
                        || !field.name.equals("languageCodes")
                        || !field.desc.equals("Ljava/util/List;")) continue;
                // If the lookup method reads the field more than once, each match overwrites
                // lookupOrder, so only the last read is rewritten.
                if (method.name.equals("iris$lookupOverriddenEntry")
                        && method.desc.equals("(Ljava/lang/String;)Ljava/lang/String;")) {
                    lookup = method;
                    lookupOrder = field;
                } else if ((method.access & Opcodes.ACC_STATIC) != 0
                        && method.desc.equals(LOAD_CALLBACK)) {
                    writer = method;
                }
            }
        }
        // The class is left untouched unless both methods were found.
        if (lookup == null || writer == null) return;
        // ACC_SYNCHRONIZED on a static method locks the class object for the whole call.
        writer.access |= Opcodes.ACC_SYNCHRONIZED;
        // Pushing this before the GETSTATIC leaves the stack as this, list; the call inserted
        // after it consumes both and leaves the returned list in the original's place.
        lookup.instructions.insertBefore(lookupOrder, new VarInsnNode(Opcodes.ALOAD, 0));
        lookup.instructions.insert(lookupOrder, new MethodInsnNode(
                Opcodes.INVOKESPECIAL,
                target.name,
                "lightspeed$shaderLanguageOrder",
                "(Ljava/util/List;)Ljava/util/List;",
            false));
        // The extra this reference makes the operand stack one slot deeper at that point.
        lookup.maxStack++;
    }
}
