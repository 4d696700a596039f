/*
 * Splits FML's mod-transition wait so that a BootstrapHooks method can run it, and adds
 * BootstrapHooks calls to the synchronous executor's task deque. modLoader moves the whole body of
 * waitForTransition into a new private synthetic method, then rewrites waitForTransition to choose
 * between calling that method directly and passing it as a Runnable. syncExecutor reroutes the
 * deque poll in driveOne to a hook and signals a hook after each addLast in execute. Both methods
 * take class bytes and return rewritten bytes through AsmPatchSupport.
 */
package com.nordetix.lightspeed.bootstrap.transform.patch;

import com.nordetix.lightspeed.bootstrap.internal.asm.Handle;
import com.nordetix.lightspeed.bootstrap.internal.asm.Opcodes;
import com.nordetix.lightspeed.bootstrap.internal.asm.Type;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.ClassNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.FieldInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.FrameNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.InsnList;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.InsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.InvokeDynamicInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.JumpInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.LabelNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.MethodInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.MethodNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.VarInsnNode;

import java.util.ArrayList;

/**
 * Byte-code patches for FML's driven mod loading queue.
 */
public final class LoadingQueuePatch {

    /**
     * Internal name of the executor type whose selfDriven() decides which path the rewritten wait
     * takes.
     */
    private static final String DRIVEN = "net/minecraftforge/fml/ModWorkManager$DrivenExecutor";
    /**
     * Descriptor of waitForTransition, shared by the new body method so the moved instructions see
     * the same four parameter slots.
     */
    private static final String WAIT_DESCRIPTOR = "(Lnet/minecraftforge/fml/IModLoadingState;Lnet/minecraftforge/fml/ModWorkManager$DrivenExecutor;Ljava/lang/Runnable;Ljava/util/concurrent/CompletableFuture;)V";
    /**
     * Field descriptor of the executor's tasks deque, used to load it in execute.
     */
    private static final String DEQUE = "Ljava/util/concurrent/ConcurrentLinkedDeque;";

    private LoadingQueuePatch() {
        // Static-only bytecode patches.
    }

    public static byte[] modLoader(byte[] bytes) {
        ClassNode node = AsmPatchSupport.read(bytes);

        // Move the original body of waitForTransition into a synthetic private method.
        MethodNode wait = AsmPatchSupport.method(node, "waitForTransition", WAIT_DESCRIPTOR);
        // The instruction list and try/catch blocks are moved, not copied, so the labels they
        // reference stay consistent within one method.
        MethodNode body = new MethodNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC, "lightspeed$waitForModTransition", WAIT_DESCRIPTOR, null, null);
        body.instructions = wait.instructions;
        body.tryCatchBlocks = wait.tryCatchBlocks;
        body.localVariables = wait.localVariables;
        body.visibleLocalVariableAnnotations = wait.visibleLocalVariableAnnotations;
        body.invisibleLocalVariableAnnotations = wait.invisibleLocalVariableAnnotations;
        // The original limits still fit the moved code because its instructions are unchanged.
        body.maxLocals = wait.maxLocals;
        body.maxStack = wait.maxStack;
        node.methods.add(body);

        // Self-driven executors run the original body directly; otherwise it is handed to BootstrapHooks as a Runnable.
        wait.instructions = new InsnList();
        // The old try/catch blocks and local tables point at labels that now belong to body, so
        // they must be cleared here.
        wait.tryCatchBlocks = new ArrayList<>();
        wait.localVariables = null;
        wait.visibleLocalVariableAnnotations = null;
        wait.invisibleLocalVariableAnnotations = null;
        LabelNode scoped = new LabelNode();
        InsnList code = wait.instructions;
        // Local 2 is the executor argument; local 0 is this, because body is called with
        // INVOKESPECIAL on the instance.
        code.add(new VarInsnNode(Opcodes.ALOAD, 2));
        code.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, DRIVEN, "selfDriven", "()Z", true));
        code.add(new JumpInsnNode(Opcodes.IFEQ, scoped));
        loadArguments(code);
        code.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, node.name, body.name, body.desc, false));
        code.add(new InsnNode(Opcodes.RETURN));
        code.add(scoped);
        // F_SAME: at the jump target the locals are the untouched parameters and the stack is
        // empty.
        code.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
        // The future (local 4) goes under the Runnable so the stack matches the hook's
        // (CompletableFuture, Runnable) order.
        code.add(new VarInsnNode(Opcodes.ALOAD, 4));
        loadArguments(code);
        Handle metafactory = new Handle(
            Opcodes.H_INVOKESTATIC,
            "java/lang/invoke/LambdaMetafactory",
            "metafactory",
            "(Ljava/lang/invoke/MethodHandles$Lookup;" +
                "Ljava/lang/String;" +
                "Ljava/lang/invoke/MethodType;" +
                "Ljava/lang/invoke/MethodType;" +
                "Ljava/lang/invoke/MethodHandle;" +
                "Ljava/lang/invoke/MethodType;" +
                ")Ljava/lang/invoke/CallSite;",
            false
        );
        // Builds the lambda factory type from the owner plus the four parameters, e.g. "(LOwner;"
        // + "Lnet/...IModLoadingState;...CompletableFuture;)" + "Ljava/lang/Runnable;", since
        // substring strips the leading "(" and trailing "V".
        String captured = "(L" + node.name + ";" + WAIT_DESCRIPTOR.substring(1, WAIT_DESCRIPTOR.length() - 1) + "Ljava/lang/Runnable;";
        // The resulting Runnable captures this and all four arguments and calls body through an
        // INVOKESPECIAL handle, which a private method needs.
        code.add(new InvokeDynamicInsnNode("run", captured, metafactory,
            Type.getMethodType("()V"),
            new Handle(Opcodes.H_INVOKESPECIAL, node.name, body.name, body.desc, false),
            Type.getMethodType("()V")));
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
            "com/ccr4ft3r/lightspeed/bootstrap/runtime/BootstrapHooks", "waitForModTransition",
            "(Ljava/util/concurrent/CompletableFuture;Ljava/lang/Runnable;)V", false));
        code.add(new InsnNode(Opcodes.RETURN));

        return AsmPatchSupport.write(node);
    }

    public static byte[] syncExecutor(byte[] bytes) {
        ClassNode node = AsmPatchSupport.read(bytes);
        MethodNode drive = AsmPatchSupport.method(node, "driveOne", "()Z");
        // The deque receiver already on the stack becomes the static hook's single argument, and
        // the hook returns Object, so the stack shape around the call is unchanged.
        MethodInsnNode poll = AsmPatchSupport.uniqueInvocation(drive, Opcodes.INVOKEVIRTUAL, "java/util/concurrent/ConcurrentLinkedDeque", "pollFirst", "()Ljava/lang/Object;");
        poll.setOpcode(Opcodes.INVOKESTATIC);
        poll.owner = "com/ccr4ft3r/lightspeed/bootstrap/runtime/BootstrapHooks";
        poll.name = "pollModLoadingTask";
        poll.desc = "(Ljava/util/concurrent/ConcurrentLinkedDeque;)Ljava/lang/Object;";
        poll.itf = false;

        MethodNode execute = AsmPatchSupport.method(node, "execute", "(Ljava/lang/Runnable;)V");
        MethodInsnNode enqueue = AsmPatchSupport.uniqueInvocation(execute, Opcodes.INVOKEVIRTUAL, "java/util/concurrent/ConcurrentLinkedDeque", "addLast", "(Ljava/lang/Object;)V");
        InsnList signal = new InsnList();
        signal.add(new VarInsnNode(Opcodes.ALOAD, 0));
        signal.add(new FieldInsnNode(Opcodes.GETFIELD, node.name, "tasks", DEQUE));
        signal.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
            "com/ccr4ft3r/lightspeed/bootstrap/runtime/BootstrapHooks", "modLoadingTaskEnqueued",
            "(Ljava/util/concurrent/ConcurrentLinkedDeque;)V", false));
        // The signal runs only after the task is in the deque, so the hook sees the new task when
        // it is called.
        execute.instructions.insert(enqueue, signal);
        return AsmPatchSupport.write(node);
    }

    /**
     * Pushes this and the four reference parameters (slots 0–4) in declaration order; every
     * parameter is an object, so each takes one slot and ALOAD fits.
     */
    private static void loadArguments(InsnList code) {
        for (int local = 0; local <= 4; local++) {
            code.add(new VarInsnNode(Opcodes.ALOAD, local));
        }
    }
}
