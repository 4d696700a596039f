/*
 * Puts a BootstrapHooks check at the start of applyIndexedObjectHolders, which returns early when
 * the hook handles the call and otherwise runs the method's own code. The class is read with
 * expanded frames, so the new branch target gets a full F_NEW frame. The writer recomputes only
 * the max stack and locals.
 */
package com.nordetix.lightspeed.bootstrap.transform.patch;

import com.nordetix.lightspeed.bootstrap.internal.asm.ClassReader;
import com.nordetix.lightspeed.bootstrap.internal.asm.ClassWriter;
import com.nordetix.lightspeed.bootstrap.internal.asm.Opcodes;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.ClassNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.FrameNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.InsnList;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.InsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.JumpInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.LabelNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.MethodInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.MethodNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.VarInsnNode;

/**
 * Lets BootstrapHooks take over the application of indexed object holders;
 * the original code runs only when the hook declines.
 */
public final class ObjectHolderInteropPatch {

    private ObjectHolderInteropPatch() {
        // Static-only bytecode patch.
    }

    public static byte[] apply(byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.EXPAND_FRAMES);
        // orElseThrow fails the whole transform when no method matches both the name and the
        // descriptor.
        MethodNode method = node.methods.stream()
            .filter(candidate -> candidate.name.equals("applyIndexedObjectHolders")
                && candidate.desc.equals("(Ljava/util/Set;Ljava/util/function/Predicate;)V"))
            .findFirst()
            .orElseThrow();

        LabelNode unscoped = new LabelNode();
        InsnList entry = new InsnList();
        // Slots 0 and 1 are the Set and Predicate, which implies a static method with no this
        // slot.
        entry.add(new VarInsnNode(Opcodes.ALOAD, 0));
        entry.add(new VarInsnNode(Opcodes.ALOAD, 1));
        entry.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
            "com/ccr4ft3r/lightspeed/bootstrap/runtime/BootstrapHooks", "tryDispatchObjectHolders",
            "(Ljava/util/Set;Ljava/util/function/Predicate;)Z", false));
        // A false result from the hook jumps to the untouched original code; true returns at once.
        entry.add(new JumpInsnNode(Opcodes.IFEQ, unscoped));
        entry.add(new InsnNode(Opcodes.RETURN));
        entry.add(unscoped);
        // Expanded frames need a full frame: two locals (Set, Predicate) and an empty stack, as at
        // method entry.
        entry.add(new FrameNode(Opcodes.F_NEW, 2, new Object[]{"java/util/Set", "java/util/function/Predicate"}, 0, null));
        // insert with no anchor prepends, so the check runs before any original instruction.
        method.instructions.insert(entry);
        // COMPUTE_MAXS covers the two extra stack slots the call needs; frames are not computed,
        // so the FrameNode above has to be correct.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }
}
