/*
 * Patches Block's static initializer so that the IdMapper stored in BLOCK_STATE_REGISTRY is built
 * through its int constructor, with 1,048,576 (1 << 20) as the argument. It scans <clinit> for
 * IdMapper's no-argument constructor call. A call qualifies only if NEW IdMapper and DUP come
 * before it and PUTSTATIC Block.BLOCK_STATE_REGISTRY follows it. Only the first call that fits is
 * rewritten; if none fits, the class is returned unchanged.
 */
package com.nordetix.lightspeed.startup.bootstrap.transform;

import cpw.mods.modlauncher.api.ITransformerVotingContext;

import java.util.Set;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

import static com.nordetix.lightspeed.startup.bootstrap.transform.TransformAsmHelper.nextRealInsn;
import static com.nordetix.lightspeed.startup.bootstrap.transform.TransformAsmHelper.previousRealInsn;
import static org.objectweb.asm.Opcodes.DUP;
import static org.objectweb.asm.Opcodes.INVOKESPECIAL;
import static org.objectweb.asm.Opcodes.NEW;
import static org.objectweb.asm.Opcodes.PUTSTATIC;

public final class BlockStateIdMapper121Transformer extends CompatClassTransformer {
    private static final String TARGET = "net.minecraft.world.level.block.Block";
    private static final String BLOCK_INTERNAL = "net/minecraft/world/level/block/Block";
    private static final String ID_MAPPER_INTERNAL = "net/minecraft/core/IdMapper";
    private static final int INITIAL_EXPECTED_STATES = 1 << 20;

    @Override
    protected Set<String> targetClassNames() {
        return Set.of(TARGET);
    }

    @Override
    public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
        if (!BLOCK_INTERNAL.equals(input.name)) {
            return input;
        }
        for (MethodNode method : input.methods) {
            if (!"<clinit>".equals(method.name) || !"()V".equals(method.desc)) continue;

            for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                // Each constructor call is checked on its own first; other IdMapper constructions
                // in the initializer fail the neighbour check below and are skipped.
                if (!(insn instanceof MethodInsnNode initCall)
                        || initCall.getOpcode() != INVOKESPECIAL
                        || !ID_MAPPER_INTERNAL.equals(initCall.owner)
                        || !"<init>".equals(initCall.name)
                        || !"()V".equals(initCall.desc)) {
                    continue;
                }

                // The neighbours are found with the pseudo-node skipping helpers, so labels or
                // line numbers between the instructions do not break the match.
                AbstractInsnNode dupInsn = previousRealInsn(initCall);
                AbstractInsnNode newInsn = dupInsn == null ? null : previousRealInsn(dupInsn);
                AbstractInsnNode putStatic = nextRealInsn(initCall);
                if (dupInsn == null || dupInsn.getOpcode() != DUP
                        || !(newInsn instanceof TypeInsnNode typeInsn)
                        || typeInsn.getOpcode() != NEW
                        || !ID_MAPPER_INTERNAL.equals(typeInsn.desc)
                        || !(putStatic instanceof FieldInsnNode field)
                        || field.getOpcode() != PUTSTATIC
                        || !BLOCK_INTERNAL.equals(field.owner)
                        || !"BLOCK_STATE_REGISTRY".equals(field.name)) {
                    continue;
                }

                // Pushing the constant just before INVOKESPECIAL and changing the descriptor to
                // (I)V makes the call pass the int; this requires IdMapper to declare an (I)V
                // constructor.
                method.instructions.insertBefore(initCall, new LdcInsnNode(INITIAL_EXPECTED_STATES));
                initCall.desc = "(I)V";
                // The extra int takes one more stack slot; maxStack is raised to at least 4, and a
                // larger original value is kept.
                method.maxStack = Math.max(method.maxStack, 4);
                return input;
            }
        }
        return input;
    }
}
