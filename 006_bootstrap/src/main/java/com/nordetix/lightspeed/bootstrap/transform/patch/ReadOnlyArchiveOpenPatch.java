/*
 * Holds three bytecode transforms for read-only archive file systems. writableMethodFingerprint
 * renders the lambda$new$1 (Path)->Boolean method as text. union retargets the
 * FileSystems.newFileSystem(Path) call in openFileSystem to BootstrapHooks.openReadOnlyArchive.
 * zipFileSystem replaces the Files.isWritable call in that same lambda with a method handle to
 * BootstrapHooks.archiveWritable, which writableHandle builds from a chain of dynamic constants.
 */
package com.nordetix.lightspeed.bootstrap.transform.patch;

import com.nordetix.lightspeed.bootstrap.internal.asm.ConstantDynamic;
import com.nordetix.lightspeed.bootstrap.internal.asm.Handle;
import com.nordetix.lightspeed.bootstrap.internal.asm.Opcodes;
import com.nordetix.lightspeed.bootstrap.internal.asm.Type;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.AbstractInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.ClassNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.InsnList;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.InsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.LdcInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.MethodInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.MethodNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.VarInsnNode;

import java.nio.charset.StandardCharsets;

public final class ReadOnlyArchiveOpenPatch {
	/**
	 * This descriptor is shared by Files.isWritable, the invokeExact call and the archiveWritable
	 * lookup. invokeExact only succeeds when the handle's type is exactly (Path)boolean, so all
	 * three must stay equal.
	 */
	private static final String WRITABLE = "(Ljava/nio/file/Path;)Z";
	/**
	 * Bootstrap method for every dynamic constant in writableHandle. ConstantBootstraps.invoke
	 * calls the handle given as the first static argument with the remaining static arguments, and
	 * the result becomes the constant's value.
	 */
	private static final Handle INVOKE = new Handle(Opcodes.H_INVOKESTATIC, "java/lang/invoke/ConstantBootstraps", "invoke", "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/Class;Ljava/lang/invoke/MethodHandle;[Ljava/lang/Object;)Ljava/lang/Object;", false);

	private ReadOnlyArchiveOpenPatch() {
	}

	/**
	 * Returns UTF-8 text, or the input bytes unchanged when the lambda is absent or holds an
	 * instruction kind this encoding does not cover.
	 */
	public static byte[] writableMethodFingerprint(byte[] classfileBuffer) {
		ClassNode node = AsmPatchSupport.read(classfileBuffer);
		MethodNode method = node.methods.stream()
				.filter(candidate -> candidate.name.equals("lambda$new$1") && candidate.desc.equals("(Ljava/nio/file/Path;)Ljava/lang/Boolean;"))
				.findFirst().orElse(null);
		if (method == null) return classfileBuffer;
		StringBuilder signature = new StringBuilder(node.name).append('.').append(method.name).append(method.desc).append(':').append(method.access);
		for (AbstractInsnNode instruction : method.instructions) {
			int opcode = instruction.getOpcode();
			if (opcode < 0) continue;
			signature.append('\n').append(opcode);
			if (instruction instanceof VarInsnNode variable) signature.append(':').append(variable.var);
			else if (instruction instanceof MethodInsnNode call) signature.append(':').append(call.owner).append('.').append(call.name).append(call.desc).append(':').append(call.itf);
			else if (!(instruction instanceof InsnNode)) return classfileBuffer;
		}
		return signature.toString().getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] union(byte[] classfileBuffer) {
		ClassNode node = AsmPatchSupport.read(classfileBuffer);
		MethodNode open = AsmPatchSupport.method(node, "openFileSystem", "(Ljava/nio/file/Path;)Ljava/util/Optional;");
		var invocation = AsmPatchSupport.uniqueInvocation(open, Opcodes.INVOKESTATIC, "java/nio/file/FileSystems", "newFileSystem", "(Ljava/nio/file/Path;)Ljava/nio/file/FileSystem;");
		// Only the owner and name change, while the descriptor and the INVOKESTATIC opcode stay.
		// The hook must therefore be a static method that takes a Path and returns a FileSystem.
		invocation.owner = "com/nordetix/lightspeed/bootstrap/runtime/BootstrapHooks";
		invocation.name = "openReadOnlyArchive";
		return AsmPatchSupport.write(node);
	}

	public static byte[] zipFileSystem(byte[] classfileBuffer) {
		ClassNode node = AsmPatchSupport.read(classfileBuffer);
		MethodNode writable = AsmPatchSupport.method(node, "lambda$new$1", "(Ljava/nio/file/Path;)Ljava/lang/Boolean;");
		var invocation = AsmPatchSupport.uniqueInvocation(writable, Opcodes.INVOKESTATIC, "java/nio/file/Files", "isWritable", "(Ljava/nio/file/Path;)Z");
		// Replace Files.isWritable with a constant method handle to BootstrapHooks.archiveWritable
		InsnList scoped = new InsnList();
		// Stack trace: [path] becomes [path, handle] after the load, then [handle, path] after
		// SWAP. invokeExact then leaves the boolean that Files.isWritable would have left, so the
		// code after the replaced call runs unchanged.
		scoped.add(new LdcInsnNode(writableHandle()));
		scoped.add(new InsnNode(Opcodes.SWAP));
		scoped.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/invoke/MethodHandle", "invokeExact", WRITABLE, false));
		writable.instructions.insertBefore(invocation, scoped);
		writable.instructions.remove(invocation);
		return AsmPatchSupport.write(node);
	}

	// Resolves the hook through the system class loader, since the patched class may not see it directly
	private static ConstantDynamic writableHandle() {
		// Each dynamic constant resolves on the first execution of the load and is reused after
		// that. This first constant is the result of ClassLoader.getSystemClassLoader().
		var systemLoader = new ConstantDynamic("lightspeedLoader", "Ljava/lang/ClassLoader;", INVOKE, new Handle(Opcodes.H_INVOKESTATIC, "java/lang/ClassLoader", "getSystemClassLoader", "()Ljava/lang/ClassLoader;", false));
		// Calls loadClass on that loader with the binary name, using dots instead of slashes. The
		// hook class is therefore found by the system loader, not by the patched class's own
		// loader.
		var hooks = new ConstantDynamic("lightspeedHooks", "Ljava/lang/Class;", INVOKE, new Handle(Opcodes.H_INVOKEVIRTUAL, "java/lang/ClassLoader", "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;", false), systemLoader, "com/nordetix/lightspeed/bootstrap/runtime/BootstrapHooks".replace('/', '.'));
		var lookup = new ConstantDynamic("lightspeedLookup", "Ljava/lang/invoke/MethodHandles$Lookup;", INVOKE, new Handle(Opcodes.H_INVOKESTATIC, "java/lang/invoke/MethodHandles", "publicLookup", "()Ljava/lang/invoke/MethodHandles$Lookup;", false));
		// publicLookup only finds public members of public classes in exported packages. So
		// archiveWritable must be a public static method of a public BootstrapHooks, with type
		// (Path)boolean.
		return new ConstantDynamic("lightspeedArchiveWritable", "Ljava/lang/invoke/MethodHandle;", INVOKE, new Handle(Opcodes.H_INVOKEVIRTUAL, "java/lang/invoke/MethodHandles$Lookup", "findStatic", "(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/MethodHandle;", false), lookup, hooks, "archiveWritable", Type.getMethodType(WRITABLE));
	}
}
