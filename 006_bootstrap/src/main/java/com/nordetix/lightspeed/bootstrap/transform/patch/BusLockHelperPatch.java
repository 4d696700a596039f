/*
 * Rewrites a class so its backingMap becomes a ConcurrentHashMap created once in the constructor,
 * with one unmodifiable view of it kept in readOnlyView. The constructor, getReadMap, get and
 * containsKey are emptied and rebuilt from scratch, while computeIfAbsent and clearAll are edited
 * in place to drop their assignment of null to readOnlyView. Those two edits depend on the
 * rebuild: getReadMap now just returns the field, so a leftover null reset would make it return
 * null afterwards.
 */
package com.nordetix.lightspeed.bootstrap.transform.patch;

import com.nordetix.lightspeed.bootstrap.internal.asm.tree.AbstractInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.ClassNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.FieldInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.InsnList;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.InsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.IntInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.MethodInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.MethodNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.TypeInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.VarInsnNode;

import static com.nordetix.lightspeed.bootstrap.internal.asm.Opcodes.*;

public final class BusLockHelperPatch {

    private BusLockHelperPatch() {
    }

    /**
     * If computeIfAbsent or clearAll lacks the null-reset sequence, an IllegalStateException is
     * thrown and no bytes are returned.
     */
    public static byte[] apply(byte[] bytes) {
        ClassNode node = AsmPatchSupport.read(bytes);

        // Rebuild the constructor: backingMap becomes a ConcurrentHashMap with a fixed unmodifiable view
        MethodNode initializer = AsmPatchSupport.method(node, "<init>", "(Ljava/util/function/IntFunction;)V");
        // Instructions, handlers and local-variable entries are all discarded, so the new body is
        // the only code and no try/catch range or variable entry points at removed labels.
        clearMethod(initializer);
        InsnList initCode = new InsnList();
        initCode.add(new VarInsnNode(ALOAD, 0));
        initCode.add(new MethodInsnNode(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false));
        initCode.add(new VarInsnNode(ALOAD, 0));
        // Each instance gets its own fresh Object in lock, and the constructor argument is stored
        // unchanged in mapConstructor.
        initCode.add(new TypeInsnNode(NEW, "java/lang/Object"));
        initCode.add(new InsnNode(DUP));
        initCode.add(new MethodInsnNode(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false));
        initCode.add(new FieldInsnNode(PUTFIELD, node.name, "lock", "Ljava/lang/Object;"));
        initCode.add(new VarInsnNode(ALOAD, 0));
        initCode.add(new VarInsnNode(ALOAD, 1));
        initCode.add(new FieldInsnNode(PUTFIELD, node.name, "mapConstructor", "Ljava/util/function/IntFunction;"));
        initCode.add(new VarInsnNode(ALOAD, 0));
        initCode.add(new TypeInsnNode(NEW, "java/util/concurrent/ConcurrentHashMap"));
        initCode.add(new InsnNode(DUP));
        initCode.add(new IntInsnNode(BIPUSH, 32));
        initCode.add(new MethodInsnNode(INVOKESPECIAL, "java/util/concurrent/ConcurrentHashMap", "<init>", "(I)V", false));
        // DUP plus ASTORE 2 keeps a copy of the new map in local slot 2 after PUTFIELD consumes
        // one, so the unmodifiable view below wraps that same map instance.
        initCode.add(new InsnNode(DUP));
        initCode.add(new VarInsnNode(ASTORE, 2));
        initCode.add(new FieldInsnNode(PUTFIELD, node.name, "backingMap", "Ljava/util/Map;"));
        initCode.add(new VarInsnNode(ALOAD, 0));
        initCode.add(new VarInsnNode(ALOAD, 2));
        // The view is live, so writes to backingMap show through it and it never needs to be
        // rebuilt.
        initCode.add(new MethodInsnNode(INVOKESTATIC, "java/util/Collections", "unmodifiableMap", "(Ljava/util/Map;)Ljava/util/Map;", false));
        initCode.add(new FieldInsnNode(PUTFIELD, node.name, "readOnlyView", "Ljava/util/Map;"));
        initCode.add(new InsnNode(RETURN));
        initializer.instructions.add(initCode);

        // getReadMap now returns the stored view with no null check and no lazy creation.
        MethodNode getReadMap = AsmPatchSupport.method(node, "getReadMap", "()Ljava/util/Map;");
        clearMethod(getReadMap);
        getReadMap.instructions.add(new VarInsnNode(ALOAD, 0));
        getReadMap.instructions.add(new FieldInsnNode(GETFIELD, node.name, "readOnlyView", "Ljava/util/Map;"));
        getReadMap.instructions.add(new InsnNode(ARETURN));

        // get and containsKey delegate straight to backingMap without synchronizing on lock,
        // leaving concurrent reads to ConcurrentHashMap.
        MethodNode get = AsmPatchSupport.method(node, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
        clearMethod(get);
        get.instructions.add(new VarInsnNode(ALOAD, 0));
        get.instructions.add(new FieldInsnNode(GETFIELD, node.name, "backingMap", "Ljava/util/Map;"));
        get.instructions.add(new VarInsnNode(ALOAD, 1));
        get.instructions.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/Map", "get", "(Ljava/lang/Object;)Ljava/lang/Object;", true));
        get.instructions.add(new InsnNode(ARETURN));

        MethodNode containsKey = AsmPatchSupport.method(node, "containsKey", "(Ljava/lang/Object;)Z");
        clearMethod(containsKey);
        containsKey.instructions.add(new VarInsnNode(ALOAD, 0));
        containsKey.instructions.add(new FieldInsnNode(GETFIELD, node.name, "backingMap", "Ljava/util/Map;"));
        containsKey.instructions.add(new VarInsnNode(ALOAD, 1));
        containsKey.instructions.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/Map", "containsKey", "(Ljava/lang/Object;)Z", true));
        containsKey.instructions.add(new InsnNode(IRETURN));

        // Only the null reset is removed from these two methods, and the rest of their bodies
        // stays as it was.
        removeReadOnlyViewNullReset(AsmPatchSupport.method(node, "computeIfAbsent", "(Ljava/lang/Object;Ljava/util/function/Function;Ljava/util/function/Function;)Ljava/lang/Object;"), node.name);
        removeReadOnlyViewNullReset(AsmPatchSupport.method(node, "clearAll", "()V"), node.name);

        return AsmPatchSupport.write(node);
    }

    /**
     * localVariables can be null on a MethodNode, so it is cleared only when present.
     */
    private static void clearMethod(MethodNode method) {
        method.instructions.clear();
        method.tryCatchBlocks.clear();
        if (method.localVariables != null) {
            method.localVariables.clear();
        }
    }

    // Removes the first "this.readOnlyView = null" sequence (ALOAD 0, ACONST_NULL, PUTFIELD)
    private static void removeReadOnlyViewNullReset(MethodNode method, String owner) {
        // The match covers the whole three-instruction shape, not just the PUTFIELD, so a store of
        // any other value into readOnlyView is kept.
        FieldInsnNode target = null;
        for (AbstractInsnNode insn : method.instructions) {
            if (insn instanceof FieldInsnNode field
                    && field.getOpcode() == PUTFIELD
                    && field.owner.equals(owner)
                    && field.name.equals("readOnlyView")
                    && field.desc.equals("Ljava/util/Map;")
                    && field.getPrevious() != null
                    && field.getPrevious().getOpcode() == ACONST_NULL
                    && field.getPrevious().getPrevious() instanceof VarInsnNode loadThis
                    && loadThis.getOpcode() == ALOAD
                    && loadThis.var == 0) {
                target = field;
                break;
            }
        }
        // A method without the sequence aborts the whole patch instead of producing a class whose
        // getReadMap could return null.
        if (target == null) {
            throw new IllegalStateException("missing readOnlyView null reset in " + owner + "." + method.name);
        }
        // Both predecessors are read before any removal, because removing target unlinks it from
        // its neighbours.
        AbstractInsnNode nullInsn = target.getPrevious();
        AbstractInsnNode aloadInsn = nullInsn.getPrevious();
        method.instructions.remove(aloadInsn);
        method.instructions.remove(nullInsn);
        method.instructions.remove(target);
    }
}
