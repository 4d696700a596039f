/*
 * Static helpers for walking ASM instruction lists. One gathers the labels that control flow
 * refers to; the other two step over pseudo-nodes such as labels, line numbers and frames to reach
 * the nearest real instruction.
 */
package com.nordetix.lightspeed.startup.bootstrap.transform;

import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;

/** ASM helpers shared across the startup module's bytecode transformers. */
public final class TransformAsmHelper {
    private TransformAsmHelper() {
    }

    /** Labels referenced by {@code method}'s try/catch blocks, jumps and switches. */
    public static Set<LabelNode> collectControlFlowLabels(MethodNode method) {
        Set<LabelNode> labels = new HashSet<>();
        // Start, end and handler labels are all added, since the try/catch table refers to each of
        // them.
        for (TryCatchBlockNode tcb : method.tryCatchBlocks) {
            labels.add(tcb.start);
            labels.add(tcb.end);
            labels.add(tcb.handler);
        }
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn instanceof JumpInsnNode jump) {
                labels.add(jump.label);
            } else if (insn instanceof TableSwitchInsnNode ts) {
                labels.add(ts.dflt);
                labels.addAll(ts.labels);
            } else if (insn instanceof LookupSwitchInsnNode ls) {
                labels.add(ls.dflt);
                labels.addAll(ls.labels);
            }
        }
        return labels;
    }

    public static AbstractInsnNode nextRealInsn(AbstractInsnNode node) {
        AbstractInsnNode next = node.getNext();
        // Pseudo-nodes report opcode -1 in ASM; the walk returns null if it runs off the end of
        // the list.
        while (next != null && next.getOpcode() == -1) {
            next = next.getNext();
        }
        return next;
    }

    public static AbstractInsnNode previousRealInsn(AbstractInsnNode node) {
        AbstractInsnNode prev = node.getPrevious();
        // The same walk going backwards; null means no real instruction comes before node, and
        // callers check for it.
        while (prev != null && prev.getOpcode() == -1) {
            prev = prev.getPrevious();
        }
        return prev;
    }
}
