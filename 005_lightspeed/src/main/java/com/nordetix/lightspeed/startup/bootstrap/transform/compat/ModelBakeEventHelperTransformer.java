/*
 * Patches a dynamic-resources helper class from either a Forge or a NeoForge package, chosen by
 * which constructor path builds the transformer. `transform` dispatches by method name and
 * descriptor to separate patches. In the `(Map)` constructor, the top-level location set is
 * created through a support class, and block-location enumeration can be bypassed at run time. In
 * `wrapRegistry`, a `Sets.filter` with a lambda predicate becomes a support call. In the static
 * initializer, the warned-mod-id `HashSet` becomes a concurrent key set. Each patch matches an
 * exact instruction pattern and leaves its method unchanged when any piece is missing.
 */
package com.nordetix.lightspeed.startup.bootstrap.transform.compat;

import com.nordetix.lightspeed.startup.bootstrap.transform.CompatClassTransformer;
import com.nordetix.lightspeed.startup.bootstrap.transform.TransformAsmHelper;

import cpw.mods.modlauncher.api.ITransformerVotingContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class ModelBakeEventHelperTransformer extends CompatClassTransformer {
    private static final String FORGE_PACKAGE = "org/embeddedt/modernfix/forge/dynresources";
    private static final String NEOFORGE_PACKAGE = "org/embeddedt/modernfix/neoforge/dynresources";
    /**
     * The internal name of the class that supplies the static replacement methods called by every
     * patch.
     */
    private static final String SUPPORT = "com/nordetix/lightspeed/startup/client/ModelBakeHelperSupport";

    /**
     * `targetDot` is the name matched by `targetClassNames`, and `targetInternal` is the name
     * compared with `ClassNode.name` and field owners; both come from one package prefix.
     */
    private final String targetDot;
    private final String targetInternal;
    private final String modelLocationBuilderInternal;

    public ModelBakeEventHelperTransformer() {
        this(FORGE_PACKAGE);
    }

    /**
     * For example, the Forge prefix gives
     * `org/embeddedt/modernfix/forge/dynresources/ModelBakeEventHelper` and the matching
     * `ModelLocationBuilder` name.
     */
    private ModelBakeEventHelperTransformer(String dynResourcesInternalPkg) {
        this.targetInternal = dynResourcesInternalPkg + "/ModelBakeEventHelper";
        this.targetDot = targetInternal.replace('/', '.');
        this.modelLocationBuilderInternal = dynResourcesInternalPkg + "/ModelLocationBuilder";
    }

    public static ModelBakeEventHelperTransformer forNeoForge() {
        return new ModelBakeEventHelperTransformer(NEOFORGE_PACKAGE);
    }

    @Override
    protected Set<String> targetClassNames() {
        return Set.of(targetDot);
    }

    @Override
    public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
        // Repeats the name check so that a class delivered under another name passes through
        // unchanged.
        if (!targetInternal.equals(input.name)) {
            return input;
        }
        for (MethodNode method : input.methods) {
            if ("<init>".equals(method.name) && "(Ljava/util/Map;)V".equals(method.desc)) {
                // This runs before `patchConstructor` on the same constructor, and the two patches
                // touch different instructions.
                patchTopLevelLocationSet(method);
                patchConstructor(method);
            } else if ("wrapRegistry".equals(method.name)
                    && "(Ljava/lang/String;)Ljava/util/Map;".equals(method.desc)) {
                patchWrapRegistry(method);
            } else if ("<clinit>".equals(method.name) && "()V".equals(method.desc)) {
                patchThreadSafeWarnedModIds(method);
            }
        }
        return input;
    }

    /** {@code new ObjectLinkedOpenHashSet<>(expected)} -> {@code ModelBakeHelperSupport#createTopLevelLocationSet(int)}. */
    private void patchTopLevelLocationSet(MethodNode ctor) {
        TypeInsnNode newInsn = null;
        for (AbstractInsnNode insn = ctor.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn instanceof TypeInsnNode type
                    && type.getOpcode() == Opcodes.NEW
                    && "it/unimi/dsi/fastutil/objects/ObjectLinkedOpenHashSet".equals(type.desc)) {
                newInsn = type;
                break;
            }
        }
        if (newInsn == null) {
            return;
        }
        AbstractInsnNode dupInsn = TransformAsmHelper.nextRealInsn(newInsn);
        if (dupInsn == null || dupInsn.getOpcode() != Opcodes.DUP) {
            return;
        }
        MethodInsnNode initCall = null;
        for (AbstractInsnNode cur = dupInsn.getNext(); cur != null; cur = cur.getNext()) {
            // A second NEW before the matching `<init>(I)V` means a nested construction, so
            // pairing would be ambiguous and the patch stops.
            if (cur instanceof TypeInsnNode type && type.getOpcode() == Opcodes.NEW) {
                return;
            }
            if (cur instanceof MethodInsnNode call
                    && call.getOpcode() == Opcodes.INVOKESPECIAL
                    && "it/unimi/dsi/fastutil/objects/ObjectLinkedOpenHashSet".equals(call.owner)
                    && "<init>".equals(call.name)
                    && "(I)V".equals(call.desc)) {
                initCall = call;
                break;
            }
        }
        if (initCall == null) {
            return;
        }
        // The new set must be stored straight into `topLevelModelLocations`, which guarantees that
        // this is the field being replaced.
        AbstractInsnNode putField = TransformAsmHelper.nextRealInsn(initCall);
        if (!(putField instanceof FieldInsnNode field)
                || field.getOpcode() != Opcodes.PUTFIELD
                || !targetInternal.equals(field.owner)
                || !"topLevelModelLocations".equals(field.name)) {
            return;
        }
        // Stack before: this, new, new, int, and `<init>` consumes new and int. After the change:
        // this, int, then the static call leaves this and a Set for the unchanged PUTFIELD.
        ctor.instructions.insertBefore(initCall, new MethodInsnNode(
                Opcodes.INVOKESTATIC, SUPPORT, "createTopLevelLocationSet", "(I)Ljava/util/Set;", false));
        ctor.instructions.remove(newInsn);
        ctor.instructions.remove(dupInsn);
        ctor.instructions.remove(initCall);
    }

    private void patchConstructor(MethodNode ctor) {
        TypeInsnNode builderNew = null;
        for (AbstractInsnNode insn = ctor.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn instanceof TypeInsnNode type
                    && type.getOpcode() == Opcodes.NEW
                    && modelLocationBuilderInternal.equals(type.desc)) {
                builderNew = type;
                break;
            }
        }
        if (builderNew == null) {
            return;
        }

        // Span from the ModelLocationBuilder construction up to and including the first forEach call, which must
        // be the Set.forEach over the block-model consumer lambda.
        AbstractInsnNode afterBlockEnumeration = null;
        // This matches a lambda that captures this and the builder, which identifies the
        // block-model consumer.
        String blockConsumer = "(L" + targetInternal + ";L" + modelLocationBuilderInternal + ";)Ljava/util/function/Consumer;";
        for (AbstractInsnNode cur = builderNew.getNext(); cur != null; cur = cur.getNext()) {
            // The scan stops at the first `forEach` of any kind, so if that call does not match,
            // no later call is tried.
            if (cur instanceof MethodInsnNode call && "forEach".equals(call.name)) {
                AbstractInsnNode argument = TransformAsmHelper.previousRealInsn(call);
                if (call.getOpcode() == Opcodes.INVOKEINTERFACE
                        && "java/util/Set".equals(call.owner)
                        && "(Ljava/util/function/Consumer;)V".equals(call.desc)
                        && argument instanceof InvokeDynamicInsnNode lambda
                        && "accept".equals(lambda.name)
                        && blockConsumer.equals(lambda.desc)) {
                    afterBlockEnumeration = call.getNext();
                }
                break;
            }
        }
        if (afterBlockEnumeration == null) {
            return;
        }
        // The span runs from the builder's NEW through the `forEach` call inclusive; labels inside
        // it are collected to test for entry from outside.
        List<AbstractInsnNode> span = new ArrayList<>();
        Set<LabelNode> innerLabels = new HashSet<>();
        for (AbstractInsnNode spanInsn = builderNew; spanInsn != null && spanInsn != afterBlockEnumeration;
                spanInsn = spanInsn.getNext()) {
            span.add(spanInsn);
            if (spanInsn != builderNew && spanInsn instanceof LabelNode label) {
                innerLabels.add(label);
            }
            if (spanInsn instanceof TableSwitchInsnNode || spanInsn instanceof LookupSwitchInsnNode) {
                return; // switches inside the span are left untouched
            }
        }
        // The inserted GOTO skips the whole span, so any jump, switch or exception range tied to a
        // label inside it from elsewhere would lose its target.
        if (span.isEmpty() || hasExternalBranchOrTryCatch(ctor, span, innerLabels)) {
            return;
        }

        LabelNode originalPath = new LabelNode();
        LabelNode afterPopulation = new LabelNode();
        InsnList replacement = new InsnList();
        // When `canPopulateLocations()` returns false, control jumps to `originalPath`, which is
        // placed just before the builder's NEW, and the original enumeration runs.
        replacement.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC, SUPPORT, "canPopulateLocations", "()Z", false));
        replacement.add(new JumpInsnNode(Opcodes.IFEQ, originalPath));
        // When it returns true, this class's two sets are passed to `populateBlockLocations`, and
        // control then jumps past the span.
        replacement.add(new VarInsnNode(Opcodes.ALOAD, 0));
        replacement.add(new FieldInsnNode(Opcodes.GETFIELD, targetInternal,
                "topLevelModelLocations", "Ljava/util/Set;"));
        replacement.add(new VarInsnNode(Opcodes.ALOAD, 0));
        replacement.add(new FieldInsnNode(Opcodes.GETFIELD, targetInternal,
                "namespacesWithModels", "Ljava/util/Set;"));
        replacement.add(new MethodInsnNode(Opcodes.INVOKESTATIC, SUPPORT,
                "populateBlockLocations", "(Ljava/util/Set;Ljava/util/Set;)V", false));
        replacement.add(new JumpInsnNode(Opcodes.GOTO, afterPopulation));
        replacement.add(originalPath);
        ctor.instructions.insertBefore(builderNew, replacement);
        // `afterPopulation` is put right before the instruction that followed `forEach`, so both
        // paths rejoin there.
        ctor.instructions.insertBefore(afterBlockEnumeration, afterPopulation);

        if (ctor.maxStack < 4) {
            ctor.maxStack = 4;
        }
    }

    /**
     * Returns true when something outside the span refers to a label inside it. Jumps within the
     * span are ignored because the span is skipped as a whole.
     */
    private static boolean hasExternalBranchOrTryCatch(MethodNode method, List<AbstractInsnNode> span,
            Set<LabelNode> innerLabels) {
        // With no inner labels, nothing can refer into the span, so the scans are skipped.
        if (innerLabels.isEmpty()) {
            return false;
        }
        Set<AbstractInsnNode> spanSet = new HashSet<>(span);
        for (AbstractInsnNode cur = method.instructions.getFirst(); cur != null; cur = cur.getNext()) {
            if (spanSet.contains(cur)) {
                continue;
            }
            if (cur instanceof JumpInsnNode jump && innerLabels.contains(jump.label)) {
                return true;
            }
            if (cur instanceof TableSwitchInsnNode ts) {
                if (innerLabels.contains(ts.dflt)) {
                    return true;
                }
                for (LabelNode label : ts.labels) {
                    if (innerLabels.contains(label)) {
                        return true;
                    }
                }
            } else if (cur instanceof LookupSwitchInsnNode ls) {
                if (innerLabels.contains(ls.dflt)) {
                    return true;
                }
                for (LabelNode label : ls.labels) {
                    if (innerLabels.contains(label)) {
                        return true;
                    }
                }
            }
        }
        // An exception range that starts, ends or has its handler inside the span would be cut in
        // part by the skip.
        if (method.tryCatchBlocks != null) {
            for (TryCatchBlockNode tcb : method.tryCatchBlocks) {
                if (innerLabels.contains(tcb.start)
                        || innerLabels.contains(tcb.end)
                        || innerLabels.contains(tcb.handler)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the first `Sets.filter` call fed directly by a matching invokedynamic is replaced;
     * later matches are left alone.
     */
    private static void patchWrapRegistry(MethodNode method) {
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (!(insn instanceof MethodInsnNode call)) {
                continue;
            }
            if (call.getOpcode() != Opcodes.INVOKESTATIC
                    || !"com/google/common/collect/Sets".equals(call.owner)
                    || !"filter".equals(call.name)
                    || !"(Ljava/util/Set;Lcom/google/common/base/Predicate;)Ljava/util/Set;".equals(call.desc)) {
                continue;
            }
            AbstractInsnNode prev = TransformAsmHelper.previousRealInsn(call);
            // The invokedynamic captures a Set and yields a Guava Predicate, so its name may be
            // `test` or `apply`.
            if (prev instanceof InvokeDynamicInsnNode indy
                    && ("test".equals(indy.name) || "apply".equals(indy.name))
                    && "(Ljava/util/Set;)Lcom/google/common/base/Predicate;".equals(indy.desc)) {
                // Before the change, the stack holds the filtered set and the captured set, and
                // the lambda turns the latter into a predicate. With the lambda removed, both sets
                // go straight to `wrapVisibleLocations` in the same order.
                InsnList replacement = new InsnList();
                replacement.add(new MethodInsnNode(
                        Opcodes.INVOKESTATIC,
                        SUPPORT,
                        "wrapVisibleLocations",
                        "(Ljava/util/Set;Ljava/util/Set;)Ljava/util/Set;",
                        false));
                method.instructions.insertBefore(call, replacement);
                method.instructions.remove(indy);
                method.instructions.remove(call);
                return;
            }
        }
    }

    private void patchThreadSafeWarnedModIds(MethodNode clinit) {
        // Only the first PUTSTATIC to `WARNED_MOD_IDS` is examined; if its initializer is not
        // exactly `new HashSet()`, the method returns without patching.
        for (AbstractInsnNode insn = clinit.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (!(insn instanceof FieldInsnNode put)
                    || put.getOpcode() != Opcodes.PUTSTATIC
                    || !targetInternal.equals(put.owner)
                    || !"WARNED_MOD_IDS".equals(put.name)
                    || !"Ljava/util/Set;".equals(put.desc)) {
                continue;
            }
            AbstractInsnNode initCall = TransformAsmHelper.previousRealInsn(put);
            if (!(initCall instanceof MethodInsnNode init)
                    || init.getOpcode() != Opcodes.INVOKESPECIAL
                    || !"java/util/HashSet".equals(init.owner)
                    || !"<init>".equals(init.name)
                    || !"()V".equals(init.desc)) {
                return;
            }
            AbstractInsnNode dupNode = TransformAsmHelper.previousRealInsn(init);
            AbstractInsnNode newNode = dupNode != null ? TransformAsmHelper.previousRealInsn(dupNode) : null;
            if (dupNode == null
                    || dupNode.getOpcode() != Opcodes.DUP
                    || !(newNode instanceof TypeInsnNode type)
                    || type.getOpcode() != Opcodes.NEW
                    || !"java/util/HashSet".equals(type.desc)) {
                return;
            }
            // `newKeySet` returns a `KeySetView`, which is a Set, so the PUTSTATIC descriptor
            // still matches once NEW, DUP and `<init>` are removed.
            clinit.instructions.insertBefore(newNode, new MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    "java/util/concurrent/ConcurrentHashMap",
                    "newKeySet",
                    "()Ljava/util/concurrent/ConcurrentHashMap$KeySetView;",
                    false));
            clinit.instructions.remove(newNode);
            clinit.instructions.remove(dupNode);
            clinit.instructions.remove(init);
            return;
        }
    }
}
