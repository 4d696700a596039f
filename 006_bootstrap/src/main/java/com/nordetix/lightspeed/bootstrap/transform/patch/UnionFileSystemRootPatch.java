/*
 * Injects a registration call at the top of a union file system's getPath. Each call first passes
 * the file system's root, its basepaths list and its pathFilter to UnionRootBinding.register. The
 * filter goes in as a plain Object. Alongside it goes a PathFilterTest built by invokedynamic,
 * whose test method calls UnionPathFilter.test on that object. This lets the binding test paths
 * through the filter.
 */
package com.nordetix.lightspeed.bootstrap.transform.patch;

import com.nordetix.lightspeed.bootstrap.internal.asm.Handle;
import com.nordetix.lightspeed.bootstrap.internal.asm.Opcodes;
import com.nordetix.lightspeed.bootstrap.internal.asm.Type;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.ClassNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.FieldInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.InsnList;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.InvokeDynamicInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.MethodInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.MethodNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.VarInsnNode;

public final class UnionFileSystemRootPatch {
	private static final String FILTER = "cpw/mods/niofs/union/UnionPathFilter";
	private static final String BINDING = "com/nordetix/lightspeed/bootstrap/runtime/index/UnionRootBinding";
	/**
	 * Functional interface nested in UnionRootBinding. Its test method is given to the metafactory
	 * with the erased type (Object, String, Path) boolean.
	 */
	private static final String TEST = BINDING + "$PathFilterTest";
	private static final Handle METAFACTORY = new Handle(Opcodes.H_INVOKESTATIC, "java/lang/invoke/LambdaMetafactory", "metafactory", "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;", false);

	private UnionFileSystemRootPatch() {
	}

	public static byte[] apply(byte[] classfileBuffer) {
		ClassNode node = AsmPatchSupport.read(classfileBuffer);
		MethodNode getPath = AsmPatchSupport.method(node, "getPath", "(Ljava/lang/String;[Ljava/lang/String;)Ljava/nio/file/Path;");
		// Register this file system's root, base paths and path filter at the start of getPath
		InsnList registration = new InsnList();
		// Operands are pushed in the order of register's parameters: the root Path, the basepaths
		// List, the filter as Object, then the PathFilterTest.
		registration.add(new VarInsnNode(Opcodes.ALOAD, 0));
		registration.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, node.name, "getRoot", "()Ljava/nio/file/Path;", false));
		registration.add(new VarInsnNode(Opcodes.ALOAD, 0));
		registration.add(new FieldInsnNode(Opcodes.GETFIELD, node.name, "basepaths", "Ljava/util/List;"));
		registration.add(new VarInsnNode(Opcodes.ALOAD, 0));
		registration.add(new FieldInsnNode(Opcodes.GETFIELD, node.name, "pathFilter", "L" + FILTER + ";"));
		// The call site captures nothing, since its descriptor has no arguments. When test runs,
		// the first argument is cast to UnionPathFilter, as the instantiated type declares. The
		// interface method is then invoked with the String and Path.
		registration.add(new InvokeDynamicInsnNode("test", "()L" + TEST + ";", METAFACTORY, Type.getMethodType("(Ljava/lang/Object;Ljava/lang/String;Ljava/nio/file/Path;)Z"), new Handle(Opcodes.H_INVOKEINTERFACE, FILTER, "test", "(Ljava/lang/String;Ljava/nio/file/Path;)Z", true), Type.getMethodType("(L" + FILTER + ";Ljava/lang/String;Ljava/nio/file/Path;)Z")));
		registration.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BINDING, "register", "(Ljava/nio/file/Path;Ljava/util/List;Ljava/lang/Object;L" + TEST + ";)V", false));
		// Inserting before the first instruction makes the registration run on every getPath call,
		// ahead of all of the original body.
		getPath.instructions.insertBefore(getPath.instructions.getFirst(), registration);
		return AsmPatchSupport.write(node);
	}
}
