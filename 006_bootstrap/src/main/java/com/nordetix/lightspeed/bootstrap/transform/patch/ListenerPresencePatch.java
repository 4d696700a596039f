/*
 * Patches the event bus listener-list bytecode with the ASM tree API so that calls into
 * BootstrapHooks track which listener belongs to which bus. apply works on the class that declares
 * writeLock and priorities. It adds an int bus-id field plus Consumer and ToIntFunction bridges,
 * then wraps register, unregister and dispose with hook calls. applyToList works on ListenerList:
 * it stamps that field on the per-bus instance whenever a listener registers, and lets a hook
 * short-circuit unregisterAll. The PUTFIELD in applyToList resolves only if apply has added the
 * field to the ListenerListInst class.
 */
package com.nordetix.lightspeed.bootstrap.transform.patch;

import com.nordetix.lightspeed.bootstrap.internal.asm.Opcodes;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.AbstractInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.ClassNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.FieldInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.FieldNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.FrameNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.InsnList;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.InsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.JumpInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.LabelNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.MethodInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.MethodNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.TypeInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.VarInsnNode;

/** Rewrites the listener-membership APIs and maintenance paths of the event bus listener lists. */
public final class ListenerPresencePatch {
    /**
     * Descriptor of the listener type, used to build the unregister call inside the generated
     * accept method.
     */
    private static final String LISTENER = "Lnet/minecraftforge/eventbus/api/IEventListener;";
    private static final String LIST_TYPE = "net/minecraftforge/eventbus/ListenerList";
    private static final String INST_TYPE = "net/minecraftforge/eventbus/ListenerList$ListenerListInst";
    /**
     * Holds the bus index plus one, so the default value zero means applyToList's register patch
     * has not yet stamped this instance.
     */
    private static final String BUS_ID_FIELD = "lightspeed$busIdPlusOne";
    private static final String HOOKS = "com/nordetix/lightspeed/bootstrap/runtime/BootstrapHooks";

    private ListenerPresencePatch() {}

    public static byte[] apply(byte[] bytes) {
        ClassNode classNode = AsmPatchSupport.read(bytes);
        addBusFieldAndInterfaces(classNode);

        MethodNode register = AsmPatchSupport.method(classNode, "register",
                "(Lnet/minecraftforge/eventbus/api/EventPriority;Lnet/minecraftforge/eventbus/api/IEventListener;)V");
        // The record call goes right after this acquire, so the hook runs while the semaphore
        // permit is held.
        MethodInsnNode acquire = AsmPatchSupport.uniqueInvocation(register, Opcodes.INVOKEVIRTUAL,
                "java/util/concurrent/Semaphore", "acquireUninterruptibly", "()V");
        InsnList record = new InsnList();
        // Slot 0 is this and slot 2 is the listener, because slot 1 holds the EventPriority
        // argument.
        record.add(new VarInsnNode(Opcodes.ALOAD, 0));
        record.add(new VarInsnNode(Opcodes.ALOAD, 2));
        record.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "recordListener",
                "(Ljava/lang/Object;Ljava/lang/Object;)V", false));
        register.instructions.insert(acquire, record);

        MethodNode unregister = AsmPatchSupport.method(classNode, "unregister",
                "(Lnet/minecraftforge/eventbus/api/IEventListener;)V");
        LabelNode remove = new LabelNode();
        InsnList guard = new InsnList();
        // Pushes this, the listener and writeLock's current permit count as the three arguments of
        // shouldUnregisterListener.
        guard.add(new VarInsnNode(Opcodes.ALOAD, 0));
        guard.add(new VarInsnNode(Opcodes.ALOAD, 1));
        guard.add(new VarInsnNode(Opcodes.ALOAD, 0));
        guard.add(new FieldInsnNode(Opcodes.GETFIELD, classNode.name, "writeLock", "Ljava/util/concurrent/Semaphore;"));
        guard.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/util/concurrent/Semaphore", "availablePermits", "()I", false));
        guard.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "shouldUnregisterListener",
                "(Ljava/lang/Object;Ljava/lang/Object;I)Z", false));
        // A true result jumps to the original removal code, while false returns at once and leaves
        // the listener in place.
        guard.add(new JumpInsnNode(Opcodes.IFNE, remove));
        guard.add(new InsnNode(Opcodes.RETURN));
        guard.add(remove);
        // The jump target has the same locals and an empty stack, as at method entry, so an F_SAME
        // frame describes it.
        guard.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
        // Inserting with no anchor prepends the guard, so it runs before any of the original body,
        // lock handling included.
        unregister.instructions.insert(guard);
        MethodInsnNode release = AsmPatchSupport.uniqueInvocation(unregister, Opcodes.INVOKEVIRTUAL,
                "java/util/concurrent/Semaphore", "release", "()V");
        InsnList reconcile = new InsnList();
        reconcile.add(new VarInsnNode(Opcodes.ALOAD, 0));
        reconcile.add(new VarInsnNode(Opcodes.ALOAD, 0));
        reconcile.add(new FieldInsnNode(Opcodes.GETFIELD, classNode.name, "priorities", "Ljava/util/ArrayList;"));
        reconcile.add(new VarInsnNode(Opcodes.ALOAD, 1));
        reconcile.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "reconcileListenerUnregister",
                "(Ljava/lang/Object;Ljava/util/List;Ljava/lang/Object;)V", false));
        // Placed before release, so reconcileListenerUnregister sees the priorities list after the
        // original removal while the permit is still held.
        unregister.instructions.insertBefore(release, reconcile);

        MethodNode dispose = AsmPatchSupport.method(classNode, "dispose", "()V");
        // Iterates over an array snapshot so that inserting instructions does not disturb the
        // walk. Every plain RETURN gets the clear call, which covers each normal exit but not
        // exits by exception.
        for (AbstractInsnNode instruction : dispose.instructions.toArray()) {
            if (instruction.getOpcode() != Opcodes.RETURN) {
                continue;
            }
            InsnList clear = new InsnList();
            clear.add(new VarInsnNode(Opcodes.ALOAD, 0));
            clear.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "clearListenerMembership",
                    "(Ljava/lang/Object;)V", false));
            dispose.instructions.insertBefore(instruction, clear);
        }
        return AsmPatchSupport.write(classNode);
    }

    public static byte[] applyToList(byte[] bytes) {
        ClassNode classNode = AsmPatchSupport.read(bytes);
        MethodNode register = AsmPatchSupport.method(classNode, "register",
                "(ILnet/minecraftforge/eventbus/api/EventPriority;Lnet/minecraftforge/eventbus/api/IEventListener;)V");
        // Prepended code that runs lists[busId].lightspeed$busIdPlusOne = busId + 1 before the
        // original register body; for example, bus 3 stores 4.
        InsnList mark = new InsnList();
        mark.add(new VarInsnNode(Opcodes.ALOAD, 0));
        mark.add(new FieldInsnNode(Opcodes.GETFIELD, LIST_TYPE, "lists", "[Lnet/minecraftforge/eventbus/ListenerList$ListenerListInst;"));
        mark.add(new VarInsnNode(Opcodes.ILOAD, 1));
        mark.add(new InsnNode(Opcodes.AALOAD));
        mark.add(new VarInsnNode(Opcodes.ILOAD, 1));
        mark.add(new InsnNode(Opcodes.ICONST_1));
        mark.add(new InsnNode(Opcodes.IADD));
        mark.add(new FieldInsnNode(Opcodes.PUTFIELD, INST_TYPE, BUS_ID_FIELD, "I"));
        register.instructions.insert(mark);
        MethodNode unregisterAll = AsmPatchSupport.method(classNode, "unregisterAll",
                "(ILnet/minecraftforge/eventbus/api/IEventListener;)V");
        LabelNode generic = new LabelNode();
        InsnList fast = new InsnList();
        // unregisterAll is static, so slot 0 is the int bus id and slot 1 is the listener.
        fast.add(new VarInsnNode(Opcodes.ILOAD, 0));
        fast.add(new VarInsnNode(Opcodes.ALOAD, 1));
        fast.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "unregisterKnownListeners",
                "(ILjava/lang/Object;)Z", false));
        // If the hook returns true it has handled the removal and the method returns; false falls
        // through to the original loop.
        fast.add(new JumpInsnNode(Opcodes.IFEQ, generic));
        fast.add(new InsnNode(Opcodes.RETURN));
        fast.add(generic);
        fast.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
        unregisterAll.instructions.insert(fast);
        return AsmPatchSupport.write(classNode);
    }

    private static void addBusFieldAndInterfaces(ClassNode classNode) {
        // Each addition first checks whether it is already present, so running the patch on an
        // already patched class adds no duplicate field, interface or method.
        if (classNode.fields.stream().noneMatch(field -> field.name.equals(BUS_ID_FIELD))) {
            classNode.fields.add(new FieldNode(Opcodes.ACC_PUBLIC, BUS_ID_FIELD, "I", null, null));
        }
        if (!classNode.interfaces.contains("java/util/function/Consumer")) {
            classNode.interfaces.add("java/util/function/Consumer");
        }
        if (!classNode.interfaces.contains("java/util/function/ToIntFunction")) {
            classNode.interfaces.add("java/util/function/ToIntFunction");
        }

        // The generated accept casts its argument to IEventListener and unregisters it, so a
        // non-listener argument fails with ClassCastException.
        if (classNode.methods.stream().noneMatch(method -> method.name.equals("accept") && method.desc.equals("(Ljava/lang/Object;)V"))) {
            MethodNode accept = new MethodNode(Opcodes.ACC_PUBLIC, "accept", "(Ljava/lang/Object;)V", null, null);
            accept.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            accept.instructions.add(new VarInsnNode(Opcodes.ALOAD, 1));
            accept.instructions.add(new TypeInsnNode(Opcodes.CHECKCAST, "net/minecraftforge/eventbus/api/IEventListener"));
            accept.instructions.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, classNode.name, "unregister",
                    "(" + LISTENER + ")V", false));
            accept.instructions.add(new InsnNode(Opcodes.RETURN));
            classNode.methods.add(accept);
        }
        // The generated applyAsInt ignores its argument and returns the stored bus id plus one, or
        // zero if the instance was never stamped.
        if (classNode.methods.stream().noneMatch(method -> method.name.equals("applyAsInt") && method.desc.equals("(Ljava/lang/Object;)I"))) {
            MethodNode applyAsInt = new MethodNode(Opcodes.ACC_PUBLIC, "applyAsInt", "(Ljava/lang/Object;)I", null, null);
            applyAsInt.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            applyAsInt.instructions.add(new FieldInsnNode(Opcodes.GETFIELD, classNode.name, BUS_ID_FIELD, "I"));
            applyAsInt.instructions.add(new InsnNode(Opcodes.IRETURN));
            classNode.methods.add(applyAsInt);
        }
    }
}
