/*
 * Replaces the Comparator that Stitcher's static initializer stores with one backed by a generated
 * static method. transform reads the class initializer and takes the implementation handles of
 * invokedynamic apply sites owned by Stitcher. It requires exactly three and treats them by
 * position as first int key, second int key and name key, then finds the first static store of a
 * Comparator. From the first two lambda bodies it takes the Holder int field each reads; from the
 * third it takes the Holder field read and the interface call that returns a ResourceLocation. Any
 * failed lookup returns the class unchanged. Otherwise ensureCompareMethod adds the method before
 * rewriteClinit emits the invokedynamic that refers to it.
 */
package com.nordetix.lightspeed.startup.bootstrap.transform.minecraft;

import com.nordetix.lightspeed.startup.bootstrap.transform.CompatClassTransformer;

import cpw.mods.modlauncher.api.ITransformerVotingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Replaces Stitcher's Holder comparator initializer with an explicit static comparison method.
 *
 * <p>The two int fields and the name accessor are taken from the three extractor lambdas
 * referenced in the static initializer.</p>
 */
public final class StitcherComparatorTransformer extends CompatClassTransformer {
    private static final String TARGET = "net.minecraft.client.renderer.texture.Stitcher";
    private static final String TARGET_INTERNAL =
            "net/minecraft/client/renderer/texture/Stitcher";
    private static final String HOLDER_INTERNAL =
            "net/minecraft/client/renderer/texture/Stitcher$Holder";
    /**
     * Name and descriptor are both checked in ensureCompareMethod, so transforming the class again
     * does not add a duplicate.
     */
    private static final String COMPARE_METHOD = "lightspeed$compareHolders";
    /**
     * The Object parameters match the erased signature of Comparator.compare, so the method can
     * serve directly as the lambda implementation.
     */
    private static final String COMPARE_DESC =
            "(Ljava/lang/Object;Ljava/lang/Object;)I";

    @Override
    public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
        // Any class whose internal name differs is passed through untouched, in addition to the
        // filtering done by targetClassNames.
        if (!TARGET_INTERNAL.equals(input.name)) {
            return input;
        }

        MethodNode clinit = findClinit(input);
        if (clinit == null) {
            return input;
        }

        // The handles keep the order their sites appear in the initializer bytecode, and that
        // order alone decides which one is the primary key, the secondary key and the name key.
        List<Handle> extractorHandles = collectExtractorHandles(clinit);
        FieldInsnNode comparatorField = findComparatorField(clinit);
        if (extractorHandles.size() != 3 || comparatorField == null) {
            return input;
        }

        FieldInsnNode primaryIntField = findHolderField(input, extractorHandles.get(0));
        FieldInsnNode secondaryIntField = findHolderField(input, extractorHandles.get(1));
        MethodNode nameMethodNode = findMethod(input, extractorHandles.get(2));
        if (primaryIntField == null || secondaryIntField == null || nameMethodNode == null) {
            return input;
        }

        FieldInsnNode entryField = findHolderEntryField(nameMethodNode);
        MethodInsnNode entryNameCall = findEntryNameCall(nameMethodNode);
        if (entryField == null || entryNameCall == null) {
            return input;
        }

        // The method is added before the initializer is patched, because the inserted
        // invokedynamic refers to it by name and descriptor.
        ensureCompareMethod(input, primaryIntField, secondaryIntField, entryField, entryNameCall);
        rewriteClinit(clinit, comparatorField);
        return input;
    }

    @Override
    protected Set<String> targetClassNames() {
        return Set.of(TARGET);
    }

    private static MethodNode findClinit(ClassNode input) {
        for (MethodNode m : input.methods) {
            if ("<clinit>".equals(m.name) && "()V".equals(m.desc)) {
                return m;
            }
        }
        return null;
    }

    /**
     * With LambdaMetafactory, the second bootstrap argument is the implementation method handle.
     * Only handles owned by Stitcher are kept, so method references into other classes are
     * skipped; any invokedynamic named apply qualifies whatever its bootstrap.
     */
    private static List<Handle> collectExtractorHandles(MethodNode clinit) {
        List<Handle> result = new ArrayList<>(3);
        for (AbstractInsnNode insn = clinit.instructions.getFirst();
                insn != null;
                insn = insn.getNext()) {
            if (insn instanceof InvokeDynamicInsnNode indy
                    && "apply".equals(indy.name)
                    && indy.bsmArgs != null
                    && indy.bsmArgs.length >= 2
                    && indy.bsmArgs[1] instanceof Handle target
                    && TARGET_INTERNAL.equals(target.getOwner())) {
                result.add(target);
            }
        }
        return result;
    }

    /**
     * The first matching store is returned; rewriteClinit uses this node as its insertion point.
     */
    private static FieldInsnNode findComparatorField(MethodNode clinit) {
        for (AbstractInsnNode insn = clinit.instructions.getFirst();
                insn != null;
                insn = insn.getNext()) {
            if (insn.getOpcode() == Opcodes.PUTSTATIC
                    && insn instanceof FieldInsnNode field
                    && TARGET_INTERNAL.equals(field.owner)
                    && "Ljava/util/Comparator;".equals(field.desc)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Matches by name and descriptor only; the owner is not compared, since
     * collectExtractorHandles already keeps only Stitcher handles.
     */
    private static MethodNode findMethod(ClassNode input, Handle handle) {
        for (MethodNode m : input.methods) {
            if (handle.getName().equals(m.name) && handle.getDesc().equals(m.desc)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Returns the first int-typed Holder field read in the lambda body, or null if the method or
     * such a read is absent.
     */
    private static FieldInsnNode findHolderField(ClassNode input, Handle handle) {
        MethodNode method = findMethod(input, handle);
        if (method == null) {
            return null;
        }

        for (AbstractInsnNode insn = method.instructions.getFirst();
                insn != null;
                insn = insn.getNext()) {
            if (insn.getOpcode() == Opcodes.GETFIELD
                    && insn instanceof FieldInsnNode field
                    && HOLDER_INTERNAL.equals(field.owner)
                    && "I".equals(field.desc)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Takes the first Holder field read of any type; its name and descriptor are copied as-is into
     * the generated GETFIELD.
     */
    private static FieldInsnNode findHolderEntryField(MethodNode method) {
        for (AbstractInsnNode insn = method.instructions.getFirst();
                insn != null;
                insn = insn.getNext()) {
            if (insn.getOpcode() == Opcodes.GETFIELD
                    && insn instanceof FieldInsnNode field
                    && HOLDER_INTERNAL.equals(field.owner)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Takes the first INVOKEINTERFACE whose descriptor returns ResourceLocation; its owner, name
     * and descriptor are reused unchanged in the generated method.
     */
    private static MethodInsnNode findEntryNameCall(MethodNode method) {
        for (AbstractInsnNode insn = method.instructions.getFirst();
                insn != null;
                insn = insn.getNext()) {
            if (insn.getOpcode() == Opcodes.INVOKEINTERFACE
                    && insn instanceof MethodInsnNode call
                    && call.desc.endsWith("Lnet/minecraft/resources/ResourceLocation;")) {
                return call;
            }
        }
        return null;
    }

    /**
     * Generates: a = (Holder) o1; b = (Holder) o2; r = Integer.compare(b.primary, a.primary);
     * return r if non-zero; the same for secondary; else return a's name compareTo b's name. The
     * int keys take b first, so larger values sort earlier, while names sort ascending. Example:
     * primaries 16 and 32 give compare(32, 16) = 1, so a sorts after b. Equal primaries with
     * secondaries 8 and 4 give compare(4, 8) = -1, so a sorts first. Arguments that are not
     * Holders throw ClassCastException.
     */
    private static void ensureCompareMethod(
            ClassNode input,
            FieldInsnNode primaryIntField,
            FieldInsnNode secondaryIntField,
            FieldInsnNode entryField,
            MethodInsnNode entryNameCall) {
        for (MethodNode m : input.methods) {
            if (COMPARE_METHOD.equals(m.name) && COMPARE_DESC.equals(m.desc)) {
                return;
            }
        }

        MethodNode m = new MethodNode(
                Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
                COMPARE_METHOD,
                COMPARE_DESC,
                null,
                null);

        InsnList insns = m.instructions;
        LabelNode secondCheck = new LabelNode(new Label());
        LabelNode thirdCheck = new LabelNode(new Label());

        // Each argument is cast once into locals 2 and 3, so the later field reads need no further
        // casts.
        insns.add(new VarInsnNode(Opcodes.ALOAD, 0));
        insns.add(new TypeInsnNode(Opcodes.CHECKCAST, HOLDER_INTERNAL));
        insns.add(new VarInsnNode(Opcodes.ASTORE, 2));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 1));
        insns.add(new TypeInsnNode(Opcodes.CHECKCAST, HOLDER_INTERNAL));
        insns.add(new VarInsnNode(Opcodes.ASTORE, 3));

        // b's field is pushed before a's, which is what reverses the order of the int keys.
        insns.add(new VarInsnNode(Opcodes.ALOAD, 3));
        insns.add(new FieldInsnNode(
                Opcodes.GETFIELD,
                HOLDER_INTERNAL,
                primaryIntField.name,
                primaryIntField.desc));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 2));
        insns.add(new FieldInsnNode(
                Opcodes.GETFIELD,
                HOLDER_INTERNAL,
                primaryIntField.name,
                primaryIntField.desc));
        insns.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "java/lang/Integer",
                "compare",
                "(II)I",
                false));
        // DUP keeps the result for IRETURN while IFEQ consumes the copy; a zero result falls
        // through to the next key.
        insns.add(new InsnNode(Opcodes.DUP));
        insns.add(new JumpInsnNode(Opcodes.IFEQ, secondCheck));
        insns.add(new InsnNode(Opcodes.IRETURN));
        insns.add(secondCheck);
        // Declares the two Holder locals added after the parameters, with the duplicated compare
        // result still on the stack.
        insns.add(new FrameNode(
                Opcodes.F_APPEND,
                2,
                new Object[] {HOLDER_INTERNAL, HOLDER_INTERNAL},
                1,
                new Object[] {Opcodes.INTEGER}));
        insns.add(new InsnNode(Opcodes.POP));

        insns.add(new VarInsnNode(Opcodes.ALOAD, 3));
        insns.add(new FieldInsnNode(
                Opcodes.GETFIELD,
                HOLDER_INTERNAL,
                secondaryIntField.name,
                secondaryIntField.desc));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 2));
        insns.add(new FieldInsnNode(
                Opcodes.GETFIELD,
                HOLDER_INTERNAL,
                secondaryIntField.name,
                secondaryIntField.desc));
        insns.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "java/lang/Integer",
                "compare",
                "(II)I",
                false));
        insns.add(new InsnNode(Opcodes.DUP));
        insns.add(new JumpInsnNode(Opcodes.IFEQ, thirdCheck));
        insns.add(new InsnNode(Opcodes.IRETURN));
        insns.add(thirdCheck);
        // Same locals as the previous frame, with the secondary compare result on the stack for
        // POP to discard.
        insns.add(new FrameNode(Opcodes.F_SAME1, 0, null, 1, new Object[] {Opcodes.INTEGER}));
        insns.add(new InsnNode(Opcodes.POP));

        // a's name is the receiver and b's the argument, so names compare in ascending order.
        insns.add(new VarInsnNode(Opcodes.ALOAD, 2));
        insns.add(new FieldInsnNode(
                Opcodes.GETFIELD,
                HOLDER_INTERNAL,
                entryField.name,
                entryField.desc));
        // The interface flag is true to match the INVOKEINTERFACE opcode copied from the lambda's
        // call.
        insns.add(new MethodInsnNode(
                Opcodes.INVOKEINTERFACE,
                entryNameCall.owner,
                entryNameCall.name,
                entryNameCall.desc,
                true));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 3));
        insns.add(new FieldInsnNode(
                Opcodes.GETFIELD,
                HOLDER_INTERNAL,
                entryField.name,
                entryField.desc));
        insns.add(new MethodInsnNode(
                Opcodes.INVOKEINTERFACE,
                entryNameCall.owner,
                entryNameCall.name,
                entryNameCall.desc,
                true));
        insns.add(new MethodInsnNode(
                Opcodes.INVOKEVIRTUAL,
                "net/minecraft/resources/ResourceLocation",
                "compareTo",
                "(Lnet/minecraft/resources/ResourceLocation;)I",
                false));
        insns.add(new InsnNode(Opcodes.IRETURN));

        // Locals 0 and 1 hold the parameters and 2 and 3 the cast Holders; the stack never holds
        // more than two values.
        m.maxStack = 2;
        m.maxLocals = 4;
        input.methods.add(m);
    }

    /**
     * The original initializer still builds its comparator; the inserted code runs just before the
     * static store, so the field receives the new comparator instead.
     */
    private static void rewriteClinit(MethodNode clinit, FieldInsnNode comparatorField) {
        InsnList rewritten = new InsnList();
        Handle metafactory = new Handle(
                Opcodes.H_INVOKESTATIC,
                "java/lang/invoke/LambdaMetafactory",
                "metafactory",
                "(Ljava/lang/invoke/MethodHandles$Lookup;"
                        + "Ljava/lang/String;"
                        + "Ljava/lang/invoke/MethodType;"
                        + "Ljava/lang/invoke/MethodType;"
                        + "Ljava/lang/invoke/MethodHandle;"
                        + "Ljava/lang/invoke/MethodType;)"
                        + "Ljava/lang/invoke/CallSite;",
                false);
        Handle compareHandle = new Handle(
                Opcodes.H_INVOKESTATIC,
                TARGET_INTERNAL,
                COMPARE_METHOD,
                COMPARE_DESC,
                false);

        // Drop the original comparator and store the one backed by the generated method instead.
        rewritten.add(new InsnNode(Opcodes.POP));
        // The empty call-site descriptor captures nothing, so the produced comparator holds no
        // state. Both method-type arguments use the erased descriptor, since the generated method
        // already takes Objects.
        rewritten.add(new InvokeDynamicInsnNode(
                "compare",
                "()Ljava/util/Comparator;",
                metafactory,
                Type.getMethodType(COMPARE_DESC),
                compareHandle,
                Type.getMethodType(COMPARE_DESC)));
        // Inserting before the existing PUTSTATIC reuses that instruction, so the same field
        // receives the replacement.
        clinit.instructions.insertBefore(comparatorField, rewritten);
        // POP removes one value and invokedynamic pushes one, so the stack depth at the store
        // stays at one.
        clinit.maxStack = Math.max(clinit.maxStack, 1);
    }
}
