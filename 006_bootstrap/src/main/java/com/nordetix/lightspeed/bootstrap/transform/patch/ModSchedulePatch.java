/*
 * Rewrites a work manager's parallelExecutor so that the ForkJoinPool it constructs runs in FIFO
 * (asyncMode) order. It does this by swapping the constant pushed for the last constructor
 * argument.
 */
package com.nordetix.lightspeed.bootstrap.transform.patch;

import com.nordetix.lightspeed.bootstrap.internal.asm.Opcodes;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.AbstractInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.ClassNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.InsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.MethodInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.MethodNode;

/** Targeted schedule patches. */
public final class ModSchedulePatch {
    /**
     * Four-argument ForkJoinPool constructor: parallelism, thread factory, uncaught-exception
     * handler and the asyncMode boolean last.
     */
    private static final String FJP_INIT_DESC =
            "(ILjava/util/concurrent/ForkJoinPool$ForkJoinWorkerThreadFactory;"
                    + "Ljava/lang/Thread$UncaughtExceptionHandler;Z)V";

    private ModSchedulePatch() {}

    /**
     * Changes {@code parallelExecutor()}'s {@code ForkJoinPool} FIFO flag from
     * {@code ICONST_0} to {@code ICONST_1}.
     */
    public static byte[] workManagerFifo(byte[] bytes) {
        ClassNode classNode = AsmPatchSupport.read(bytes);
        MethodNode parallelExecutor = AsmPatchSupport.method(classNode, "parallelExecutor",
                "()Ljava/util/concurrent/Executor;");
        MethodInsnNode constructor = AsmPatchSupport.uniqueInvocation(parallelExecutor,
                Opcodes.INVOKESPECIAL, "java/util/concurrent/ForkJoinPool", "<init>", FJP_INIT_DESC);
        // The asyncMode argument is pushed last, so it is the nearest real instruction before the
        // invokespecial. Any other shape is rejected rather than patched blindly.
        AbstractInsnNode async = previousReal(constructor);
        if (async == null || async.getOpcode() != Opcodes.ICONST_0) {
            throw new IllegalStateException(
                    "expected ICONST_0 asyncMode before ForkJoinPool.<init>");
        }
        // Inserting before and then removing keeps the new constant in the same stack position.
        parallelExecutor.instructions.insertBefore(async, new InsnNode(Opcodes.ICONST_1));
        parallelExecutor.instructions.remove(async);
        return AsmPatchSupport.write(classNode);
    }

    /**
     * Skips pseudo-instructions such as labels, line numbers and frames, whose opcode is -1.
     * Returns null for null input or when no real instruction precedes.
     */
    private static AbstractInsnNode previousReal(AbstractInsnNode instruction) {
        AbstractInsnNode current = instruction == null ? null : instruction.getPrevious();
        while (current != null && current.getOpcode() < 0) {
            current = current.getPrevious();
        }
        return current;
    }
}
