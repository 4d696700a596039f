/*
 * Rewrites a scanner's scan() so cached metadata can stand in for the scanFile call on
 * this.fileToScan. Just before the statement that loads that receiver, it calls
 * BootstrapHooks.replayScanMetadata with the file and local slot 1. A true result jumps to a label
 * placed after everything inserted below. A false result runs the original scanFile and then
 * passes the same two values to BootstrapHooks.recordScanMetadata. So a replayed file is neither
 * scanned nor recorded again.
 */
package com.nordetix.lightspeed.bootstrap.transform.patch;

import com.nordetix.lightspeed.bootstrap.internal.asm.Opcodes;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.AbstractInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.ClassNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.FieldInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.FrameNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.InsnList;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.JumpInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.LabelNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.MethodInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.MethodNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.VarInsnNode;

public final class NeoForgeScanPatch {
	private static final String DATA = "net/neoforged/neoforgespi/language/ModFileScanData";
	private static final String MOD_FILE = "net/neoforged/fml/loading/moddiscovery/ModFile";

	private NeoForgeScanPatch() {
	}

	public static byte[] apply(byte[] classfileBuffer) {
		ClassNode node = AsmPatchSupport.read(classfileBuffer);
		MethodNode scan = AsmPatchSupport.method(node, "scan", "()L" + DATA + ";");
		var scanFile = AsmPatchSupport.uniqueInvocation(scan, Opcodes.INVOKEVIRTUAL, MOD_FILE, "scanFile", "(Ljava/util/function/Consumer;)V");
		// Walk back to the this.fileToScan load that feeds scanFile
		AbstractInsnNode cursor = scanFile;
		while (cursor != null && !(cursor instanceof FieldInsnNode field
				&& field.getOpcode() == Opcodes.GETFIELD
				&& field.owner.equals(node.name)
				&& field.name.equals("fileToScan"))) cursor = cursor.getPrevious();
		// The receiver must be a plain ALOAD 0 directly before that GETFIELD, because the load
		// block goes in ahead of it. Any other shape stops the patch instead of splicing at an
		// unknown point.
		if (cursor == null || !(cursor.getPrevious() instanceof VarInsnNode receiver && receiver.getOpcode() == Opcodes.ALOAD && receiver.var == 0)) throw new IllegalStateException("missing NeoForge Scanner.scan file receiver");
		// The frames added below are hand-written deltas. They assume the previous frame is the
		// implicit one from the descriptor, which holds only this, so an existing frame in scan
		// would make them wrong.
		for (var instruction : scan.instructions) if (instruction instanceof FrameNode) throw new IllegalStateException("unexpected NeoForge Scanner.scan frame");
		var miss = new LabelNode();
		var complete = new LabelNode();
		// Skip the original scan when cached metadata could be replayed
		InsnList load = new InsnList();
		load.add(new VarInsnNode(Opcodes.ALOAD, 0));
		load.add(new FieldInsnNode(Opcodes.GETFIELD, node.name, "fileToScan", "L" + MOD_FILE + ";"));
		// Slot 1 is passed as the scan data. The F_APPEND frame at the miss label declares it as
		// ModFileScanData, and both hooks receive it typed as Object.
		load.add(new VarInsnNode(Opcodes.ALOAD, 1));
		load.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "com/nordetix/lightspeed/bootstrap/runtime/BootstrapHooks", "replayScanMetadata", "(Ljava/lang/Object;Ljava/lang/Object;)Z", false));
		load.add(new JumpInsnNode(Opcodes.IFEQ, miss));
		load.add(new JumpInsnNode(Opcodes.GOTO, complete));
		load.add(miss);
		load.add(new FrameNode(Opcodes.F_APPEND, 1, new Object[]{DATA}, 0, null));
		scan.instructions.insertBefore(receiver, load);
		// Record the freshly scanned metadata after scanFile
		InsnList record = new InsnList();
		record.add(new VarInsnNode(Opcodes.ALOAD, 0));
		record.add(new FieldInsnNode(Opcodes.GETFIELD, node.name, "fileToScan", "L" + MOD_FILE + ";"));
		record.add(new VarInsnNode(Opcodes.ALOAD, 1));
		record.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "com/nordetix/lightspeed/bootstrap/runtime/BootstrapHooks", "recordScanMetadata", "(Ljava/lang/Object;Ljava/lang/Object;)V", false));
		record.add(complete);
		// F_SAME keeps the locals of the miss frame with an empty stack. This holds here because
		// scanFile is void and its call consumes both its receiver and its Consumer.
		record.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
		scan.instructions.insert(scanFile, record);
		return AsmPatchSupport.write(node);
	}
}
