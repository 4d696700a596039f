/*
 * Adds an int memo field to a class and rewrites its hashCode() so a computed value is stored and
 * later calls return it without recomputing. A prologue reads the field and returns it when it is
 * non-zero; otherwise the original body runs. Each IRETURN in that body first writes its value
 * into the field. The inserted branch target needs a stack map frame, which ClassWriter computes
 * when writing.
 */
package com.nordetix.lightspeed.bootstrap.transform.patch;

import com.nordetix.lightspeed.bootstrap.internal.asm.ClassWriter;
import com.nordetix.lightspeed.bootstrap.internal.asm.Opcodes;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.AbstractInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.ClassNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.FieldInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.FieldNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.InsnList;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.InsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.JumpInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.LabelNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.MethodNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.VarInsnNode;

import java.util.ArrayList;
import java.util.List;

public final class TypeHashPatch {
	private static final String CACHE_FIELD = "lightspeed$cachedHash";

	private TypeHashPatch() {
	}

	public static byte[] apply(byte[] classfileBuffer) {
		ClassNode node = AsmPatchSupport.read(classfileBuffer);
		// A field of that name that already exists is reused, so the class never gets a duplicate
		// field.
		boolean hasField = node.fields.stream().anyMatch(field -> CACHE_FIELD.equals(field.name));
		if (!hasField) {
			node.fields.add(new FieldNode(Opcodes.ACC_PRIVATE, CACHE_FIELD, "I", null, null));
		}
		MethodNode hashCode = AsmPatchSupport.method(node, "hashCode", "()I");
		AbstractInsnNode firstOriginal = hashCode.instructions.getFirst();
		// An empty instruction list, as for an abstract or native hashCode, returns the input
		// bytes. So does a body with no IRETURN. In both cases the field added above is dropped,
		// since the node is never written.
		if (firstOriginal == null) return classfileBuffer;
		List<AbstractInsnNode> returns = new ArrayList<>(2);
		for (var instruction : hashCode.instructions) {
			if (instruction.getOpcode() == Opcodes.IRETURN) returns.add(instruction);
		}
		if (returns.isEmpty()) return classfileBuffer;
		// Store the computed hash in the cache field before each return
		for (AbstractInsnNode ret : returns) {
			InsnList store = new InsnList();
			// Stack trace for a return of h: DUP gives [h, h], ALOAD gives [h, h, this], SWAP
			// gives [h, this, h]. PUTFIELD consumes the last two, leaving [h] for IRETURN.
			store.add(new InsnNode(Opcodes.DUP));
			store.add(new VarInsnNode(Opcodes.ALOAD, 0));
			store.add(new InsnNode(Opcodes.SWAP));
			store.add(new FieldInsnNode(Opcodes.PUTFIELD, node.name, CACHE_FIELD, "I"));
			hashCode.instructions.insertBefore(ret, store);
		}
		// Return the cached hash when it is non-zero, otherwise fall through to the original computation
		var compute = new LabelNode();
		InsnList fastPath = new InsnList();
		fastPath.add(new VarInsnNode(Opcodes.ALOAD, 0));
		fastPath.add(new FieldInsnNode(Opcodes.GETFIELD, node.name, CACHE_FIELD, "I"));
		fastPath.add(new InsnNode(Opcodes.DUP));
		// Zero doubles as "not yet cached", so a hashCode whose real value is 0 is recomputed on
		// every call. The POP after the compute label drops that zero, so the original body starts
		// with an empty stack.
		fastPath.add(new JumpInsnNode(Opcodes.IFEQ, compute));
		fastPath.add(new InsnNode(Opcodes.IRETURN));
		fastPath.add(compute);
		fastPath.add(new InsnNode(Opcodes.POP));
		hashCode.instructions.insertBefore(firstOriginal, fastPath);
		ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
		node.accept(writer);
		return writer.toByteArray();
	}
}
