/*
 * Rewrites PathPackResources.getPathFromLocation to hand the pack directory, namespace and path to
 * EarlyModPackIndexEngine.splitResourcePathWithPrefix. transform first scans the existing body for
 * a "/" String.split call, the two ResourceLocation string getters and the PackType directory
 * getter. It then replaces the whole body with the static call, using the getter names it found
 * there. If any of these pieces is not found, the class is returned unchanged.
 */
package com.nordetix.lightspeed.startup.bootstrap.transform.forge;

import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Replaces PathPackResources location splitting with a call into EarlyModPackIndexEngine.
 */
public final class PathPackResourcesTransformer implements ITransformer<ClassNode> {
	private static final String TARGET = "net.minecraftforge.resource.PathPackResources";
	private static final String METHOD_NAME = "getPathFromLocation";
	private static final String METHOD_DESC =
			"(Lnet/minecraft/server/packs/PackType;Lnet/minecraft/resources/ResourceLocation;)[Ljava/lang/String;";

	private static final String PACK_TYPE_INTERNAL = "net/minecraft/server/packs/PackType";
	private static final String RESOURCE_LOCATION_INTERNAL = "net/minecraft/resources/ResourceLocation";
	private static final String SUPPORT_INTERNAL =
			"com/nordetix/lightspeed/startup/compat/EarlyModPackIndexEngine";

	@Override
	public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
		// The class name itself is not checked; the class is chosen only through targets().
		MethodNode method = findTargetMethod(input);
		if (method == null) {
			return input;
		}

		// Detect the regex split and the accessor names used by this method.
		boolean hasRegexSplit = false;
		String pathMethod = null;
		String namespaceMethod = null;
		String dirMethod = null;

		for (AbstractInsnNode node = method.instructions.getFirst(); node != null; node = node.getNext()) {
			// Matches a "/" constant immediately followed by String.split(String); any other split
			// or separator leaves hasRegexSplit false.
			if (node instanceof LdcInsnNode ldc
					&& "/".equals(ldc.cst)
					&& node.getNext() instanceof MethodInsnNode splitCall
					&& splitCall.getOpcode() == Opcodes.INVOKEVIRTUAL
					&& "java/lang/String".equals(splitCall.owner)
					&& "split".equals(splitCall.name)
					&& "(Ljava/lang/String;)[Ljava/lang/String;".equals(splitCall.desc)) {
				hasRegexSplit = true;
				continue;
			}

			if (!(node instanceof MethodInsnNode call) || call.getOpcode() != Opcodes.INVOKEVIRTUAL) {
				continue;
			}

			// The first no-argument String getter on ResourceLocation is taken as the path and the
			// next distinct one as the namespace, so this depends on the order of those calls in
			// the original body.
			if (RESOURCE_LOCATION_INTERNAL.equals(call.owner) && "()Ljava/lang/String;".equals(call.desc)) {
				if (pathMethod == null) {
					pathMethod = call.name;
				} else if (namespaceMethod == null && !call.name.equals(pathMethod)) {
					namespaceMethod = call.name;
				}
			} else if (PACK_TYPE_INTERNAL.equals(call.owner) && "()Ljava/lang/String;".equals(call.desc)) {
				// If several PackType string getters appear, the last one seen is used.
				dirMethod = call.name;
			}
		}

		if (!hasRegexSplit || pathMethod == null || namespaceMethod == null || dirMethod == null) {
			return input;
		}

		InsnList rewritten = new InsnList();
		// return splitResourcePathWithPrefix(type.getDirectory(), location.getNamespace(), location.getPath());
		rewritten.add(new VarInsnNode(Opcodes.ALOAD, 0));
		rewritten.add(new MethodInsnNode(
				Opcodes.INVOKEVIRTUAL,
				PACK_TYPE_INTERNAL,
				dirMethod,
				"()Ljava/lang/String;",
				false));
		rewritten.add(new VarInsnNode(Opcodes.ALOAD, 1));
		rewritten.add(new MethodInsnNode(
				Opcodes.INVOKEVIRTUAL,
				RESOURCE_LOCATION_INTERNAL,
				namespaceMethod,
				"()Ljava/lang/String;",
				false));
		rewritten.add(new VarInsnNode(Opcodes.ALOAD, 1));
		rewritten.add(new MethodInsnNode(
				Opcodes.INVOKEVIRTUAL,
				RESOURCE_LOCATION_INTERNAL,
				pathMethod,
				"()Ljava/lang/String;",
				false));
		rewritten.add(new MethodInsnNode(
				Opcodes.INVOKESTATIC,
				SUPPORT_INTERNAL,
				"splitResourcePathWithPrefix",
				"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)[Ljava/lang/String;",
				false));
		rewritten.add(new InsnNode(Opcodes.ARETURN));

		// Try-catch entries and local variable entries point at labels of the old body, so they
		// are cleared together with its instructions.
		method.instructions.clear();
		method.instructions.add(rewritten);
		if (method.tryCatchBlocks != null) {
			method.tryCatchBlocks.clear();
		}
		if (method.localVariables != null) {
			method.localVariables.clear();
		}
		// The new body pushes three strings before the call and reads two local slots.
		method.maxStack = Math.max(method.maxStack, 3);
		method.maxLocals = Math.max(method.maxLocals, 2);
		return input;
	}

	@Override
	public TransformerVoteResult castVote(ITransformerVotingContext context) {
		return TransformerVoteResult.YES;
	}

	@Override
	public Set<Target> targets() {
		return Set.of(Target.targetClass(TARGET));
	}

	private static MethodNode findTargetMethod(ClassNode input) {
		for (MethodNode method : input.methods) {
			if (!METHOD_NAME.equals(method.name) || !METHOD_DESC.equals(method.desc)) {
				continue;
			}
			return method;
		}
		return null;
	}
}
