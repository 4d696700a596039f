/*
 * A ModLauncher transformer for the BlockStateCacheHandler class named by TARGET. It finds the
 * static rebuildParallel(Z)V, the first GETSTATIC of a Block field in it, and the first
 * clearCache()V interface call. If any of the three is missing, the class is returned untouched.
 * Otherwise it adds a static helper that calls that clearCache method on each non-null element in
 * an index range of a list. It then replaces the whole rebuildParallel body with a call to
 * BlockStateCacheParallelSupport.clearBlockStateCaches, passing the Block field's value and the
 * helper as a RangeConsumer, all while holding the BlockStateBase class monitor.
 */
package com.nordetix.lightspeed.startup.bootstrap.transform.compat;

import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.util.Set;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class BlockStateCacheHandlerTransformer implements ITransformer<ClassNode> {
    private static final String TARGET = "org.embeddedt.modernfix.blockstate.BlockStateCacheHandler";
    private static final String TARGET_INTERNAL = "org/embeddedt/modernfix/blockstate/BlockStateCacheHandler";
    private static final String BLOCK_INTERNAL = "net/minecraft/world/level/block/Block";
    private static final String BLOCK_STATE_BASE_INTERNAL = "net/minecraft/world/level/block/state/BlockBehaviour$BlockStateBase";
    private static final String SUPPORT_INTERNAL = "com/nordetix/lightspeed/startup/compat/BlockStateCacheParallelSupport";
    /**
     * The functional interface that the invokedynamic in the rewritten body produces. Its single
     * method is assumed to be accept with HELPER_DESC's shape.
     */
    private static final String CONSUMER_INTERNAL = SUPPORT_INTERNAL + "$RangeConsumer";
    private static final String HELPER_METHOD = "lightspeed$clearRange";
    /**
     * Takes (list, from, to). The loop clears indices from inclusive to to exclusive.
     */
    private static final String HELPER_DESC = "(Ljava/util/List;II)V";

    @Override
    public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
        if (!TARGET_INTERNAL.equals(input.name)) {
            return input;
        }

        // Each failed lookup returns the input unchanged, so an unexpected shape of the target
        // class leaves its code as it was.
        MethodNode rebuild = findRebuildMethod(input);
        if (rebuild == null) {
            return input;
        }

        // The first Block GETSTATIC is taken as the registry. The new body reads exactly that
        // field again.
        FieldInsnNode registryField = findBlockRegistryField(rebuild);
        MethodInsnNode clearCall = findClearCacheCall(rebuild);
        if (registryField == null || clearCall == null) {
            return input;
        }

        // clearCall.owner becomes the cast type and the interface the helper calls clearCache on.
        // The helper is added before the rewrite because the new body links to it by name.
        ensureClearRangeMethod(input, clearCall.owner, clearCall.name);
        rewriteRebuildMethod(rebuild, registryField);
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

    private static MethodNode findRebuildMethod(ClassNode input) {
        for (MethodNode method : input.methods) {
            if ("rebuildParallel".equals(method.name)
                && "(Z)V".equals(method.desc)
                && (method.access & Opcodes.ACC_STATIC) != 0) {
                return method;
            }
        }
        return null;
    }

    private static FieldInsnNode findBlockRegistryField(MethodNode method) {
        AbstractInsnNode insn = method.instructions.getFirst();
        while (insn != null) {
            // Only the owner is matched, not the field's name or type, so the first static Block
            // field read wins.
            if (insn.getOpcode() == Opcodes.GETSTATIC && insn instanceof FieldInsnNode field && BLOCK_INTERNAL.equals(field.owner)) {
                return field;
            }
            insn = insn.getNext();
        }
        return null;
    }

    private static MethodInsnNode findClearCacheCall(MethodNode method) {
        AbstractInsnNode insn = method.instructions.getFirst();
        while (insn != null) {
            if (insn.getOpcode() == Opcodes.INVOKEINTERFACE
                && insn instanceof MethodInsnNode call
                && "clearCache".equals(call.name)
                && "()V".equals(call.desc)) {
                return call;
            }
            insn = insn.getNext();
        }
        return null;
    }

    private static void ensureClearRangeMethod(ClassNode input, String iBlockStateInternal, String clearMethodName) {
        for (MethodNode method : input.methods) {
            // A helper with the same name and descriptor is left in place, so a repeated transform
            // does not add a duplicate method.
            if (HELPER_METHOD.equals(method.name) && HELPER_DESC.equals(method.desc)) {
                return;
            }
        }

        MethodNode method = new MethodNode(
            Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC | Opcodes.ACC_STATIC,
            HELPER_METHOD,
            HELPER_DESC,
            null,
            null
        );

        InsnList insns = method.instructions;
        LabelNode loopLabel = new LabelNode(new Label());
        LabelNode skipNullLabel = new LabelNode(new Label());
        LabelNode nextLabel = new LabelNode(new Label());
        LabelNode doneLabel = new LabelNode(new Label());

        // Locals are 0 = list, 1 = from, 2 = to, and 3 = loop index, which starts at from.
        insns.add(new VarInsnNode(Opcodes.ILOAD, 1));
        insns.add(new VarInsnNode(Opcodes.ISTORE, 3));

        insns.add(loopLabel);
        // F_APPEND declares the new int in local 3 for the loop back-edge target.
        insns.add(new FrameNode(Opcodes.F_APPEND, 1, new Object[] {Opcodes.INTEGER}, 0, null));
        insns.add(new VarInsnNode(Opcodes.ILOAD, 3));
        insns.add(new VarInsnNode(Opcodes.ILOAD, 2));
        // Leaves when index >= to. With from 2 and to 5, indices 2, 3 and 4 are cleared. With to
        // <= from, nothing is cleared.
        insns.add(new JumpInsnNode(Opcodes.IF_ICMPGE, doneLabel));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 0));
        insns.add(new VarInsnNode(Opcodes.ILOAD, 3));
        insns.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/List", "get", "(I)Ljava/lang/Object;", true));
        // DUP leaves a copy after IFNULL consumes one. The non-null path casts and calls clear on
        // that copy. The null path reaches skipNullLabel with the copy still on the stack (hence
        // F_SAME1 with Object) and pops it.
        insns.add(new InsnNode(Opcodes.DUP));
        insns.add(new JumpInsnNode(Opcodes.IFNULL, skipNullLabel));
        insns.add(new TypeInsnNode(Opcodes.CHECKCAST, iBlockStateInternal));
        insns.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, iBlockStateInternal, clearMethodName, "()V", true));
        insns.add(new JumpInsnNode(Opcodes.GOTO, nextLabel));
        insns.add(skipNullLabel);
        insns.add(new FrameNode(Opcodes.F_SAME1, 0, null, 1, new Object[] {"java/lang/Object"}));
        insns.add(new InsnNode(Opcodes.POP));
        insns.add(nextLabel);
        insns.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
        insns.add(new IincInsnNode(3, 1));
        insns.add(new JumpInsnNode(Opcodes.GOTO, loopLabel));
        insns.add(doneLabel);
        insns.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
        insns.add(new InsnNode(Opcodes.RETURN));

        // At most two values are on the stack at once, such as list and index or index and to.
        method.maxStack = 2;
        method.maxLocals = 4;
        input.methods.add(method);
    }

    private static void rewriteRebuildMethod(MethodNode rebuild, FieldInsnNode registryField) {
        InsnList rewritten = new InsnList();
        LabelNode tryStart = new LabelNode(new Label());
        LabelNode tryEnd = new LabelNode(new Label());
        LabelNode catchStart = new LabelNode(new Label());
        LabelNode catchEnd = new LabelNode(new Label());
        LabelNode returnLabel = new LabelNode(new Label());

        // The monitor is the BlockStateBase Class constant. A DUP'd copy goes to local 1 so both
        // exits can release it, since local 0 is the boolean parameter.
        rewritten.add(new LdcInsnNode(Type.getObjectType(BLOCK_STATE_BASE_INTERNAL)));
        rewritten.add(new InsnNode(Opcodes.DUP));
        rewritten.add(new VarInsnNode(Opcodes.ASTORE, 1));
        rewritten.add(new InsnNode(Opcodes.MONITORENTER));

        rewritten.add(tryStart);
        // Pushes the same Block field found in the original body, which becomes the first argument
        // of clearBlockStateCaches.
        rewritten.add(new FieldInsnNode(Opcodes.GETSTATIC, registryField.owner, registryField.name, registryField.desc));

        Handle metafactory = new Handle(
            Opcodes.H_INVOKESTATIC,
            "java/lang/invoke/LambdaMetafactory",
            "metafactory",
            "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;",
            false
        );
        Handle target = new Handle(
            Opcodes.H_INVOKESTATIC,
            TARGET_INTERNAL,
            HELPER_METHOD,
            HELPER_DESC,
            false
        );
        // The invokedynamic captures nothing and yields a RangeConsumer whose accept(List,int,int)
        // calls the static helper. The erased and instantiated types are both HELPER_DESC.
        rewritten.add(new InvokeDynamicInsnNode(
            "accept",
            "()L" + CONSUMER_INTERNAL + ";",
            metafactory,
            new Object[] {
                Type.getMethodType(HELPER_DESC),
                target,
                Type.getMethodType(HELPER_DESC)
            }
        ));
        rewritten.add(new MethodInsnNode(
            Opcodes.INVOKESTATIC,
            SUPPORT_INTERNAL,
            "clearBlockStateCaches",
            "(Ljava/lang/Object;L" + CONSUMER_INTERNAL + ";)V",
            false
        ));

        rewritten.add(new VarInsnNode(Opcodes.ALOAD, 1));
        rewritten.add(new InsnNode(Opcodes.MONITOREXIT));
        rewritten.add(tryEnd);
        rewritten.add(new JumpInsnNode(Opcodes.GOTO, returnLabel));

        // The catch-all handler stores the throwable in local 2, releases the monitor and
        // rethrows. The second try block covers the handler itself, following javac's layout for
        // synchronized, so a monitorexit that throws there is retried.
        rewritten.add(catchStart);
        // The full frame lists the boolean parameter and the lock object, with only the caught
        // Throwable on the stack.
        rewritten.add(new FrameNode(Opcodes.F_FULL, 2, new Object[] {Opcodes.INTEGER, "java/lang/Object"},
            1, new Object[] {"java/lang/Throwable"}));
        rewritten.add(new VarInsnNode(Opcodes.ASTORE, 2));
        rewritten.add(new VarInsnNode(Opcodes.ALOAD, 1));
        rewritten.add(new InsnNode(Opcodes.MONITOREXIT));
        rewritten.add(catchEnd);
        rewritten.add(new VarInsnNode(Opcodes.ALOAD, 2));
        rewritten.add(new InsnNode(Opcodes.ATHROW));

        rewritten.add(returnLabel);
        // At return, only the parameter is declared live and the stack is empty.
        rewritten.add(new FrameNode(Opcodes.F_FULL, 1, new Object[] {Opcodes.INTEGER}, 0, new Object[0]));
        rewritten.add(new InsnNode(Opcodes.RETURN));

        // The old body and all its try blocks are thrown away, and the boolean parameter is no
        // longer read.
        rebuild.instructions.clear();
        rebuild.instructions.add(rewritten);
        rebuild.tryCatchBlocks.clear();
        rebuild.tryCatchBlocks.add(new TryCatchBlockNode(tryStart, tryEnd, catchStart, null));
        rebuild.tryCatchBlocks.add(new TryCatchBlockNode(catchStart, catchEnd, catchStart, null));
        // Old local-variable entries point at labels that no longer exist in the method, so they
        // are removed.
        if (rebuild.localVariables != null) {
            rebuild.localVariables.clear();
        }
        // Stack depth peaks at two (the class constant and its DUP). Locals are the parameter, the
        // lock and the caught throwable.
        rebuild.maxStack = 2;
        rebuild.maxLocals = 3;
    }
}
