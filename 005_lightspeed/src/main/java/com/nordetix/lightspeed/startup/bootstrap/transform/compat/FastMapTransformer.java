/*
 * Rewrites three methods of one target class as it is loaded: the three-argument constructor,
 * getKeyFor and getIndexOf, each picked by exact name and descriptor. transform hands each
 * matching method to its own static patcher, which edits the ASM instruction list in place and
 * raises maxStack and maxLocals to cover the added code. Both method patches read the class's keys
 * list field and walk it by index, writing stack map frames by hand for their loop and exit
 * labels. Unmatched methods, and classes with any other name, come back unchanged.
 */
package com.nordetix.lightspeed.startup.bootstrap.transform.compat;

import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.util.Set;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import static org.objectweb.asm.Opcodes.*;

public final class FastMapTransformer implements ITransformer<ClassNode> {
    /**
     * Dotted name used by targets(); the slash-separated forms below are what ASM class names,
     * owners and descriptors are compared against.
     */
    private static final String TARGET = "malte0811.ferritecore.fastmap.FastMap";
    private static final String TARGET_INTERNAL = "malte0811/ferritecore/fastmap/FastMap";
    private static final String FAST_MAP_KEY = "malte0811/ferritecore/fastmap/FastMapKey";
    private static final String PROPERTY_INTERNAL = "net/minecraft/world/level/block/state/properties/Property";
    private static final String HASH_MAP_INTERNAL = "it/unimi/dsi/fastutil/objects/Object2IntOpenHashMap";

    @Override
    public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
        // Returns any other class untouched, so the patches below only ever run on this one class.
        if (!TARGET_INTERNAL.equals(input.name)) {
            return input;
        }

        for (MethodNode method : input.methods) {
            // Matching needs both name and descriptor, so an overload with another signature is
            // left alone, and a method the class lacks simply gets no patch.
            if ("<init>".equals(method.name) && "(Ljava/util/Collection;Ljava/util/Map;Z)V".equals(method.desc)) {
                sizeToKeyIndexMap(method);
            } else if ("getKeyFor".equals(method.name)
                    && ("(Lnet/minecraft/world/level/block/state/properties/Property;)Lmalte0811/ferritecore/fastmap/FastMapKey;")
                            .equals(method.desc)) {
                patchGetKeyFor(method);
            } else if ("getIndexOf".equals(method.name) && "(Ljava/util/Map;)I".equals(method.desc)) {
                patchGetIndexOf(method);
            }
        }

        return input;
    }

    @Override
    public TransformerVoteResult castVote(ITransformerVotingContext context) {
        // Always votes to run; the name check in transform is what limits the effect.
        return TransformerVoteResult.YES;
    }

    @Override
    public Set<Target> targets() {
        return Set.of(Target.targetClass(TARGET));
    }

    /**
     * Replaces the no-arg {@code Object2IntOpenHashMap()} constructor call with the size-based one,
     * passing the size of the constructor's key collection.
     */
    private static void sizeToKeyIndexMap(MethodNode ctor) {
        // Only the first no-arg constructor call of the map type is rewritten; the loop returns
        // right after it, so any later one keeps the default size.
        for (AbstractInsnNode insn = ctor.instructions.getFirst();
            insn != null;
            insn = insn.getNext()) {
            if (insn instanceof MethodInsnNode call
                    && call.getOpcode() == INVOKESPECIAL
                    && HASH_MAP_INTERNAL.equals(call.owner)
                    && "<init>".equals(call.name)
                    && "()V".equals(call.desc)) {
                InsnList sizeArg = new InsnList();
                // Slot 1 is the constructor's first parameter, the Collection in its descriptor;
                // its size() becomes the int argument, so 12 keys gives a map built with an
                // expected size of 12.
                sizeArg.add(new VarInsnNode(ALOAD, 1));
                sizeArg.add(new MethodInsnNode(
                        INVOKEINTERFACE, "java/util/Collection", "size", "()I", true));

                // The size must be pushed after the NEW and DUP already on the stack and just
                // before the call, so it goes directly ahead of the call and the descriptor is
                // switched to take the int.
                ctor.instructions.insertBefore(call, sizeArg);
                call.desc = "(I)V";
                // The collection reference and then the int sit on top of the map references for a
                // moment, so the stack limit is raised to fit them.
                ctor.maxStack = Math.max(ctor.maxStack, 4);
                return;
            }
        }
    }

    /**
     * Prepends a direct identity scan over the keys list to getKeyFor. The scan only runs for up to
     * 8 keys; larger key lists and unmatched properties fall through to the original code.
     */
    private static void patchGetKeyFor(MethodNode method) {
        // A method with no instructions gets no prologue.
        if (method.instructions.size() == 0) return;

        LabelNode loopLabel = new LabelNode();
        LabelNode nextLabel = new LabelNode();
        LabelNode fallbackLabel = new LabelNode();

        InsnList fastPath = new InsnList();
        // List<FastMapKey> keysList = this.keys;
        fastPath.add(new VarInsnNode(ALOAD, 0));
        fastPath.add(new FieldInsnNode(GETFIELD, TARGET_INTERNAL, "keys", "Ljava/util/List;"));
        fastPath.add(new VarInsnNode(ASTORE, 2)); // local 2 = keysList
        // int size = keysList.size();
        fastPath.add(new VarInsnNode(ALOAD, 2));
        fastPath.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/List", "size", "()I", true));
        fastPath.add(new VarInsnNode(ISTORE, 3)); // local 3 = size
        // if (size > 8) goto fallback;
        fastPath.add(new VarInsnNode(ILOAD, 3));
        fastPath.add(new IntInsnNode(BIPUSH, 8));
        // IF_ICMPGT compares size against 8: with 9 keys it jumps straight to the original code,
        // with 8 or fewer the loop runs.
        fastPath.add(new JumpInsnNode(IF_ICMPGT, fallbackLabel));
        // int i = 0;
        fastPath.add(new InsnNode(ICONST_0));
        fastPath.add(new VarInsnNode(ISTORE, 4)); // local 4 = i
        // loop:
        fastPath.add(loopLabel);
        // Full frame for the loop head: slots 0 and 1 hold this and the Property argument, 2 the
        // list, 3 size and 4 i; slot 5 is left out because it is only assigned inside the body.
        fastPath.add(new FrameNode(
                F_FULL,
                5,
                new Object[] {TARGET_INTERNAL, PROPERTY_INTERNAL, "java/util/List", INTEGER, INTEGER},
                0,
                null));
        // if (i >= size) goto fallback;
        fastPath.add(new VarInsnNode(ILOAD, 4));
        fastPath.add(new VarInsnNode(ILOAD, 3));
        fastPath.add(new JumpInsnNode(IF_ICMPGE, fallbackLabel));
        // FastMapKey k = keysList.get(i);
        fastPath.add(new VarInsnNode(ALOAD, 2));
        fastPath.add(new VarInsnNode(ILOAD, 4));
        fastPath.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/List", "get", "(I)Ljava/lang/Object;", true));
        fastPath.add(new TypeInsnNode(CHECKCAST, FAST_MAP_KEY));
        fastPath.add(new VarInsnNode(ASTORE, 5)); // local 5 = k
        // if (k.getProperty() != property) goto next;
        fastPath.add(new VarInsnNode(ALOAD, 5));
        fastPath.add(new MethodInsnNode(
                INVOKEVIRTUAL, FAST_MAP_KEY, "getProperty", "()L" + PROPERTY_INTERNAL + ";", false));
        fastPath.add(new VarInsnNode(ALOAD, 1));
        // IF_ACMPNE compares references, not equals(), so only the same property instance matches
        // here; anything else reaches the original code. With keys [a, b, c] and property b, i=0
        // jumps to next, i=1 falls through and returns b.
        fastPath.add(new JumpInsnNode(IF_ACMPNE, nextLabel));
        // return k;
        fastPath.add(new VarInsnNode(ALOAD, 5));
        fastPath.add(new InsnNode(ARETURN));
        // next: i++;
        fastPath.add(nextLabel);
        // F_SAME repeats the loop head's locals; slot 5 holds the current key but is not needed
        // after this point, so it is left out again.
        fastPath.add(new FrameNode(F_SAME, 0, null, 0, null));
        fastPath.add(new IincInsnNode(4, 1));
        fastPath.add(new JumpInsnNode(GOTO, loopLabel));
        // fallback: original code
        fastPath.add(fallbackLabel);
        // The fallback frame lists only the two parameters, so the original code that follows
        // starts from the same local state it had at method entry even though slots 2 to 4 have
        // been written.
        fastPath.add(new FrameNode(
                F_FULL,
                2,
                new Object[] {TARGET_INTERNAL, PROPERTY_INTERNAL},
                0,
                null));

        // insert(list) places the prologue before the first existing instruction, so every call
        // runs the scan first.
        method.instructions.insert(fastPath);
        // Debug entries are dropped because slots 2 to 5 now hold the prologue's values, and old
        // entries for those slots would describe the wrong types.
        if (method.localVariables != null) method.localVariables.clear();
        method.maxStack = Math.max(method.maxStack, 3);
        // Six slots cover this, the argument and locals 2 to 5; max keeps any larger original
        // value.
        method.maxLocals = Math.max(method.maxLocals, 6);
    }

    /**
     * Replaces getIndexOf with a single loop over the keys that sums each key's partial index
     * for the value the given map holds for that key's property.
     */
    private static void patchGetIndexOf(MethodNode method) {
        final String partialMethodDesc = "(Ljava/lang/Comparable;)I";

        // The partial index method's name is taken from the original body
        String partialMethodName = null;
        // The name must be read before the body is cleared below; the first call on FastMapKey
        // that takes a Comparable and returns int is used.
        for (AbstractInsnNode insn = method.instructions.getFirst();
                insn != null;
                insn = insn.getNext()) {
            if (insn instanceof MethodInsnNode m
                    && FAST_MAP_KEY.equals(m.owner)
                    && partialMethodDesc.equals(m.desc)) {
                partialMethodName = m.name;
                break;
            }
        }
        // If no such call exists the method is left exactly as it was.
        if (partialMethodName == null) return;

        final LabelNode loopLabel = new LabelNode();
        final LabelNode returnLabel = new LabelNode();

        InsnList body = new InsnList();
        // List<FastMapKey> keysList = this.keys;
        body.add(new VarInsnNode(ALOAD, 0));
        body.add(new FieldInsnNode(GETFIELD, TARGET_INTERNAL, "keys", "Ljava/util/List;"));
        body.add(new VarInsnNode(ASTORE, 2));
        // int size = keysList.size(); int index = 0; int i = 0;
        body.add(new VarInsnNode(ALOAD, 2));
        body.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/List", "size", "()I", true));
        body.add(new VarInsnNode(ISTORE, 3));
        body.add(new InsnNode(ICONST_0));
        body.add(new VarInsnNode(ISTORE, 4));
        body.add(new InsnNode(ICONST_0));
        // Slot 4 holds the running index and slot 5 the loop counter, both starting at 0.
        body.add(new VarInsnNode(ISTORE, 5));

        // loop:
        body.add(loopLabel);
        // Loop head and return label share one frame: six locals, with slot 6 left out because it
        // is only assigned inside the body.
        body.add(new FrameNode(
                F_FULL, 6, new Object[] {TARGET_INTERNAL, "java/util/Map", "java/util/List", INTEGER, INTEGER, INTEGER
                    }, 0, null));
        // if (i >= size) goto return
        body.add(new VarInsnNode(ILOAD, 5));
        body.add(new VarInsnNode(ILOAD, 3));
        // With an empty keys list this jump is taken at once and 0 is returned.
        body.add(new JumpInsnNode(IF_ICMPGE, returnLabel));
        // FastMapKey k = keysList.get(i);
        body.add(new VarInsnNode(ALOAD, 2));
        body.add(new VarInsnNode(ILOAD, 5));
        body.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/List", "get", "(I)Ljava/lang/Object;", true));
        body.add(new TypeInsnNode(CHECKCAST, FAST_MAP_KEY));
        body.add(new VarInsnNode(ASTORE, 6));
        // index += k.partialMethod((Comparable<?>) map.get(k.getProperty()));
        body.add(new VarInsnNode(ILOAD, 4));
        body.add(new VarInsnNode(ALOAD, 6));
        body.add(new VarInsnNode(ALOAD, 1)); // map
        body.add(new VarInsnNode(ALOAD, 6));
        body.add(new MethodInsnNode(INVOKEVIRTUAL, FAST_MAP_KEY, "getProperty", "()L" + PROPERTY_INTERNAL + ";", false));
        // The stack now holds index, k, and the value map.get gives for k's property; the partial
        // result is added to index. For two keys whose partial results are 0 and 3, index ends as
        // 3.
        body.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/Map", "get", "(Ljava/lang/Object;)Ljava/lang/Object;", true));
        body.add(new TypeInsnNode(CHECKCAST, "java/lang/Comparable"));
        body.add(new MethodInsnNode(INVOKEVIRTUAL, FAST_MAP_KEY, partialMethodName, partialMethodDesc, false));
        body.add(new InsnNode(IADD));
        body.add(new VarInsnNode(ISTORE, 4));
        // i++; goto loop
        body.add(new IincInsnNode(5, 1));
        body.add(new JumpInsnNode(GOTO, loopLabel));

        // return index;
        body.add(returnLabel);
        body.add(new FrameNode(
                F_FULL, 6, new Object[] {TARGET_INTERNAL, "java/util/Map", "java/util/List", INTEGER, INTEGER, INTEGER
                    }, 0, null));
        body.add(new VarInsnNode(ILOAD, 4));
        body.add(new InsnNode(IRETURN));

        // The original body is thrown away, so its exception handlers and debug entries are
        // cleared too, as they would point at removed labels.
        method.instructions.clear();
        method.instructions.add(body);
        if (method.tryCatchBlocks != null) method.tryCatchBlocks.clear();
        if (method.localVariables != null) method.localVariables.clear();
        // At peak the stack holds index, k, the map and k again at once, four values.
        method.maxStack = Math.max(method.maxStack, 4);
        // Seven slots cover this, the map argument and locals 2 to 6.
        method.maxLocals = Math.max(method.maxLocals, 7);
    }
}
