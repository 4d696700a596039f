/*
 * Rewrites BlockStateCacheHandler.invalidateCache around three anchors found in order: the first
 * read of Block.BLOCK_STATE_REGISTRY, the first later IBlockState.clearCache call, and the first
 * MONITOREXIT after that call. The instructions between the registry read and the one just before
 * MONITOREXIT are removed. A private static helper is added (or an existing one reused), and a
 * Consumer bound to it is passed together with the registry to the support class. If any anchor is
 * missing, the class is returned unchanged.
 */
package com.nordetix.lightspeed.startup.bootstrap.transform;

import cpw.mods.modlauncher.api.ITransformerVotingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import static com.nordetix.lightspeed.startup.bootstrap.transform.TransformAsmHelper.previousRealInsn;
import static org.objectweb.asm.Opcodes.ACC_PRIVATE;
import static org.objectweb.asm.Opcodes.ACC_STATIC;
import static org.objectweb.asm.Opcodes.ACC_SYNTHETIC;
import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.CHECKCAST;
import static org.objectweb.asm.Opcodes.GETSTATIC;
import static org.objectweb.asm.Opcodes.H_INVOKESTATIC;
import static org.objectweb.asm.Opcodes.INVOKEINTERFACE;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;
import static org.objectweb.asm.Opcodes.MONITOREXIT;
import static org.objectweb.asm.Opcodes.RETURN;

/**
 * Replaces the per-state loop in ModernFix's BlockStateCacheHandler.invalidateCache with a call to
 * BlockStateCacheInvalidateSupport.invalidateIdMapper, passing a consumer that clears each state's cache.
 */
public final class BlockStateCacheInvalidateTransformer extends CompatClassTransformer {
    private static final String TARGET = "org.embeddedt.modernfix.blockstate.BlockStateCacheHandler";
    private static final String TARGET_INTERNAL = "org/embeddedt/modernfix/blockstate/BlockStateCacheHandler";
    private static final String SUPPORT_INTERNAL =
            "com/nordetix/lightspeed/startup/compat/BlockStateCacheInvalidateSupport";
    private static final String BLOCK_INTERNAL = "net/minecraft/world/level/block/Block";
    private static final String ID_MAPPER_INTERNAL = "net/minecraft/core/IdMapper";
    private static final String IBLOCKSTATE_INTERNAL = "org/embeddedt/modernfix/duck/IBlockState";
    private static final String CLEAR_HELPER = "lightspeed$clearState";
    /**
     * Bootstrap method for the invokedynamic below; it builds the Consumer the same way javac
     * compiles a lambda.
     */
    private static final Handle LAMBDA_METAFACTORY = new Handle(
            H_INVOKESTATIC,
            "java/lang/invoke/LambdaMetafactory",
            "metafactory",
            "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;"
                    + "Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;"
                    + "Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;",
            false);

    @Override
    protected Set<String> targetClassNames() {
        return Set.of(TARGET);
    }

    @Override
    public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
        // Guards against any other class being handed in, even though targets() already names only
        // TARGET.
        if (!TARGET_INTERNAL.equals(input.name)) {
            return input;
        }
        MethodNode invalidate = null;
        for (MethodNode m : input.methods) {
            // Only the no-argument void overload is patched; if it is absent, the class is left as
            // it is.
            if ("invalidateCache".equals(m.name) && "()V".equals(m.desc)) {
                invalidate = m;
                break;
            }
        }
        if (invalidate == null) return input;

        FieldInsnNode registryGet = null;
        MethodInsnNode clearCall = null;
        for (AbstractInsnNode insn = invalidate.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            // clearCache is matched only after the registry read, so a call earlier in the method
            // cannot be taken as the anchor.
            if (registryGet == null && insn instanceof FieldInsnNode f
                    && f.getOpcode() == GETSTATIC
                    && BLOCK_INTERNAL.equals(f.owner)
                    && "BLOCK_STATE_REGISTRY".equals(f.name)) {
                registryGet = f;
            } else if (registryGet != null && insn instanceof MethodInsnNode m
                    && m.getOpcode() == INVOKEINTERFACE
                    && IBLOCKSTATE_INTERNAL.equals(m.owner)
                    && "clearCache".equals(m.name)
                    && "()V".equals(m.desc)) {
                clearCall = m;
                break;
            }
        }
        if (registryGet == null || clearCall == null) return input;

        AbstractInsnNode monitorExit = null;
        // The cut ends at the first monitor exit after clearCache, so the replaced region stays
        // inside the synchronized block.
        for (AbstractInsnNode cur = clearCall.getNext(); cur != null; cur = cur.getNext()) {
            if (cur.getOpcode() == MONITOREXIT) { monitorExit = cur; break; }
        }
        AbstractInsnNode beforeMonitorExit = monitorExit == null ? null : previousRealInsn(monitorExit);
        // If the instruction just before MONITOREXIT is the registry read itself, there is nothing
        // to replace, so the method is left alone.
        if (beforeMonitorExit == null || beforeMonitorExit == registryGet) return input;

        // Nodes are collected first and removed later, because ASM unlinks a removed node and that
        // would break the getNext() walk.
        List<AbstractInsnNode> toRemove = new ArrayList<>();
        // Labels and line numbers are kept so that jumps, try/catch ranges and debug lines that
        // refer to them stay valid. beforeMonitorExit is not removed and still runs before
        // MONITOREXIT.
        for (AbstractInsnNode cur = registryGet.getNext(); cur != null && cur != beforeMonitorExit; cur = cur.getNext()) {
            if (cur.getType() == AbstractInsnNode.LABEL || cur.getType() == AbstractInsnNode.LINE) continue;
            toRemove.add(cur);
        }

        boolean hasHelper = false;
        for (MethodNode m : input.methods) {
            // An existing method with this name and descriptor is reused, so the class never gets
            // two copies of it.
            if (CLEAR_HELPER.equals(m.name) && "(Ljava/lang/Object;)V".equals(m.desc)) {
                hasHelper = true;
                break;
            }
        }
        if (!hasHelper) {
            // The helper takes Object to match Consumer.accept's erased signature, casts its
            // argument to IBlockState and calls clearCache on it. maxStack and maxLocals of 1
            // cover that single argument.
            MethodNode helper = new MethodNode(
                    ACC_PRIVATE | ACC_STATIC | ACC_SYNTHETIC,
                    CLEAR_HELPER, "(Ljava/lang/Object;)V", null, null);
            InsnList hInsns = helper.instructions;
            hInsns.add(new VarInsnNode(ALOAD, 0));
            hInsns.add(new TypeInsnNode(CHECKCAST, IBLOCKSTATE_INTERNAL));
            hInsns.add(new MethodInsnNode(INVOKEINTERFACE, IBLOCKSTATE_INTERNAL,
                    "clearCache", "()V", true));
            hInsns.add(new InsnNode(RETURN));
            helper.maxStack = 1;
            helper.maxLocals = 1;
            input.methods.add(helper);
        }

        InsnList call = new InsnList();
        // Nothing is captured, so the call site yields a Consumer with no bound values; the erased
        // and instantiated types are both (Object)V, and the implementation is the helper.
        call.add(new InvokeDynamicInsnNode("accept", "()Ljava/util/function/Consumer;",
                LAMBDA_METAFACTORY, Type.getMethodType("(Ljava/lang/Object;)V"),
                new Handle(H_INVOKESTATIC, TARGET_INTERNAL, CLEAR_HELPER, "(Ljava/lang/Object;)V", false),
                Type.getMethodType("(Ljava/lang/Object;)V")));
        call.add(new MethodInsnNode(INVOKESTATIC, SUPPORT_INTERNAL, "invalidateIdMapper",
                "(L" + ID_MAPPER_INTERNAL + ";Ljava/util/function/Consumer;)V", false));

        // The call is inserted right after the registry read, so the stack holds the registry and
        // then the Consumer, matching invalidateIdMapper's (IdMapper, Consumer) parameters.
        invalidate.instructions.insert(registryGet, call);
        for (AbstractInsnNode node : toRemove) invalidate.instructions.remove(node);
        // Local variable entries are cleared because their ranges and slots describe the removed
        // code.
        if (invalidate.localVariables != null) invalidate.localVariables.clear();
        // maxStack is raised to at least 3 and never lowered, so the original requirement still
        // holds for the rest of the method.
        invalidate.maxStack = Math.max(invalidate.maxStack, 3);
        return input;
    }
}
