/*
 * Replaces the body of one static lambda in the targeted class: the first static method named with
 * the lambda$onLoadComplete$ prefix that takes a Triple, returns void and calls the event bus
 * unregister(Object) gets a body that passes its Triple on to unregisterTargeted in a support
 * class. The class is chosen only through targets(), since transform itself does not check the
 * class name.
 */
package com.nordetix.lightspeed.startup.bootstrap.transform.compat;

import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.util.Set;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

import static org.objectweb.asm.Opcodes.*;

public final class OneTimeEventReceiverTransformer implements ITransformer<ClassNode> {
    private static final String TARGET = "com.tterrag.registrate.util.OneTimeEventReceiver";
    private static final String SUPPORT = "com/nordetix/lightspeed/startup/compat/OneTimeEventReceiverSupport";
    private static final String TRIPLE_VOID_DESC = "(Lorg/apache/commons/lang3/tuple/Triple;)V";

    @Override
    public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
        // All four conditions must hold; the name prefix and descriptor alone are not enough, so
        // the body is also scanned for the unregister call before anything is removed.
        for (MethodNode method : input.methods) {
            if ((method.access & ACC_STATIC) == 0 || !TRIPLE_VOID_DESC.equals(method.desc)
                    || !method.name.startsWith("lambda$onLoadComplete$") || !callsEventBusUnregister(method)) {
                continue;
            }
            // Replace the unregister lambda body with a call to the support class
            method.instructions.clear();
            method.tryCatchBlocks.clear();
            if (method.localVariables != null) method.localVariables.clear();
            // Slot 0 is the lambda's only parameter, the Triple, forwarded unchanged to the static
            // support method with the same descriptor.
            method.instructions.add(new VarInsnNode(ALOAD, 0));
            method.instructions.add(
                    new MethodInsnNode(INVOKESTATIC, SUPPORT, "unregisterTargeted", TRIPLE_VOID_DESC, false));
            method.instructions.add(new InsnNode(RETURN));
            method.maxStack = 1;
            method.maxLocals = 1;
            // Stops after the first match, so a second lambda passing the same test keeps its
            // original body.
            break;
        }

        return input;
    }

    /**
     * Linear scan of the body that returns true on the first call matching owner, name and
     * descriptor exactly.
     */
    private static boolean callsEventBusUnregister(MethodNode method) {
        for (AbstractInsnNode insn = method.instructions.getFirst();
                insn != null;
                insn = insn.getNext()) {
            if (insn instanceof MethodInsnNode m
                    && "net/minecraftforge/eventbus/api/IEventBus".equals(m.owner)
                    && "unregister".equals(m.name)
                    && "(Ljava/lang/Object;)V".equals(m.desc)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public TransformerVoteResult castVote(ITransformerVotingContext context) {
        return TransformerVoteResult.YES;
    }

    @Override
    public Set<Target> targets() {
        return Set.of(Target.targetClass(TARGET));
    }
}
