/*
 * Rewrites two Forge classes as they load. In ModLoader's waitForTransition, the code ahead of the
 * method's shared try block is replaced by one call to ModLoadingQueue.waitForTransition with the
 * future, executor and runnable parameters. In SyncExecutor's execute, a
 * ModLoadingQueue.signalWork call is added before each return. Each patch checks the bytecode
 * shape first and leaves the class untouched when it does not match, and each patches only the
 * first method with the expected name and descriptor.
 */
package com.nordetix.lightspeed.startup.bootstrap.transform.loading;

import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Routes ModLoader's transition wait through the loading queue and lets
 * SyncExecutor signal the queue whenever work is submitted.
 */
public final class LoadingQueueTransformer implements ITransformer<ClassNode> {
    private static final String MOD_LOADER = "net/minecraftforge/fml/ModLoader";
    private static final String SYNC_EXECUTOR = "net/minecraftforge/fml/ModWorkManager$SyncExecutor";
    private static final String MOD_LOADING_QUEUE = "com/nordetix/lightspeed/startup/loading/ModLoadingQueue";
    /**
     * Descriptor of waitForTransition. With slot 0 as the receiver, its four parameters occupy
     * slots 1 to 4, which the replacement loads by number.
     */
    private static final String WAIT_DESC =
        "(Lnet/minecraftforge/fml/IModLoadingState;" +
            "Lnet/minecraftforge/fml/ModWorkManager$DrivenExecutor;" +
            "Ljava/lang/Runnable;Ljava/util/concurrent/CompletableFuture;)V";

    @Override
    public ClassNode transform(final ClassNode input, final ITransformerVotingContext context) {
        // The node is patched in place and the same node is returned; any other class passes
        // through unchanged.
        if (MOD_LOADER.equals(input.name)) patchModLoader(input);
        else if (SYNC_EXECUTOR.equals(input.name)) patchSyncExecutor(input);
        return input;
    }

    @Override
    public TransformerVoteResult castVote(final ITransformerVotingContext context) {
        return TransformerVoteResult.YES;
    }

    @Override
    public Set<Target> targets() {
        // ModLauncher targets take dotted class names, so the internal slash form is converted.
        return Set.of(Target.targetClass(MOD_LOADER.replace('/', '.')),
            Target.targetClass(SYNC_EXECUTOR.replace('/', '.')));
    }

    private static void patchModLoader(final ClassNode classNode) {
        for (final MethodNode method : classNode.methods) {
            if (!"waitForTransition".equals(method.name) || !WAIT_DESC.equals(method.desc)) continue;
            // The replacement is anchored at the try block's start, so a method without one, or
            // whose handlers start at different labels, is left as it is.
            if (method.tryCatchBlocks.isEmpty()) return;
            final LabelNode tryStart = method.tryCatchBlocks.get(0).start;
            for (final TryCatchBlockNode tcb : method.tryCatchBlocks) {
                if (tcb.start != tryStart) return;
            }
            boolean sawIsDone = false;
            boolean sawDrive = false;
            final List<AbstractInsnNode> toRemove = new ArrayList<>();
            for (AbstractInsnNode insn = method.instructions.getFirst();
                 insn != null && insn != tryStart; insn = insn.getNext()) {
                if (insn instanceof MethodInsnNode call) {
                    if ("java/util/concurrent/CompletableFuture".equals(call.owner)
                        && "isDone".equals(call.name) && "()Z".equals(call.desc)) {
                        sawIsDone = true;
                    } else if ("net/minecraftforge/fml/ModWorkManager$DrivenExecutor".equals(call.owner)
                        && "drive".equals(call.name) && "(Ljava/lang/Runnable;)V".equals(call.desc)) {
                        sawDrive = true;
                    }
                }
                // Labels are kept so branch targets and the try range stay valid; everything else
                // before the try is queued for removal.
                if (!(insn instanceof LabelNode)) toRemove.add(insn);
            }
            if (!sawIsDone || !sawDrive) return; // unknown shape — leave vanilla
            for (final AbstractInsnNode insn : toRemove) {
                // Line-number nodes are kept, while frames and real instructions are removed.
                if (!(insn instanceof FrameNode)
                    && insn.getType() == AbstractInsnNode.LINE) continue;
                method.instructions.remove(insn);
            }
            final InsnList replacement = new InsnList();
            // Pushes the future (slot 4), executor (slot 2) and runnable (slot 3) in the order the
            // helper's descriptor takes them.
            replacement.add(new VarInsnNode(Opcodes.ALOAD, 4));
            replacement.add(new VarInsnNode(Opcodes.ALOAD, 2));
            replacement.add(new VarInsnNode(Opcodes.ALOAD, 3));
            replacement.add(new MethodInsnNode(Opcodes.INVOKESTATIC, MOD_LOADING_QUEUE, "waitForTransition",
                "(Ljava/util/concurrent/CompletableFuture;Lnet/minecraftforge/fml/ModWorkManager$DrivenExecutor;"
                    + "Ljava/lang/Runnable;)V", false));
            method.instructions.insertBefore(tryStart, replacement);
            return;
        }
    }

    private static void patchSyncExecutor(final ClassNode classNode) {
        for (final MethodNode method : classNode.methods) {
            if (!"execute".equals(method.name) || !"(Ljava/lang/Runnable;)V".equals(method.desc)) continue;
            for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                // The call is inserted before every RETURN, so each exit path of execute signals
                // the queue. The loop then steps on from the return itself, so no node is
                // processed twice.
                if (insn.getOpcode() == Opcodes.RETURN) {
                    method.instructions.insertBefore(insn, new MethodInsnNode(Opcodes.INVOKESTATIC, MOD_LOADING_QUEUE,
                        "signalWork", "()V", false));
                }
            }
            return;
        }
    }
}
