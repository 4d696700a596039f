package com.nordetix.lightspeed.bootstrap.transform.patch;

import com.nordetix.lightspeed.bootstrap.internal.asm.ClassReader;
import com.nordetix.lightspeed.bootstrap.internal.asm.ClassWriter;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.AbstractInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.ClassNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.MethodInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.MethodNode;

/** Shared reading, writing and matching for the patches; a missing target throws, so no class is half-patched. */
public final class AsmPatchSupport {

    private AsmPatchSupport() {
    }

    /** Keeps the class's own (compressed) frames: the patches add compressed frames of their own next to them. */
    public static ClassNode read(byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        return node;
    }

    /** Recomputes stack and local sizes only; every branch a patch adds carries its own frame. */
    public static byte[] write(ClassNode node) {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    public static MethodNode method(ClassNode node, String name, String desc) {
        for (MethodNode method : node.methods) {
            if (method.name.equals(name) && method.desc.equals(desc)) return method;
        }
        throw new IllegalStateException("missing " + node.name + "." + name + desc);
    }

    /** The one call of owner.name desc with this opcode in the method; none or several throws. */
    public static MethodInsnNode uniqueInvocation(MethodNode method, int opcode, String owner, String name, String desc) {
        MethodInsnNode found = null;
        for (AbstractInsnNode instruction : method.instructions) {
            if (instruction instanceof MethodInsnNode call && call.getOpcode() == opcode && call.owner.equals(owner)
                    && call.name.equals(name) && call.desc.equals(desc)) {
                if (found != null) throw new IllegalStateException("duplicate " + owner + "." + name + " in " + method.name);
                found = call;
            }
        }
        if (found == null) throw new IllegalStateException("missing " + owner + "." + name + " in " + method.name);
        return found;
    }
}
