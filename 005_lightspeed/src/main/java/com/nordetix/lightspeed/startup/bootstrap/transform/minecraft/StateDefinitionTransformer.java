/*
 * Patches the static createState method of StateDefinition, matched as m_61057_ or createState
 * with the given six-parameter descriptor, so that the value stored into local 6 comes from
 * StateDefinitionSupport.toPropertyMap instead of the original code. patchCreateState finds the
 * first ASTORE 6 following a Stream.collect call and deletes every earlier instruction except
 * labels and line numbers. It then inserts ALOAD 5 and the support call in front of that store.
 * Only the first matching method is patched.
 */
package com.nordetix.lightspeed.startup.bootstrap.transform.minecraft;

import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class StateDefinitionTransformer implements ITransformer<ClassNode> {

    private static final String TARGET = "net.minecraft.world.level.block.state.StateDefinition";
    private static final String TARGET_INTERNAL = "net/minecraft/world/level/block/state/StateDefinition";
    private static final String METHOD_DESC =
            "(Lnet/minecraft/world/level/block/state/StateDefinition$Factory;Ljava/lang/Object;Lcom/mojang/serialization/MapCodec;Ljava/util/Map;Ljava/util/List;Ljava/util/List;)V";
    private static final String SUPPORT_INTERNAL =
            "com/nordetix/lightspeed/startup/compat/StateDefinitionSupport";

    @Override
    public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
        if (!TARGET_INTERNAL.equals(input.name)) {
            return input;
        }

        for (MethodNode method : input.methods) {
            if (("m_61057_".equals(method.name) || "createState".equals(method.name))
                    && METHOD_DESC.equals(method.desc)
                    && (method.access & Opcodes.ACC_STATIC) != 0) {
                patchCreateState(method);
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
        return Set.of(Target.targetClass(TARGET));
    }

    private static void patchCreateState(MethodNode method) {
        AbstractInsnNode storeNode = null;
        boolean sawCollect = false;
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            // The store must come after a Stream.collect call; an ASTORE 6 before any collect is
            // ignored.
            if (insn instanceof MethodInsnNode collectCall
                    && "java/util/stream/Stream".equals(collectCall.owner)
                    && "collect".equals(collectCall.name)) {
                sawCollect = true;
            } else if (sawCollect
                    && insn.getOpcode() == Opcodes.ASTORE
                    && insn instanceof VarInsnNode varInsn
                    && varInsn.var == 6) {
                storeNode = insn;
                break;
            } else if (insn instanceof MethodInsnNode supportCall
                    && SUPPORT_INTERNAL.equals(supportCall.owner)) {
                // A call into the support class seen before the store means the method was already
                // patched, so it returns unchanged and a second pass does nothing.
                return;
            }
        }
        // Without such a store the expected shape is absent, and the method stays as it was.
        if (storeNode == null) {
            return;
        }

        // Labels and line numbers survive, so jump targets, exception ranges and debug lines that
        // refer to them stay valid. Every other instruction before the store is removed, including
        // the collect call itself.
        AbstractInsnNode cursor = method.instructions.getFirst();
        while (cursor != null && cursor != storeNode) {
            AbstractInsnNode next = cursor.getNext();
            if (!(cursor instanceof LabelNode) && !(cursor instanceof LineNumberNode)) {
                method.instructions.remove(cursor);
            }
            cursor = next;
        }

        InsnList direct = new InsnList();
        // The method is static, so locals 0 to 5 are the six parameters in order. Local 5 is the
        // second List, which is passed to toPropertyMap.
        direct.add(new VarInsnNode(Opcodes.ALOAD, 5));
        direct.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                SUPPORT_INTERNAL,
                "toPropertyMap",
                "(Ljava/util/List;)Lcom/google/common/collect/ImmutableMap;",
                false));
        // The ImmutableMap from toPropertyMap is left on the stack for the kept ASTORE 6, so the
        // code after it finds its value in local 6.
        method.instructions.insertBefore(storeNode, direct);

        // Local variable entries may cover ranges whose values were set by the removed code, so
        // the table is dropped.
        if (method.localVariables != null) {
            method.localVariables.clear();
        }
    }
}
