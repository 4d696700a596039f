/*
 * Rewrites one string-interning method of a single target class so that its body is a map lookup
 * followed by `putIfAbsent`, with no other logic. `targetClassNames` picks the class by its dotted
 * name. `transform` then finds the method by exact name and descriptor. It replaces the method's
 * whole instruction list only when the original body reads the expected static map field. When
 * either check fails, the class is returned unchanged.
 */
package com.nordetix.lightspeed.startup.bootstrap.transform.compat;

import com.nordetix.lightspeed.startup.bootstrap.transform.CompatClassTransformer;

import cpw.mods.modlauncher.api.ITransformerVotingContext;

import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class DeduplicatorTransformer extends CompatClassTransformer {
    /**
     * The dotted form is what `targetClassNames` reports, while the slash-separated internal form
     * is what bytecode owner fields hold.
     */
    private static final String TARGET = "malte0811.ferritecore.impl.Deduplicator";
    private static final String TARGET_INTERNAL = "malte0811/ferritecore/impl/Deduplicator";
    private static final String METHOD_NAME = "deduplicateVariant";
    private static final String METHOD_DESC = "(Ljava/lang/String;)Ljava/lang/String;";
    private static final String VARIANTS_FIELD = "VARIANT_IDENTITIES";

    @Override
    public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
        MethodNode method = findTargetMethod(input);
        // The field check confirms that the static map the new body reads is really present, so a
        // class with a different shape is left as it was.
        if (method == null || !hasVariantMapField(method)) {
            return input;
        }
        LabelNode missLabel = new LabelNode();
        LabelNode returnArgLabel = new LabelNode();
        InsnList rewritten = new InsnList();
        // The new body treats slot 0 as the String argument, which holds only for a static method:
        // `map.get(arg)` is cast to String and kept in local 1.
        rewritten.add(new FieldInsnNode(Opcodes.GETSTATIC, TARGET_INTERNAL, VARIANTS_FIELD, "Ljava/util/Map;"));
        rewritten.add(new VarInsnNode(Opcodes.ALOAD, 0));
        rewritten.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/Map", "get",
                "(Ljava/lang/Object;)Ljava/lang/Object;", true));
        rewritten.add(new TypeInsnNode(Opcodes.CHECKCAST, "java/lang/String"));
        rewritten.add(new VarInsnNode(Opcodes.ASTORE, 1));
        rewritten.add(new VarInsnNode(Opcodes.ALOAD, 1));
        // A hit returns the stored instance, so equal strings share one object; a miss falls
        // through to insertion.
        rewritten.add(new JumpInsnNode(Opcodes.IFNULL, missLabel));
        rewritten.add(new VarInsnNode(Opcodes.ALOAD, 1));
        rewritten.add(new InsnNode(Opcodes.ARETURN));
        rewritten.add(missLabel);
        // Local 1 now holds a String, so the frame at the branch target appends one String local
        // to the method's initial frame.
        rewritten.add(new FrameNode(Opcodes.F_APPEND, 1, new Object[]{"java/lang/String"}, 0, null));
        rewritten.add(new FieldInsnNode(Opcodes.GETSTATIC, TARGET_INTERNAL, VARIANTS_FIELD, "Ljava/util/Map;"));
        rewritten.add(new VarInsnNode(Opcodes.ALOAD, 0));
        rewritten.add(new VarInsnNode(Opcodes.ALOAD, 0));
        // Both key and value are the argument itself, so the map stores each variant mapped to
        // itself and `putIfAbsent` returns any value another caller stored first.
        rewritten.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/Map", "putIfAbsent",
                "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", true));
        rewritten.add(new TypeInsnNode(Opcodes.CHECKCAST, "java/lang/String"));
        rewritten.add(new VarInsnNode(Opcodes.ASTORE, 2));
        rewritten.add(new VarInsnNode(Opcodes.ALOAD, 2));
        // For example, with an empty map and argument "a=1", `get` and `putIfAbsent` both return
        // null, so the argument is returned and is now the shared instance for later equal
        // strings.
        rewritten.add(new JumpInsnNode(Opcodes.IFNULL, returnArgLabel));
        rewritten.add(new VarInsnNode(Opcodes.ALOAD, 2));
        rewritten.add(new InsnNode(Opcodes.ARETURN));
        rewritten.add(returnArgLabel);
        // This second append adds local 2, giving two String locals past the argument at this
        // target.
        rewritten.add(new FrameNode(Opcodes.F_APPEND, 1, new Object[]{"java/lang/String"}, 0, null));
        rewritten.add(new VarInsnNode(Opcodes.ALOAD, 0));
        rewritten.add(new InsnNode(Opcodes.ARETURN));

        method.instructions.clear();
        method.instructions.add(rewritten);
        // The old try/catch ranges and local-variable entries point at labels that were just
        // removed, so they are dropped together with the body.
        if (method.tryCatchBlocks != null) {
            method.tryCatchBlocks.clear();
        }
        if (method.localVariables != null) {
            method.localVariables.clear();
        }
        // Three stack slots cover map, key and value for `putIfAbsent`; three locals cover the
        // argument plus the two temporaries.
        method.maxStack = Math.max(method.maxStack, 3);
        method.maxLocals = Math.max(method.maxLocals, 3);
        return input;
    }

    @Override
    protected Set<String> targetClassNames() {
        return Set.of(TARGET);
    }

    /**
     * Returns the first method whose name and descriptor both match, or null when none does.
     */
    private static MethodNode findTargetMethod(ClassNode input) {
        for (MethodNode method : input.methods) {
            if (METHOD_NAME.equals(method.name) && METHOD_DESC.equals(method.desc)) {
                return method;
            }
        }
        return null;
    }

    private static boolean hasVariantMapField(MethodNode method) {
        // Scans for any GETSTATIC of the map field with owner, name and `Map` descriptor all
        // matching.
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn instanceof FieldInsnNode field
                    && field.getOpcode() == Opcodes.GETSTATIC
                    && TARGET_INTERNAL.equals(field.owner)
                    && VARIANTS_FIELD.equals(field.name)
                    && "Ljava/util/Map;".equals(field.desc)) {
                return true;
            }
        }
        return false;
    }
}
