/*
 * Rewrites the no-argument constructor of Forge's GameData$ClearableObjectIntIdentityMap so that
 * its call to IdMapper's no-argument constructor passes an int, 1 << 20, instead. transform scans
 * each ()V constructor and takes the first INVOKESPECIAL IdMapper.<init>()V whose preceding
 * instruction, as reported by TransformAsmHelper.previousRealInsn, is ALOAD 0. It patches that one
 * call and returns at once. With no match, the class passes through unchanged.
 */
package com.nordetix.lightspeed.startup.bootstrap.transform.minecraft;

import com.nordetix.lightspeed.startup.bootstrap.transform.TransformAsmHelper;

import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class BlockStateIdMapperTransformer implements ITransformer<ClassNode> {

    private static final String TARGET = "net.minecraftforge.registries.GameData$ClearableObjectIntIdentityMap";
    private static final String ID_MAPPER_INTERNAL = "net/minecraft/core/IdMapper";
    /**
     * Passed as the int constructor argument; 1 << 20 is 1048576.
     */
    private static final int INITIAL_EXPECTED_STATES = 1 << 20;

    @Override
    public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
        for (MethodNode method : input.methods) {
            if (!"<init>".equals(method.name) || !"()V".equals(method.desc)) {
                continue;
            }

            for (AbstractInsnNode instruction = method.instructions.getFirst(); instruction != null; instruction = instruction.getNext()) {
                if (!(instruction instanceof MethodInsnNode initCall)
                        || initCall.getOpcode() != Opcodes.INVOKESPECIAL
                        || !ID_MAPPER_INTERNAL.equals(initCall.owner)
                        || !"<init>".equals(initCall.name)
                        || !"()V".equals(initCall.desc)) {
                    continue;
                }

                // Requiring ALOAD 0 right before the call means the stack holds only this, so
                // pushing the int just before the invoke gives the (this, int) pair that the new
                // descriptor expects.
                AbstractInsnNode previous = TransformAsmHelper.previousRealInsn(initCall);
                if (!(previous instanceof VarInsnNode loadThis)
                        || loadThis.getOpcode() != Opcodes.ALOAD
                        || loadThis.var != 0) {
                    continue;
                }

                method.instructions.insertBefore(initCall, new LdcInsnNode(INITIAL_EXPECTED_STATES));
                // The inserted constant and the descriptor change go together; either one alone
                // leaves a stack that does not match the call.
                initCall.desc = "(I)V";
                // At the call the stack holds this and the int, so at least two slots are needed.
                method.maxStack = Math.max(method.maxStack, 2);
                // Returning here means only the first matching call is patched.
                return input;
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
}
