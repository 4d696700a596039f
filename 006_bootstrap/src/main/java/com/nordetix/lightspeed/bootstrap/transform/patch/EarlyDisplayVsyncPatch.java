/*
 * Turns vertical sync off by rewriting each call GLFW.glfwSwapInterval(1) in the class into
 * glfwSwapInterval(0).
 */
package com.nordetix.lightspeed.bootstrap.transform.patch;

import com.nordetix.lightspeed.bootstrap.internal.asm.tree.AbstractInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.ClassNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.InsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.MethodInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.MethodNode;

import static com.nordetix.lightspeed.bootstrap.internal.asm.Opcodes.*;

public final class EarlyDisplayVsyncPatch {

    private EarlyDisplayVsyncPatch() {
    }

    /**
     * Only a constant 1 pushed directly before the call matches; an interval in a variable or
     * computed value is left alone. If nothing matched, the original array is returned unchanged.
     */
    public static byte[] apply(byte[] bytes) {
        ClassNode node = AsmPatchSupport.read(bytes);
        boolean changed = false;
        for (MethodNode method : node.methods) {
            AbstractInsnNode insn = method.instructions.getFirst();
            while (insn != null) {
                // next is saved before any edit because remove(insn) detaches insn, and walking on
                // from it would end the scan early.
                AbstractInsnNode next = insn.getNext();
                // Turns glfwSwapInterval(1) into glfwSwapInterval(0)
                if (insn.getOpcode() == ICONST_1) {
                    if (next instanceof MethodInsnNode call
                            && call.getOpcode() == INVOKESTATIC
                            && "org/lwjgl/glfw/GLFW".equals(call.owner)
                            && "glfwSwapInterval".equals(call.name)
                            && "(I)V".equals(call.desc)) {
                        // Inserting before removing puts ICONST_0 at the exact spot ahead of the
                        // call.
                        method.instructions.insertBefore(insn, new InsnNode(ICONST_0));
                        method.instructions.remove(insn);
                        changed = true;
                    }
                }
                insn = next;
            }
        }
        return changed ? AsmPatchSupport.write(node) : bytes;
    }
}
