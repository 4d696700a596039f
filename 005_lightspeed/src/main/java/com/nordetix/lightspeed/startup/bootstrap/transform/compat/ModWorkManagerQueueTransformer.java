/*
 * Rewrites one method of a single queue class as it loads: pollFirst() gets a new body that calls
 * the ConcurrentLinkedDeque pollFirst directly and casts the result to Runnable. Any other class,
 * or a class without that exact method, is returned unchanged.
 */
package com.nordetix.lightspeed.startup.bootstrap.transform.compat;

import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import static org.objectweb.asm.Opcodes.*;

public final class ModWorkManagerQueueTransformer implements ITransformer<ClassNode> {
    /**
     * Slash form, compared against ClassNode.name; targets() uses the dotted form of the same
     * name.
     */
    private static final String TARGET = "org/embeddedt/modernfix/forge/load/ModWorkManagerQueue";

    @Override
    public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
        if (!TARGET.equals(input.name)) {
            return input;
        }

        for (MethodNode method : input.methods) {
            if ("pollFirst".equals(method.name) && "()Ljava/lang/Runnable;".equals(method.desc)) {
                // Delegate straight to the superclass deque
                method.instructions.clear();
                method.tryCatchBlocks.clear();
                if (method.localVariables != null) method.localVariables.clear();
                method.instructions.add(new VarInsnNode(ALOAD, 0));
                // INVOKESPECIAL binds to the ConcurrentLinkedDeque implementation without virtual
                // dispatch, so the call does not re-enter this overriding pollFirst. An empty
                // deque gives null, which passes the cast.
                method.instructions.add(new MethodInsnNode(
                        INVOKESPECIAL,
                        "java/util/concurrent/ConcurrentLinkedDeque",
                        "pollFirst",
                        "()Ljava/lang/Object;",
                        false));
                method.instructions.add(new TypeInsnNode(CHECKCAST, "java/lang/Runnable"));
                method.instructions.add(new InsnNode(ARETURN));
                // Only this and then the single result are ever on the stack, and this is the only
                // local.
                method.maxStack = 1;
                method.maxLocals = 1;
                break;
            }
        }

        return input;
    }

    @Override
    public TransformerVoteResult castVote(ITransformerVotingContext context) {
        return TransformerVoteResult.YES;
    }

    @Override
    public Set<Target> targets() {
        return Set.of(Target.targetClass("org.embeddedt.modernfix.forge.load.ModWorkManagerQueue"));
    }
}
