/*
 * Rewrites the ResourceLocation class as it is loaded. transform first finds the no-argument int
 * hashCode. It goes on only if that body reads exactly two String fields of the class; if so, it
 * adds an int cache field and replaces the body with one that computes 31 times the first field's
 * hash plus the second's. Whether or not that happens, the static char-to-boolean validators get
 * new bodies that index boolean tables on ResourceLocationLookupSupport. Each rewrite clears the
 * old instructions, try-catch blocks and local-variable entries, and raises the stack and local
 * limits but never lowers them.
 */
package com.nordetix.lightspeed.startup.bootstrap.transform.minecraft;

import com.nordetix.lightspeed.startup.bootstrap.transform.CompatClassTransformer;

import cpw.mods.modlauncher.api.ITransformerVotingContext;

import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Caches ResourceLocation hash codes and replaces its character validation methods.
 *
 * <p>The hash code is computed from the two String fields read by the original hashCode method
 * using String.hashCode and stored in a private int field; a hash of zero is not cached. The
 * path and namespace character checks are replaced by lookups in precomputed tables.</p>
 */
public final class ResourceLocationHashTransformer extends CompatClassTransformer {
    private static final String TARGET = "net.minecraft.resources.ResourceLocation";
    private static final String TARGET_INTERNAL = "net/minecraft/resources/ResourceLocation";
    /**
     * Holds 0 until a non-zero hash is stored; ensureCachedHashField checks both name and int type
     * before adding it, so a second pass over the class does not declare it twice.
     */
    private static final String CACHED_HASH_FIELD = "lightspeed$cachedHash";

    @Override
    public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
        MethodNode hashCodeMethod = findHashCodeMethod(input);
        // Both null checks leave hashCode untouched. A missing method, or a body with fewer or
        // more than two String field reads, means the field pair can't be identified.
        if (hashCodeMethod != null) {
            String[] stringFields = extractTwoStringFields(hashCodeMethod);
            if (stringFields != null) {
                ensureCachedHashField(input);
                rewriteHashCode(hashCodeMethod, stringFields[0], stringFields[1]);
            }
        }

        // Runs whether or not hashCode was rewritten, so the validators change even when the hash
        // caching is skipped.
        rewriteValidationMethods(input);
        return input;
    }

    @Override
    protected Set<String> targetClassNames() {
        return Set.of(TARGET);
    }

    /**
     * Only methods declared in this class are searched, and the first name-and-descriptor match
     * wins; an inherited hashCode gives null.
     */
    private static MethodNode findHashCodeMethod(ClassNode input) {
        for (MethodNode method : input.methods) {
            if ("hashCode".equals(method.name) && "()I".equals(method.desc)) {
                return method;
            }
        }

        return null;
    }

    /**
     * Counts every GETFIELD of a String on ResourceLocation in body order, not distinct names. The
     * first read becomes the first field and the second read the second; a third read, or fewer
     * than two, gives null. The order matters because the new hash multiplies the first field's
     * hash by 31.
     */
    private static String[] extractTwoStringFields(MethodNode hashCodeMethod) {
        String first = null;
        String second = null;

        for (AbstractInsnNode insn = hashCodeMethod.instructions.getFirst();
                insn != null;
                insn = insn.getNext()) {
            if (insn.getOpcode() == Opcodes.GETFIELD
                    && insn instanceof FieldInsnNode field
                    && TARGET_INTERNAL.equals(field.owner)
                    && "Ljava/lang/String;".equals(field.desc)) {
                if (first == null) {
                    first = field.name;
                } else if (second == null) {
                    second = field.name;
                } else {
                    return null;
                }
            }
        }

        return first != null && second != null ? new String[] {first, second} : null;
    }

    private static void ensureCachedHashField(ClassNode input) {
        for (FieldNode field : input.fields) {
            if (CACHED_HASH_FIELD.equals(field.name) && "I".equals(field.desc)) {
                return;
            }
        }

        // Private instance field with no constant value, so it starts at 0, which rewriteHashCode
        // treats as not yet cached.
        input.fields.add(
                new FieldNode(
                        Opcodes.ACC_PRIVATE,
                        CACHED_HASH_FIELD,
                        "I",
                        null,
                        null));
    }

    /**
     * The new body is: h = cached; if h != 0 return h; h = 31 * first.hashCode() +
     * second.hashCode(); if h != 0 store it; return h. Example: hashes 2 and 5 give 31 * 2 + 5 =
     * 67, which is stored, so later calls return 67 without touching the strings. The arithmetic
     * wraps on int overflow. A result of 0 is never stored, so it is recomputed on every call. A
     * null field makes the String.hashCode call throw NullPointerException.
     */
    private static void rewriteHashCode(
            MethodNode hashCodeMethod, String firstField, String secondField) {
        LabelNode computeLabel = new LabelNode();
        LabelNode returnZeroLabel = new LabelNode();

        InsnList rewritten = new InsnList();
        rewritten.add(new VarInsnNode(Opcodes.ALOAD, 0));
        rewritten.add(
                new FieldInsnNode(
                        Opcodes.GETFIELD,
                        TARGET_INTERNAL,
                        CACHED_HASH_FIELD,
                        "I"));
        // DUP keeps a copy of the cached value so the non-zero path can return it directly while
        // IFEQ consumes the other copy.
        rewritten.add(new InsnNode(Opcodes.DUP));
        rewritten.add(new JumpInsnNode(Opcodes.IFEQ, computeLabel));
        rewritten.add(new InsnNode(Opcodes.IRETURN));
        rewritten.add(computeLabel);
        // Locals are the same as at entry (only this), and one int is on the stack: the duplicated
        // cached zero that POP discards next.
        rewritten.add(new FrameNode(Opcodes.F_SAME1, 0, null, 1, new Object[] {Opcodes.INTEGER}));
        rewritten.add(new InsnNode(Opcodes.POP));
        // 31 is pushed before the first hash so that IMUL multiplies the two.
        rewritten.add(new IntInsnNode(Opcodes.BIPUSH, 31));
        rewritten.add(new VarInsnNode(Opcodes.ALOAD, 0));
        rewritten.add(
                new FieldInsnNode(
                        Opcodes.GETFIELD,
                        TARGET_INTERNAL,
                        firstField,
                        "Ljava/lang/String;"));
        rewritten.add(
                new MethodInsnNode(
                        Opcodes.INVOKEVIRTUAL, "java/lang/String", "hashCode", "()I", false));
        rewritten.add(new InsnNode(Opcodes.IMUL));
        rewritten.add(new VarInsnNode(Opcodes.ALOAD, 0));
        rewritten.add(
                new FieldInsnNode(
                        Opcodes.GETFIELD,
                        TARGET_INTERNAL,
                        secondField,
                        "Ljava/lang/String;"));
        rewritten.add(
                new MethodInsnNode(
                        Opcodes.INVOKEVIRTUAL, "java/lang/String", "hashCode", "()I", false));
        rewritten.add(new InsnNode(Opcodes.IADD));
        rewritten.add(new InsnNode(Opcodes.DUP));
        rewritten.add(new JumpInsnNode(Opcodes.IFEQ, returnZeroLabel));
        // DUP, ALOAD 0 and SWAP arrange the stack as hash, this, hash, so PUTFIELD stores one copy
        // and leaves the other for IRETURN; the stack is three deep here.
        rewritten.add(new InsnNode(Opcodes.DUP));
        rewritten.add(new VarInsnNode(Opcodes.ALOAD, 0));
        rewritten.add(new InsnNode(Opcodes.SWAP));
        rewritten.add(
                new FieldInsnNode(
                        Opcodes.PUTFIELD,
                        TARGET_INTERNAL,
                        CACHED_HASH_FIELD,
                        "I"));
        // Both the store path and the zero path arrive with exactly one int on the stack, which
        // this frame declares.
        rewritten.add(returnZeroLabel);
        rewritten.add(new FrameNode(Opcodes.F_SAME1, 0, null, 1, new Object[] {Opcodes.INTEGER}));
        rewritten.add(new InsnNode(Opcodes.IRETURN));

        // The old try-catch and local-variable entries point at labels of the discarded
        // instructions, so they are cleared along with the body.
        hashCodeMethod.instructions.clear();
        hashCodeMethod.instructions.add(rewritten);
        if (hashCodeMethod.tryCatchBlocks != null) {
            hashCodeMethod.tryCatchBlocks.clear();
        }
        if (hashCodeMethod.localVariables != null) {
            hashCodeMethod.localVariables.clear();
        }

        // The new body peaks at three stack slots during the store and uses only local 0.
        hashCodeMethod.maxStack = Math.max(hashCodeMethod.maxStack, 3);
        hashCodeMethod.maxLocals = Math.max(hashCodeMethod.maxLocals, 1);
    }

    /**
     * Only static methods with a (C)Z descriptor are touched; either of two names is accepted for
     * each validator.
     */
    private static void rewriteValidationMethods(ClassNode input) {
        for (MethodNode method : input.methods) {
            if ((method.access & Opcodes.ACC_STATIC) == 0) {
                continue;
            }

            if (("m_135828_".equals(method.name) || "validPathChar".equals(method.name))
                    && "(C)Z".equals(method.desc)) {
                rewriteCharLookup(method, "PATH_CHARS");
                continue;
            }

            if (("m_135835_".equals(method.name) || "validNamespaceChar".equals(method.name))
                    && "(C)Z".equals(method.desc)) {
                rewriteCharLookup(method, "NAMESPACE_CHARS");
            }
        }
    }

    /**
     * The new body is: if c > 127 return false; else return table[c]. A char is unsigned, so
     * indexes run from 0 to 127 and the static boolean array must have at least 128 entries.
     * Example: 'a' is 97, so the result is table[97]; a char of 200 takes the false branch.
     */
    private static void rewriteCharLookup(MethodNode method, String tableField) {
        InsnList rewritten = new InsnList();
        LabelNode outOfRangeLabel = new LabelNode();

        rewritten.add(new VarInsnNode(Opcodes.ILOAD, 0));
        rewritten.add(new IntInsnNode(Opcodes.BIPUSH, 127));
        // IF_ICMPGT pops both operands, so the out-of-range label is reached with an empty stack,
        // matching the F_SAME frame placed there.
        rewritten.add(new JumpInsnNode(Opcodes.IF_ICMPGT, outOfRangeLabel));
        rewritten.add(
                new FieldInsnNode(
                        Opcodes.GETSTATIC,
                        "com/nordetix/lightspeed/startup/compat/ResourceLocationLookupSupport",
                        tableField,
                        "[Z"));
        rewritten.add(new VarInsnNode(Opcodes.ILOAD, 0));
        rewritten.add(new InsnNode(Opcodes.BALOAD));
        rewritten.add(new InsnNode(Opcodes.IRETURN));
        rewritten.add(outOfRangeLabel);
        rewritten.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
        rewritten.add(new InsnNode(Opcodes.ICONST_0));
        rewritten.add(new InsnNode(Opcodes.IRETURN));

        method.instructions.clear();
        method.instructions.add(rewritten);
        if (method.tryCatchBlocks != null) {
            method.tryCatchBlocks.clear();
        }
        if (method.localVariables != null) {
            method.localVariables.clear();
        }

        // The stack peaks at two (array and index), and the char parameter occupies local 0.
        method.maxStack = Math.max(method.maxStack, 2);
        method.maxLocals = Math.max(method.maxLocals, 1);
    }
}
