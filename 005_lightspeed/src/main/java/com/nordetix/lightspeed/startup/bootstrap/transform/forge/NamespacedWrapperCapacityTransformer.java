/*
 * Adds a capacity pre-sizing step to the holder list in NamespacedWrapper's onAdded method, using
 * ASM on the class tree. transform finds the first ObjectList.size(int) call in onAdded and
 * inserts a call to a new private static helper just before it. It then appends that helper to the
 * class. The helper grows an ObjectArrayList straight to the next power of two that can hold the
 * requested index. The helper's name and descriptor also act as a marker, so a class that already
 * has it is not patched twice.
 */
package com.nordetix.lightspeed.startup.bootstrap.transform.forge;

import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Preallocates Forge registry holder resize to avoid capacity doubling cascade.
 */
public final class NamespacedWrapperCapacityTransformer implements ITransformer<ClassNode> {
	/**
	 * Slash-separated internal name compared against ClassNode.name; targets() names the same
	 * class in dotted form.
	 */
	private static final String TARGET_INTERNAL = "net/minecraftforge/registries/NamespacedWrapper";
	private static final String ON_ADDED_NAME = "onAdded";
	private static final String ON_ADDED_DESC =
			"(Lnet/minecraftforge/registries/RegistryManager;ILnet/minecraft/resources/ResourceKey;"
					+ "Ljava/lang/Object;Ljava/lang/Object;)Lnet/minecraft/core/Holder$Reference;";

	private static final String OBJECT_LIST_INTERNAL = "it/unimi/dsi/fastutil/objects/ObjectList";
	private static final String OBJECT_ARRAY_LIST_INTERNAL = "it/unimi/dsi/fastutil/objects/ObjectArrayList";
	/**
	 * hasHelper looks for exactly this name and descriptor pair, so changing either one also
	 * changes how an already patched class is detected.
	 */
	private static final String ENSURE_HELPER = "lightspeed$ensureHolderCapacity";
	private static final String ENSURE_DESC = "(Lit/unimi/dsi/fastutil/objects/ObjectList;I)V";

	/**
	 * Indices up to this value skip the helper. Lists smaller than this are treated as already
	 * having this much capacity when the current capacity is estimated.
	 */
	private static final int INITIAL_HOLDER_CAPACITY = 256;
	private static final int MAX_EXPONENTIAL_SIZE = 1 << 29;

	@Override
	public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
		if (!TARGET_INTERNAL.equals(input.name)) {
			return input;
		}

		// A class already carrying the helper is returned untouched, which stops a second
		// injection and a duplicate method.
		if (hasHelper(input)) {
			return input;
		}

		MethodNode onAdded = findOnAdded(input);
		if (onAdded == null) {
			return input;
		}

		boolean patched = false;
		// Only the first matching size(int) call is patched, because the loop breaks after the
		// first insertion.
		for (AbstractInsnNode node = onAdded.instructions.getFirst(); node != null; node = node.getNext()) {
			if (!(node instanceof MethodInsnNode call)) {
				continue;
			}

			if (call.getOpcode() != Opcodes.INVOKEINTERFACE
					|| !OBJECT_LIST_INTERNAL.equals(call.owner)
					|| !"size".equals(call.name)
					|| !"(I)V".equals(call.desc)) {
				continue;
			}

			// Stack currently: objectList, holderIndex.
			InsnList pre = new InsnList();
			// The helper consumes the duplicated pair and returns void, so the original list and
			// index are still on the stack for the untouched size call.
			pre.add(new InsnNode(Opcodes.DUP2)); // objectList, holderIndex, objectList, holderIndex
			pre.add(new MethodInsnNode(
					Opcodes.INVOKESTATIC,
					TARGET_INTERNAL,
					ENSURE_HELPER,
					ENSURE_DESC,
					false));
			onAdded.instructions.insertBefore(call, pre);
			// Raises the method's declared operand stack limit to at least six.
			onAdded.maxStack = Math.max(onAdded.maxStack, 6);
			patched = true;
			break;
		}

		if (patched) {
			// The helper is added only when a call site was patched, so a class without a matching
			// call gains no method.
			input.methods.add(createEnsureHelper());
		}

		return input;
	}

	@Override
	public TransformerVoteResult castVote(ITransformerVotingContext context) {
		return TransformerVoteResult.YES;
	}

	@Override
	public Set<Target> targets() {
		return Set.of(Target.targetClass("net.minecraftforge.registries.NamespacedWrapper"));
	}

	private static boolean hasHelper(ClassNode input) {
		for (MethodNode method : input.methods) {
			if (ENSURE_HELPER.equals(method.name) && ENSURE_DESC.equals(method.desc)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first method whose name and full descriptor both match, or null, in which case
	 * transform leaves the class unchanged.
	 */
	private static MethodNode findOnAdded(ClassNode input) {
		for (MethodNode method : input.methods) {
			if (!ON_ADDED_NAME.equals(method.name) || !ON_ADDED_DESC.equals(method.desc)) {
				continue;
			}
			return method;
		}
		return null;
	}

	/**
	 * Helper local slots: 0 is the list, 1 is the requested index, 2 is the list cast to
	 * ObjectArrayList, 3 is the current size, 4 is the desired capacity and 5 is the estimated
	 * current capacity. That gives six locals, and at most two values are ever on the stack.
	 */
	private static MethodNode createEnsureHelper() {
		MethodNode helper = new MethodNode(
				Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
				ENSURE_HELPER,
				ENSURE_DESC,
				null,
				null);

		InsnList insns = new InsnList();
		LabelNode earlyReturn = new LabelNode();
		LabelNode computeCurrentCap = new LabelNode();
		LabelNode haveCurrentCap = new LabelNode();
		LabelNode fullReturn = new LabelNode();

		// Only apply this fast-path when list is ObjectArrayList; otherwise keep vanilla behavior.
		insns.add(new VarInsnNode(Opcodes.ALOAD, 0));
		insns.add(new TypeInsnNode(Opcodes.INSTANCEOF, OBJECT_ARRAY_LIST_INTERNAL));
		insns.add(new JumpInsnNode(Opcodes.IFEQ, earlyReturn));

		// Small indices fit the initial capacity; skip fast-path.
		insns.add(new VarInsnNode(Opcodes.ILOAD, 1));
		insns.add(new IntInsnNode(Opcodes.SIPUSH, INITIAL_HOLDER_CAPACITY));
		// Returns early when the index is 256 or less.
		insns.add(new JumpInsnNode(Opcodes.IF_ICMPLE, earlyReturn));

		// Leave huge indices to the default growth to avoid overflow in the shift math.
		insns.add(new VarInsnNode(Opcodes.ILOAD, 1));
		insns.add(new LdcInsnNode(MAX_EXPONENTIAL_SIZE));
		insns.add(new JumpInsnNode(Opcodes.IF_ICMPGE, earlyReturn));

		insns.add(new VarInsnNode(Opcodes.ALOAD, 0));
		insns.add(new TypeInsnNode(Opcodes.CHECKCAST, OBJECT_ARRAY_LIST_INTERNAL));
		insns.add(new VarInsnNode(Opcodes.ASTORE, 2));
		insns.add(new VarInsnNode(Opcodes.ALOAD, 2));
		insns.add(new MethodInsnNode(
				Opcodes.INVOKEVIRTUAL,
				OBJECT_ARRAY_LIST_INTERNAL,
				"size",
				"()I",
				false));
		insns.add(new VarInsnNode(Opcodes.ISTORE, 3));

		// if (holderIndex <= currentSize) return;
		insns.add(new VarInsnNode(Opcodes.ILOAD, 1));
		insns.add(new VarInsnNode(Opcodes.ILOAD, 3));
		// For example, an index of 200 never gets here, and an index of 300 with size 300 returns
		// because the list already reaches that index.
		insns.add(new JumpInsnNode(Opcodes.IF_ICMPLE, fullReturn));

		// int desired = Integer.highestOneBit(holderIndex - 1) << 1;
		insns.add(new VarInsnNode(Opcodes.ILOAD, 1));
		insns.add(new InsnNode(Opcodes.ICONST_1));
		insns.add(new InsnNode(Opcodes.ISUB));
		insns.add(new MethodInsnNode(
				Opcodes.INVOKESTATIC,
				"java/lang/Integer",
				"highestOneBit",
				"(I)I",
				false));
		insns.add(new InsnNode(Opcodes.ICONST_1));
		insns.add(new InsnNode(Opcodes.ISHL));
		// For index 600: highestOneBit(599) is 512, and shifting left gives a desired capacity of
		// 1024.
		insns.add(new VarInsnNode(Opcodes.ISTORE, 4));

		// int currentCap = currentSize < INITIAL_HOLDER_CAPACITY
		//         ? INITIAL_HOLDER_CAPACITY : Integer.highestOneBit(currentSize - 1) << 1;
		insns.add(new VarInsnNode(Opcodes.ILOAD, 3));
		insns.add(new IntInsnNode(Opcodes.SIPUSH, INITIAL_HOLDER_CAPACITY));
		insns.add(new JumpInsnNode(Opcodes.IF_ICMPGE, computeCurrentCap));
		insns.add(new IntInsnNode(Opcodes.SIPUSH, INITIAL_HOLDER_CAPACITY));
		insns.add(new JumpInsnNode(Opcodes.GOTO, haveCurrentCap));

		insns.add(computeCurrentCap);
		// This is the method's first explicit frame, so it appends to the parameter frame: the
		// locals become list, int, ObjectArrayList, int, int, and the stack is empty.
		insns.add(new FrameNode(
				Opcodes.F_APPEND,
				3,
				new Object[] {OBJECT_ARRAY_LIST_INTERNAL, Opcodes.INTEGER, Opcodes.INTEGER},
				0,
				null));
		insns.add(new VarInsnNode(Opcodes.ILOAD, 3));
		insns.add(new InsnNode(Opcodes.ICONST_1));
		insns.add(new InsnNode(Opcodes.ISUB));
		insns.add(new MethodInsnNode(
				Opcodes.INVOKESTATIC,
				"java/lang/Integer",
				"highestOneBit",
				"(I)I",
				false));
		insns.add(new InsnNode(Opcodes.ICONST_1));
		insns.add(new InsnNode(Opcodes.ISHL));
		insns.add(haveCurrentCap);
		// Both branches meet here with the same locals and one int, the current capacity, on the
		// stack.
		insns.add(new FrameNode(Opcodes.F_SAME1, 0, null, 1, new Object[] {Opcodes.INTEGER}));
		insns.add(new VarInsnNode(Opcodes.ISTORE, 5));

		// if (desired > currentCap) list.ensureCapacity(desired);
		insns.add(new VarInsnNode(Opcodes.ILOAD, 4));
		insns.add(new VarInsnNode(Opcodes.ILOAD, 5));
		// Example: index 600 with size 300 gives desired 1024 and current capacity
		// highestOneBit(299) << 1 = 512, so ensureCapacity(1024) runs. Index 300 with size 260
		// gives 512 for both values, so nothing is done.
		insns.add(new JumpInsnNode(Opcodes.IF_ICMPLE, fullReturn));
		insns.add(new VarInsnNode(Opcodes.ALOAD, 2));
		insns.add(new VarInsnNode(Opcodes.ILOAD, 4));
		insns.add(new MethodInsnNode(
				Opcodes.INVOKEVIRTUAL,
				OBJECT_ARRAY_LIST_INTERNAL,
				"ensureCapacity",
				"(I)V",
				false));

		insns.add(fullReturn);
		// Only four locals are declared because the size check at the top also jumps here, before
		// slots 4 and 5 have been written.
		insns.add(new FrameNode(
				Opcodes.F_FULL,
				4,
				new Object[] {OBJECT_LIST_INTERNAL, Opcodes.INTEGER, OBJECT_ARRAY_LIST_INTERNAL, Opcodes.INTEGER},
				0,
				new Object[0]));
		insns.add(new InsnNode(Opcodes.RETURN));

		// This label sits after the previous RETURN, so it is reached only by jumps. Its frame
		// lists just the parameters, because every jump here happens before slot 2 is assigned.
		insns.add(earlyReturn);
		insns.add(new FrameNode(
				Opcodes.F_FULL,
				2,
				new Object[] {OBJECT_LIST_INTERNAL, Opcodes.INTEGER},
				0,
				new Object[0]));
		insns.add(new InsnNode(Opcodes.RETURN));

		helper.instructions = insns;
		helper.maxStack = 2;
		helper.maxLocals = 6;
		return helper;
	}
}
