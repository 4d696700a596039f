/*
 * Puts a two-slot identity cache in front of ForgeRegistry's slave map lookup. It acts only when
 * both the lookup and store methods exist with the expected descriptors and have no exception
 * handlers, and the class does not already have the cache fields. It then adds two volatile
 * transient Map.Entry fields and replaces the lookup body with bytecode that checks both cached
 * entries before reading the slaves map. It also makes the store method null both fields before
 * each return. The rewritten lookup depends on the added fields, and the clearing on store sends
 * lookups back to the map after each normal store.
 */
package com.nordetix.lightspeed.startup.bootstrap.transform.forge;

import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.util.Set;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import static org.objectweb.asm.Opcodes.*;

public final class ForgeRegistrySlaveCacheTransformer implements ITransformer<ClassNode> {

    private static final String TARGET_INTERNAL = "net/minecraftforge/registries/ForgeRegistry";
    private static final String ENTRY_INTERNAL = "java/util/Map$Entry";
    private static final String ENTRY_DESC = "Ljava/util/Map$Entry;";
    private static final String SIMPLE_ENTRY_INTERNAL = "java/util/AbstractMap$SimpleImmutableEntry";
    private static final String GET_SLAVE_DESC =
            "(Lnet/minecraft/resources/ResourceLocation;Ljava/lang/Class;)Ljava/lang/Object;";
    private static final String SET_SLAVE_DESC =
            "(Lnet/minecraft/resources/ResourceLocation;Ljava/lang/Object;)V";
    private static final String SLAVE1_FIELD = "lightspeed$slave1";
    private static final String SLAVE2_FIELD = "lightspeed$slave2";

    @Override
    public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
        // The first added field marks a class already rewritten, which keeps the fields and code
        // from being added twice.
        if (!TARGET_INTERNAL.equals(input.name) || hasSlaveField(input)) return input;

        MethodNode getSlaveMap =
                findMethod(input, "getSlaveMap", GET_SLAVE_DESC);
        MethodNode setSlaveMap =
                findMethod(input, "setSlaveMap", SET_SLAVE_DESC);
        // Any exception handler in either method leaves the class as it is; the lookup's body is
        // replaced wholesale, so handler ranges would otherwise refer to labels no longer present.
        if (getSlaveMap == null || setSlaveMap == null
                || !getSlaveMap.tryCatchBlocks.isEmpty()
                || !setSlaveMap.tryCatchBlocks.isEmpty()) {
            return input;
        }

        // Volatile so each read or write of a slot is a single visible reference swap; transient
        // so Java serialization skips the cache.
        input.fields.add(new FieldNode(ACC_PRIVATE | ACC_VOLATILE | ACC_TRANSIENT,
                SLAVE1_FIELD, ENTRY_DESC, null, null));
        input.fields.add(new FieldNode(ACC_PRIVATE | ACC_VOLATILE | ACC_TRANSIENT,
                SLAVE2_FIELD, ENTRY_DESC, null, null));

        rewriteGetSlaveMap(getSlaveMap);
        instrumentSetSlaveMap(setSlaveMap);
        return input;
    }

    @Override
    public TransformerVoteResult castVote(ITransformerVotingContext context) {
        return TransformerVoteResult.YES;
    }

    @Override
    public Set<Target> targets() {
        return Set.of(Target.targetClass("net.minecraftforge.registries.ForgeRegistry"));
    }

    private static boolean hasSlaveField(ClassNode input) {
        for (FieldNode field : input.fields) {
            if (SLAVE1_FIELD.equals(field.name)) return true;
        }
        return false;
    }

    /**
     * Exact match on name and descriptor; null when absent.
     */
    private static MethodNode findMethod(ClassNode input, String name, String desc) {
        for (MethodNode method : input.methods) {
            if (name.equals(method.name) && desc.equals(method.desc)) return method;
        }
        return null;
    }

    /**
     * Locals are 0 this, 1 name, 2 type (unused by the new body), 3 the entry under test, 4 the
     * looked-up value and 5 the new entry. Keys are compared by reference, so only the same
     * ResourceLocation object hits. Example: lookups A, B, A leave slot1=A, then slot1=B with
     * slot2=A, then A hits slot2 and returns with no write.
     */
    private static void rewriteGetSlaveMap(MethodNode method) {
        InsnList insns = new InsnList();
        LabelNode checkSecond = new LabelNode();
        LabelNode fallback = new LabelNode();
        LabelNode writeFirst = new LabelNode();
        LabelNode retVal = new LabelNode();

        // Each slot is read once into local 3, so the null check, key test and value all come from
        // the same entry even if the field is replaced meanwhile.
        insns.add(new VarInsnNode(ALOAD, 0));
        insns.add(new FieldInsnNode(GETFIELD, TARGET_INTERNAL, SLAVE1_FIELD, ENTRY_DESC));
        insns.add(new VarInsnNode(ASTORE, 3));
        insns.add(new VarInsnNode(ALOAD, 3));
        insns.add(new JumpInsnNode(IFNULL, checkSecond));
        insns.add(new VarInsnNode(ALOAD, 3));
        insns.add(new MethodInsnNode(INVOKEINTERFACE, ENTRY_INTERNAL, "getKey",
                "()Ljava/lang/Object;", true));
        insns.add(new VarInsnNode(ALOAD, 1));
        insns.add(new JumpInsnNode(IF_ACMPNE, checkSecond));
        insns.add(new VarInsnNode(ALOAD, 3));
        insns.add(new MethodInsnNode(INVOKEINTERFACE, ENTRY_INTERNAL, "getValue",
                "()Ljava/lang/Object;", true));
        insns.add(new InsnNode(ARETURN));

        insns.add(checkSecond);
        // Appends local 3 as Map$Entry to the entry frame of this, ResourceLocation, Class; both
        // jumps here arrive with that layout.
        insns.add(new FrameNode(F_APPEND, 1, new Object[] {ENTRY_INTERNAL}, 0, null));
        insns.add(new VarInsnNode(ALOAD, 0));
        insns.add(new FieldInsnNode(GETFIELD, TARGET_INTERNAL, SLAVE2_FIELD, ENTRY_DESC));
        insns.add(new VarInsnNode(ASTORE, 3));
        insns.add(new VarInsnNode(ALOAD, 3));
        insns.add(new JumpInsnNode(IFNULL, fallback));
        insns.add(new VarInsnNode(ALOAD, 3));
        insns.add(new MethodInsnNode(INVOKEINTERFACE, ENTRY_INTERNAL, "getKey",
                "()Ljava/lang/Object;", true));
        insns.add(new VarInsnNode(ALOAD, 1));
        insns.add(new JumpInsnNode(IF_ACMPNE, fallback));
        insns.add(new VarInsnNode(ALOAD, 3));
        insns.add(new MethodInsnNode(INVOKEINTERFACE, ENTRY_INTERNAL, "getValue",
                "()Ljava/lang/Object;", true));
        insns.add(new InsnNode(ARETURN));

        insns.add(fallback);
        insns.add(new FrameNode(F_SAME, 0, null, 0, null));
        // Cache miss: plain lookup in the slaves map. A null value or a null name jumps straight
        // to the return, so neither is ever cached.
        insns.add(new VarInsnNode(ALOAD, 0));
        insns.add(new FieldInsnNode(GETFIELD, TARGET_INTERNAL, "slaves", "Ljava/util/Map;"));
        insns.add(new VarInsnNode(ALOAD, 1));
        insns.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/Map", "get",
                "(Ljava/lang/Object;)Ljava/lang/Object;", true));
        insns.add(new VarInsnNode(ASTORE, 4));
        insns.add(new VarInsnNode(ALOAD, 4));
        insns.add(new JumpInsnNode(IFNULL, retVal));
        insns.add(new VarInsnNode(ALOAD, 1));
        insns.add(new JumpInsnNode(IFNULL, retVal));
        insns.add(new TypeInsnNode(NEW, SIMPLE_ENTRY_INTERNAL));
        insns.add(new InsnNode(DUP));
        insns.add(new VarInsnNode(ALOAD, 1));
        insns.add(new VarInsnNode(ALOAD, 4));
        insns.add(new MethodInsnNode(INVOKESPECIAL, SIMPLE_ENTRY_INTERNAL, "<init>",
                "(Ljava/lang/Object;Ljava/lang/Object;)V", false));
        insns.add(new VarInsnNode(ASTORE, 5));
        // Re-reads slot1; an entry with a different key moves down to slot2, dropping what slot2
        // held, while one with this same key is not moved, so one key never fills both slots.
        insns.add(new VarInsnNode(ALOAD, 0));
        insns.add(new FieldInsnNode(GETFIELD, TARGET_INTERNAL, SLAVE1_FIELD, ENTRY_DESC));
        insns.add(new VarInsnNode(ASTORE, 3));
        insns.add(new VarInsnNode(ALOAD, 3));
        insns.add(new JumpInsnNode(IFNULL, writeFirst));
        insns.add(new VarInsnNode(ALOAD, 3));
        insns.add(new MethodInsnNode(INVOKEINTERFACE, ENTRY_INTERNAL, "getKey",
                "()Ljava/lang/Object;", true));
        insns.add(new VarInsnNode(ALOAD, 1));
        insns.add(new JumpInsnNode(IF_ACMPEQ, writeFirst));
        insns.add(new VarInsnNode(ALOAD, 0));
        insns.add(new VarInsnNode(ALOAD, 3));
        insns.add(new FieldInsnNode(PUTFIELD, TARGET_INTERNAL, SLAVE2_FIELD, ENTRY_DESC));
        insns.add(writeFirst);
        // Appends local 4 as Object, the type Map.get returns, and local 5 as the new entry.
        insns.add(new FrameNode(F_APPEND, 2, new Object[] {"java/lang/Object",
                SIMPLE_ENTRY_INTERNAL}, 0, null));
        insns.add(new VarInsnNode(ALOAD, 0));
        insns.add(new VarInsnNode(ALOAD, 5));
        insns.add(new FieldInsnNode(PUTFIELD, TARGET_INTERNAL, SLAVE1_FIELD, ENTRY_DESC));

        insns.add(retVal);
        // A full frame of five locals with an empty stack fits the early jumps, where local 5 was
        // never set, and the fall-through, whose extra local is dropped.
        insns.add(new FrameNode(F_FULL, 5, new Object[] {TARGET_INTERNAL,
                "net/minecraft/resources/ResourceLocation", "java/lang/Class", ENTRY_INTERNAL,
                "java/lang/Object"}, 0, new Object[0]));
        insns.add(new VarInsnNode(ALOAD, 4));
        insns.add(new InsnNode(ARETURN));

        // The old local variable table is cleared because its ranges point at labels removed with
        // the old code. maxStack 4 covers NEW, DUP and two constructor arguments, and maxLocals 6
        // covers slots 0 to 5.
        method.instructions.clear();
        method.instructions.add(insns);
        if (method.localVariables != null) method.localVariables.clear();
        method.maxStack = 4;
        method.maxLocals = 6;
    }

    /**
     * Inserts both null writes before every plain RETURN, so each normal exit empties the cache
     * after the method's own work. The loop resumes from the RETURN itself, so inserted nodes are
     * not rescanned. The stack needs at least two slots, for this and null.
     */
    private static void instrumentSetSlaveMap(MethodNode method) {
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn.getOpcode() != RETURN) continue;

            InsnList clear = new InsnList();
            clear.add(new VarInsnNode(ALOAD, 0));
            clear.add(new InsnNode(ACONST_NULL));
            clear.add(new FieldInsnNode(PUTFIELD, TARGET_INTERNAL, SLAVE1_FIELD, ENTRY_DESC));
            clear.add(new VarInsnNode(ALOAD, 0));
            clear.add(new InsnNode(ACONST_NULL));
            clear.add(new FieldInsnNode(PUTFIELD, TARGET_INTERNAL, SLAVE2_FIELD, ENTRY_DESC));
            method.instructions.insertBefore(insn, clear);
        }
        method.maxStack = Math.max(method.maxStack, 2);
    }
}
