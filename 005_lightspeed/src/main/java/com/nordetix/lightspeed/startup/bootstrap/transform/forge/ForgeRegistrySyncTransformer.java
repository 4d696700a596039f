/*
 * Patches Forge's registry class as it is loaded so that syncing from a source registry refills
 * its four BiMap fields with HashBiMaps created at the source's size, instead of reusing the
 * cleared ones. transform first locates everything it depends on: the sync method, the
 * owners.clear() call inside it, the four view getters and the four BiMap fields. If any is absent
 * or the patch is already present, it returns the class untouched. Only then does it make the
 * fields non-final, add two boolean flags that the view getters set, splice a call in after the
 * clear, and add the private method that call targets. Inside that method the flags decide which
 * maps it may replace.
 */
package com.nordetix.lightspeed.startup.bootstrap.transform.forge;

import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Presizes the BiMaps of {@code ForgeRegistry} during {@code ForgeRegistry.sync}.
 *
 * <p>Right after {@code owners.clear()} in {@code sync}, the {@code ids}, {@code names}, {@code keys}
 * and {@code owners} maps are replaced with {@code HashBiMap}s sized from the source registry. The
 * {@code names} and {@code keys} maps are kept when one of their views has already been handed out.
 */
public final class ForgeRegistrySyncTransformer implements ITransformer<ClassNode> {
    private static final String TARGET = "net.minecraftforge.registries.ForgeRegistry";
    private static final String TARGET_INTERNAL = "net/minecraftforge/registries/ForgeRegistry";
    private static final String BIMAP_DESC = "Lcom/google/common/collect/BiMap;";
    private static final String HASH_BIMAP_INTERNAL = "com/google/common/collect/HashBiMap";
    private static final String SYNC_DESC = "(Lnet/minecraft/resources/ResourceLocation;" +
            "Lnet/minecraftforge/registries/ForgeRegistry;)V";
    private static final String PRESIZE_NAME = "lightspeed$presizeForSync";
    private static final String PRESIZE_DESC = "(Lnet/minecraftforge/registries/ForgeRegistry;)V";
    private static final String NAMES_VIEW_FLAG = "lightspeed$namesViewExposed";
    private static final String KEYS_VIEW_FLAG = "lightspeed$keysViewExposed";

    @Override
    public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
        // Checking for the added method makes the transform idempotent, so a second run never adds
        // a second copy of the method or the fields.
        if (!TARGET_INTERNAL.equals(input.name) || hasPresizeMethod(input)) {
            return input;
        }

        // Every lookup runs before any edit, so a class missing one part is returned with no
        // partial changes; a missing sync short-circuits the clear search to null.
        MethodNode sync = findSyncMethod(input);
        MethodInsnNode clearCall = sync == null ? null : findOwnersClear(sync);
        MethodNode getKeys = findViewMethod(input, "getKeys", "()Ljava/util/Set;", "names", "keySet");
        MethodNode getValues = findViewMethod(input, "getValues", "()Ljava/util/Collection;", "names", "values");
        MethodNode getResourceKeys = findViewMethod(input, "getResourceKeys", "()Ljava/util/Set;", "keys", "keySet");
        MethodNode getEntries = findViewMethod(input, "getEntries", "()Ljava/util/Set;", "keys", "entrySet");
        // The flag check also keeps the fields below from being declared twice, which would make
        // the class invalid.
        if (clearCall == null || getKeys == null || getValues == null || getResourceKeys == null || getEntries == null
                || !hasBiMaps(input) || hasViewFlags(input)) {
            return input;
        }

        // The added method assigns these fields outside a constructor, which the JVM rejects for
        // final fields, so the final bit is dropped first.
        clearFinalOnBiMaps(input);
        // The flags are volatile so that a getter call on one thread is seen by a later sync on
        // another. They start false and nothing here sets them back, so once a view is handed out
        // its map stays in place for the life of that registry.
        input.fields.add(new FieldNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_VOLATILE | Opcodes.ACC_SYNTHETIC,
                NAMES_VIEW_FLAG, "Z", null, null));
        input.fields.add(new FieldNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_VOLATILE | Opcodes.ACC_SYNTHETIC,
                KEYS_VIEW_FLAG, "Z", null, null));

        // getKeys and getValues expose views of names, and getResourceKeys and getEntries expose
        // views of keys. Such a view is backed by the map it came from, so replacing the field
        // afterwards would leave the caller looking at a stale map.
        markViewExposed(getKeys, NAMES_VIEW_FLAG);
        markViewExposed(getValues, NAMES_VIEW_FLAG);
        markViewExposed(getResourceKeys, KEYS_VIEW_FLAG);
        markViewExposed(getEntries, KEYS_VIEW_FLAG);
        injectPresizeCall(sync, clearCall);
        input.methods.add(createPresizeMethod());
        return input;
    }

    @Override
    public TransformerVoteResult castVote(ITransformerVotingContext context) {
        // The vote is unconditional; transform itself returns classes it cannot patch unchanged.
        return TransformerVoteResult.YES;
    }

    @Override
    public Set<Target> targets() {
        return Set.of(Target.targetClass(TARGET));
    }

    /**
     * A method with this name and descriptor can only come from an earlier run of transform on the
     * same class.
     */
    private static boolean hasPresizeMethod(ClassNode input) {
        for (MethodNode method : input.methods) {
            if (PRESIZE_NAME.equals(method.name) && PRESIZE_DESC.equals(method.desc)) {
                return true;
            }
        }
        return false;
    }

    private static MethodNode findSyncMethod(ClassNode input) {
        for (MethodNode method : input.methods) {
            if ("sync".equals(method.name) && SYNC_DESC.equals(method.desc)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Counts fields typed as BiMap whose name is one of the four. A class cannot declare two
     * fields with the same name and descriptor, so a count of 4 means all four exist with that
     * type.
     */
    private static boolean hasBiMaps(ClassNode input) {
        int matched = 0;
        for (FieldNode field : input.fields) {
            if (!BIMAP_DESC.equals(field.desc)) {
                continue;
            }
            if ("ids".equals(field.name) || "names".equals(field.name)
                    || "keys".equals(field.name) || "owners".equals(field.name)) {
                matched++;
            }
        }
        return matched == 4;
    }

    private static void clearFinalOnBiMaps(ClassNode input) {
        for (FieldNode field : input.fields) {
            if (BIMAP_DESC.equals(field.desc) && ("ids".equals(field.name) || "names".equals(field.name)
                    || "keys".equals(field.name) || "owners".equals(field.name))) {
                field.access &= ~Opcodes.ACC_FINAL;
            }
        }
    }

    private static boolean hasViewFlags(ClassNode input) {
        for (FieldNode field : input.fields) {
            if (NAMES_VIEW_FLAG.equals(field.name) || KEYS_VIEW_FLAG.equals(field.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first concrete instance method with the given name and descriptor whose body
     * loads the given BiMap field of this class and, anywhere after that load, calls the given
     * BiMap operation; for example, getKeys must read names and later call keySet. The seen flag
     * is never reset, so other instructions may sit between the load and the call.
     */
    private static MethodNode findViewMethod(
            ClassNode input,
            String name,
            String desc,
            String fieldName,
            String operation
    ) {
        for (MethodNode method : input.methods) {
            if (!name.equals(method.name) || !desc.equals(method.desc)
                    || (method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_STATIC)) != 0) {
                continue;
            }
            boolean fieldSeen = false;
            for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                if (insn instanceof FieldInsnNode field
                        && field.getOpcode() == Opcodes.GETFIELD
                        && TARGET_INTERNAL.equals(field.owner)
                        && fieldName.equals(field.name)
                        && BIMAP_DESC.equals(field.desc)) {
                    fieldSeen = true;
                } else if (fieldSeen
                        && insn instanceof MethodInsnNode call
                        && call.getOpcode() == Opcodes.INVOKEINTERFACE
                        && "com/google/common/collect/BiMap".equals(call.owner)
                        && operation.equals(call.name)) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Prepends this.flag = true to the body, so the flag is set before the getter runs any of its
     * own code. The two values pushed (this and the constant) need two stack slots.
     */
    private static void markViewExposed(MethodNode method, String flag) {
        InsnList mark = new InsnList();
        mark.add(new VarInsnNode(Opcodes.ALOAD, 0));
        mark.add(new InsnNode(Opcodes.ICONST_1));
        mark.add(new FieldInsnNode(Opcodes.PUTFIELD, TARGET_INTERNAL, flag, "Z"));
        method.instructions.insert(mark);
        method.maxStack = Math.max(method.maxStack, 2);
    }

    /**
     * Finds the first BiMap.clear() whose receiver was loaded straight from this.owners. Labels
     * between the load and the call are tolerated, but any other instruction in between cancels
     * the match.
     */
    private static MethodInsnNode findOwnersClear(MethodNode sync) {
        boolean sawOwnersField = false;
        for (AbstractInsnNode insn = sync.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn instanceof FieldInsnNode field
                    && field.getOpcode() == Opcodes.GETFIELD
                    && TARGET_INTERNAL.equals(field.owner)
                    && "owners".equals(field.name)
                    && BIMAP_DESC.equals(field.desc)) {
                sawOwnersField = true;
                continue;
            }
            if (sawOwnersField
                    && insn instanceof MethodInsnNode call
                    && call.getOpcode() == Opcodes.INVOKEINTERFACE
                    && "com/google/common/collect/BiMap".equals(call.owner)
                    && "clear".equals(call.name)
                    && "()V".equals(call.desc)) {
                return call;
            }
            if (sawOwnersField && !(insn instanceof LabelNode)) {
                sawOwnersField = false;
            }
        }
        return null;
    }

    /**
     * INVOKESPECIAL fits here because the target is a private method of the same class.
     */
    private static void injectPresizeCall(MethodNode sync, MethodInsnNode clearCall) {
        InsnList inject = new InsnList();
        inject.add(new VarInsnNode(Opcodes.ALOAD, 0));
        // Slot 2 is sync's second parameter, the source ForgeRegistry; slot 0 is this and slot 1
        // the ResourceLocation.
        inject.add(new VarInsnNode(Opcodes.ALOAD, 2));
        inject.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, TARGET_INTERNAL, PRESIZE_NAME, PRESIZE_DESC, false));
        sync.instructions.insert(clearCall, inject);
        sync.maxStack = Math.max(sync.maxStack, 4);
    }

    /**
     * Builds the private method, which holds the source registry in local 1, stores the source's
     * names size in local 2, and returns without changes when that size is 32 or less. Otherwise
     * ids, names and keys become HashBiMaps created for that size, names and keys only while their
     * flag is still false. owners gets a map sized by the source's owners count, but at least 16.
     * Example: a source with 1000 names and 3 owners gives three maps for 1000 and an owners map
     * for 16, while a source with 20 names leaves all four fields as they were.
     */
    private static MethodNode createPresizeMethod() {
        MethodNode method = new MethodNode(Opcodes.ACC_PRIVATE, PRESIZE_NAME, PRESIZE_DESC, null, null);
        LabelNode skip = new LabelNode();
        LabelNode allocOwners = new LabelNode();
        LabelNode skipNames = new LabelNode();
        LabelNode skipKeys = new LabelNode();
        InsnList insns = method.instructions;

        insns.add(new VarInsnNode(Opcodes.ALOAD, 1));
        insns.add(new FieldInsnNode(Opcodes.GETFIELD, TARGET_INTERNAL, "names", BIMAP_DESC));
        insns.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "com/google/common/collect/BiMap", "size", "()I", true));
        insns.add(new VarInsnNode(Opcodes.ISTORE, 2));
        insns.add(new VarInsnNode(Opcodes.ILOAD, 2));
        insns.add(new IntInsnNode(Opcodes.BIPUSH, 32));
        // IF_ICMPLE jumps when size <= 32 and skips all four assignments, owners included.
        insns.add(new JumpInsnNode(Opcodes.IF_ICMPLE, skip));

        insns.add(new VarInsnNode(Opcodes.ALOAD, 0));
        insns.add(new VarInsnNode(Opcodes.ILOAD, 2));
        insns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HASH_BIMAP_INTERNAL, "create",
                "(I)Lcom/google/common/collect/HashBiMap;", false));
        insns.add(new FieldInsnNode(Opcodes.PUTFIELD, TARGET_INTERNAL, "ids", BIMAP_DESC));

        insns.add(new VarInsnNode(Opcodes.ALOAD, 0));
        // A set flag means a getter has handed out a view of names, so the existing map must stay.
        insns.add(new FieldInsnNode(Opcodes.GETFIELD, TARGET_INTERNAL, NAMES_VIEW_FLAG, "Z"));
        insns.add(new JumpInsnNode(Opcodes.IFNE, skipNames));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 0));
        insns.add(new VarInsnNode(Opcodes.ILOAD, 2));
        insns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HASH_BIMAP_INTERNAL, "create",
                "(I)Lcom/google/common/collect/HashBiMap;", false));
        insns.add(new FieldInsnNode(Opcodes.PUTFIELD, TARGET_INTERNAL, "names", BIMAP_DESC));
        insns.add(skipNames);

        insns.add(new VarInsnNode(Opcodes.ALOAD, 0));
        insns.add(new FieldInsnNode(Opcodes.GETFIELD, TARGET_INTERNAL, KEYS_VIEW_FLAG, "Z"));
        insns.add(new JumpInsnNode(Opcodes.IFNE, skipKeys));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 0));
        insns.add(new VarInsnNode(Opcodes.ILOAD, 2));
        insns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HASH_BIMAP_INTERNAL, "create",
                "(I)Lcom/google/common/collect/HashBiMap;", false));
        insns.add(new FieldInsnNode(Opcodes.PUTFIELD, TARGET_INTERNAL, "keys", BIMAP_DESC));
        insns.add(skipKeys);

        // owners is sized from the source's own owners map, not from the names count, with
        // Math.max keeping it at 16 or more.
        insns.add(new VarInsnNode(Opcodes.ALOAD, 1));
        insns.add(new FieldInsnNode(Opcodes.GETFIELD, TARGET_INTERNAL, "owners", BIMAP_DESC));
        insns.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "com/google/common/collect/BiMap", "size", "()I", true));
        insns.add(new IntInsnNode(Opcodes.BIPUSH, 16));
        insns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "java/lang/Math", "max", "(II)I", false));
        insns.add(new VarInsnNode(Opcodes.ISTORE, 3));
        insns.add(allocOwners);
        insns.add(new VarInsnNode(Opcodes.ALOAD, 0));
        insns.add(new VarInsnNode(Opcodes.ILOAD, 3));
        insns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HASH_BIMAP_INTERNAL, "create",
                "(I)Lcom/google/common/collect/HashBiMap;", false));
        insns.add(new FieldInsnNode(Opcodes.PUTFIELD, TARGET_INTERNAL, "owners", BIMAP_DESC));
        insns.add(skip);
        insns.add(new InsnNode(Opcodes.RETURN));
        // A maxStack of 3 covers the deepest point, which holds two values (receiver and argument,
        // or the two Math.max operands). The four locals are this, the source, the names size and
        // the owners capacity.
        method.maxStack = 3;
        method.maxLocals = 4;
        return method;
    }
}
