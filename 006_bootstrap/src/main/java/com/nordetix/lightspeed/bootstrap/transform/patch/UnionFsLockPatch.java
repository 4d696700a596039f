/*
 * Rewrites the bytecode of the union file system provider so that, inside newFileSystemInternal,
 * the UnionFileSystem construction runs before the synchronized(fileSystems) block is entered
 * rather than inside it. apply parses the class, picks the method by name and descriptor, and
 * anchors on its single MONITORENTER. From that anchor it checks the lock header backward and the
 * construction sequence forward, then splices the construction in front of the header and
 * reserializes the class. Any mismatch throws IllegalStateException before the instruction list is
 * changed, so no partly patched class is returned.
 */
package com.nordetix.lightspeed.bootstrap.transform.patch;

import com.nordetix.lightspeed.bootstrap.internal.asm.Opcodes;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.AbstractInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.ClassNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.FieldInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.InsnList;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.MethodInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.MethodNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.TypeInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.VarInsnNode;

import java.util.ArrayList;
import java.util.List;

public final class UnionFsLockPatch {
    private static final String PROVIDER = "cpw/mods/niofs/union/UnionFileSystemProvider";
    private static final String UNION_FS = "cpw/mods/niofs/union/UnionFileSystem";
    /**
     * Two accepted descriptors differ only in the second parameter (BiPredicate or
     * UnionPathFilter); either matches the same method body shape.
     */
    private static final String DESC_SJH2 = "(Ljava/lang/String;Ljava/util/function/BiPredicate;[Ljava/nio/file/Path;)L" + UNION_FS + ";";
    private static final String DESC_SJH3 = "(Ljava/lang/String;Lcpw/mods/niofs/union/UnionPathFilter;[Ljava/nio/file/Path;)L" + UNION_FS + ";";

    private UnionFsLockPatch() {}

    public static byte[] apply(byte[] classFileBuffer) {
        ClassNode classNode = AsmPatchSupport.read(classFileBuffer);
        MethodNode methodNode = findTargetMethod(classNode);
        // Exactly one MONITORENTER is required; a second synchronized block would make the anchor
        // ambiguous, so findUniqueOpcode throws instead.
        AbstractInsnNode monitorEnter = findUniqueOpcode(methodNode, Opcodes.MONITORENTER);
        // Both pattern checks run before any mutation, so a failure leaves the parsed method
        // untouched.
        AbstractInsnNode syncStart = matchSyncHeader(monitorEnter);
        List<AbstractInsnNode> constructionBlock = matchConstructionBlock(monitorEnter);
        // Move the UnionFileSystem construction in front of the synchronized(fileSystems) block
        InsnList moved = new InsnList();
        // Each node is removed before being added because an ASM instruction node can belong to
        // only one InsnList; iteration order keeps NEW, DUP, four ALOADs, INVOKESPECIAL, ASTORE 6
        // in sequence.
        for(AbstractInsnNode instruction : constructionBlock) {
            methodNode.instructions.remove(instruction);
            moved.add(instruction);
        }
        // The moved block is stack-neutral: NEW and DUP push 2, the four loads reach 6,
        // INVOKESPECIAL pops 5 leaving 1, and ASTORE 6 leaves 0, so it fits before the header at
        // depth zero.
        methodNode.instructions.insertBefore(syncStart, moved);
        return AsmPatchSupport.write(classNode);
    }

    private static MethodNode findTargetMethod(ClassNode classNode) {
        for(MethodNode methodNode : classNode.methods) {
            // Returns the first method whose name and either descriptor match.
            if("newFileSystemInternal".equals(methodNode.name) && (DESC_SJH2.equals(methodNode.desc) || DESC_SJH3.equals(methodNode.desc)))
                return methodNode;
        }
        throw new IllegalStateException("missing UnionFileSystemProvider.newFileSystemInternal");
    }

    private static AbstractInsnNode findUniqueOpcode(MethodNode methodNode, int opcode) {
        AbstractInsnNode found = null;
        // The scan does not stop at the first hit, so a duplicate can be detected.
        for(AbstractInsnNode instruction : methodNode.instructions) {
            if(instruction.getOpcode() == opcode) {
                if(found != null)
                    throw new IllegalStateException("duplicate opcode " + opcode + " in " + methodNode.name);
                found = instruction;
            }
        }
        if(found == null)
            throw new IllegalStateException("missing opcode " + opcode + " in " + methodNode.name);
        return found;
    }

    private static AbstractInsnNode matchSyncHeader(AbstractInsnNode monitorEnter) {
        // Walks backward over pseudo-instructions (labels, line numbers, frames report opcode -1)
        // to match the shape ALOAD 0, GETFIELD fileSystems, DUP, ASTORE 5, MONITORENTER.
        AbstractInsnNode astore5 = previousReal(monitorEnter);
        AbstractInsnNode dup = previousReal(astore5);
        AbstractInsnNode getfield = previousReal(dup);
        AbstractInsnNode aload0 = previousReal(getfield);
        // A null in the chain fails the instanceof tests; only dup needs an explicit null check
        // because it is tested by opcode alone.
        if(!(astore5 instanceof VarInsnNode varInsnNode)
                || varInsnNode.getOpcode() != Opcodes.ASTORE
                || varInsnNode.var != 5
                || dup == null
                || dup.getOpcode() != Opcodes.DUP
                || !(getfield instanceof FieldInsnNode fieldInsnNode)
                || fieldInsnNode.getOpcode() != Opcodes.GETFIELD
                || !PROVIDER.equals(fieldInsnNode.owner)
                || !"fileSystems".equals(fieldInsnNode.name)
                || !"Ljava/util/Map;".equals(fieldInsnNode.desc)
                || !(aload0 instanceof VarInsnNode thisVarInsnNode)
                || thisVarInsnNode.getOpcode() != Opcodes.ALOAD
                || thisVarInsnNode.var != 0) {
            throw new IllegalStateException("unexpected synchronized(fileSystems) header in newFileSystemInternal");
        }
        // The header's first instruction is the insertion point, so the construction lands ahead
        // of the field load as well as the lock.
        return aload0;
    }

    private static List<AbstractInsnNode> matchConstructionBlock(AbstractInsnNode monitorEnter) {
        List<AbstractInsnNode> block = new ArrayList<>(8);
        AbstractInsnNode current = nextReal(monitorEnter);
        if(!(current instanceof TypeInsnNode typeInsnNode)
                || typeInsnNode.getOpcode() != Opcodes.NEW
                || !UNION_FS.equals(typeInsnNode.desc)) {
            throw new IllegalStateException("expected NEW UnionFileSystem after MONITORENTER");
        }
        block.add(current);
        current = nextReal(current);
        if(current == null || current.getOpcode() != Opcodes.DUP) {
            throw new IllegalStateException("expected DUP after NEW UnionFileSystem");
        }
        block.add(current);
        // Constructor arguments must come from locals 0, 2, 1 and 4 in exactly this order; any
        // other order or slot fails the match.
        int[] expectedLoads = {0, 2, 1, 4};
        for(int expectedVar : expectedLoads) {
            current = nextReal(current);
            if(!(current instanceof VarInsnNode varInsnNode)
                    || varInsnNode.getOpcode() != Opcodes.ALOAD
                    || varInsnNode.var != expectedVar) {
                throw new IllegalStateException("expected ALOAD " + expectedVar + " for UnionFileSystem.<init>");
            }
            block.add(current);
        }
        current = nextReal(current);
        // Only owner and name are checked here; the constructor descriptor is not compared.
        if(!(current instanceof MethodInsnNode methodInsnNode)
                || methodInsnNode.getOpcode() != Opcodes.INVOKESPECIAL
                || !UNION_FS.equals(methodInsnNode.owner)
                || !"<init>".equals(methodInsnNode.name)) {
            throw new IllegalStateException("expected INVOKESPECIAL UnionFileSystem.<init>");
        }
        block.add(current);
        current = nextReal(current);
        // The new instance must be stored into local 6, which code after the lock reads unchanged
        // once the block is moved.
        if(!(current instanceof VarInsnNode varInsnNode)
                || varInsnNode.getOpcode() != Opcodes.ASTORE
                || varInsnNode.var != 6) {
            throw new IllegalStateException("expected ASTORE 6 after UnionFileSystem.<init>");
        }
        block.add(current);
        return block;
    }

    private static AbstractInsnNode previousReal(AbstractInsnNode instruction) {
        // A null input yields null instead of throwing, so chained calls simply produce null and
        // fail the pattern check.
        AbstractInsnNode current = instruction == null ? null : instruction.getPrevious();
        while(current != null && current.getOpcode() < 0)
            current = current.getPrevious();
        return current;
    }

    private static AbstractInsnNode nextReal(AbstractInsnNode instruction) {
        // Same skipping rule as previousReal, moving forward through the list.
        AbstractInsnNode current = instruction == null ? null : instruction.getNext();
        while(current != null && current.getOpcode() < 0)
            current = current.getNext();
        return current;
    }
}
