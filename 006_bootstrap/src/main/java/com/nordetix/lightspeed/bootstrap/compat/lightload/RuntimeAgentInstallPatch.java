/*
 * Rewrites the bytecode of a class's install(String) method so that it tries a native agent loader
 * first and builds the helper JVM process only when no loader is present. apply parses the class
 * with expanded frames and scans the method once for three anchors: the ProcessBuilder allocation,
 * the property constant just before "attach-failed", and the IFEQ after Process.exitValue. It then
 * inserts a native-failure entry before the failure branch and a native-install block before the
 * process start. Frames after the failure branch are adjusted so that slots 5 and 6 read as TOP. A
 * method that already calls loadNativeAgent is returned unchanged.
 */
package com.nordetix.lightspeed.bootstrap.compat.lightload;

import com.nordetix.lightspeed.bootstrap.internal.asm.ClassReader;
import com.nordetix.lightspeed.bootstrap.internal.asm.ClassWriter;
import com.nordetix.lightspeed.bootstrap.internal.asm.Opcodes;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.AbstractInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.ClassNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.FrameNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.InsnList;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.JumpInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.LabelNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.LdcInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.MethodInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.MethodNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.TypeInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.VarInsnNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Routes the runtime agent installation through the native agent loader when one is available,
 * falling back to the original helper JVM launch otherwise. A non-zero native status is reported
 * through the existing attach failure branch.
 */
public final class RuntimeAgentInstallPatch {
    /**
     * Internal name of the owner of both static hooks that the inserted code calls,
     * hasNativeAgentLoader and loadNativeAgent; the already-patched check also uses it.
     */
    private static final String HOOKS = "com/nordetix/lightspeed/bootstrap/runtime/BootstrapHooks";
    private static final String PATH = "java/nio/file/Path";

    private RuntimeAgentInstallPatch() {}

    /**
     * Returns the rewritten class bytes, or input itself when the method is already patched;
     * throws IllegalStateException when install(String) is absent or any anchor is missing or
     * repeated.
     */
    public static byte[] apply(byte[] input) {
        ClassNode node = new ClassNode();
        // EXPAND_FRAMES gives every frame a full local list, which the slot rewrite below indexes
        // directly; the frames inserted below are therefore expanded (F_NEW) too, as ASM needs all
        // frames of a method in one form (F_FULL among F_NEW frames wrote wrong offsets).
        new ClassReader(input).accept(node, ClassReader.EXPAND_FRAMES);
        MethodNode method = node.methods.stream()
                .filter(value -> value.name.equals("install") && value.desc.equals("(Ljava/lang/String;)V"))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Missing agent installation method"));
        TypeInsnNode processStart = null;
        AbstractInsnNode failureMarker = null;
        LabelNode inheritedAgent = null;
        // Each anchor must occur exactly once; a duplicate throws instead of patching an ambiguous
        // method.
        for (AbstractInsnNode instruction : method.instructions) {
            // Finding the hook call means this patch already ran, so returning early lets apply
            // run twice without inserting the block again.
            if (instruction instanceof MethodInsnNode call
                    && call.owner.equals(HOOKS)
                    && call.name.equals("loadNativeAgent")) return input;
            if (instruction instanceof TypeInsnNode type
                    && type.getOpcode() == Opcodes.NEW
                    && type.desc.equals("java/lang/ProcessBuilder")) {
                if (processStart != null) throw new IllegalStateException("Multiple helper JVM launches");
                processStart = type;
            }
            // The native failure path later jumps to just before the property LDC found here, so
            // the original branch builds its report from there.
            if (instruction instanceof LdcInsnNode constant && constant.cst.equals("attach-failed")) {
                if (failureMarker != null) throw new IllegalStateException("Multiple attach failure branches");
                failureMarker = previousExecutable(instruction);
                if (!(failureMarker instanceof LdcInsnNode property)
                        || !property.cst.equals("lightload.runtimeAgent.status")) {
                    throw new IllegalStateException("Unexpected attach failure status");
                }
            }
            if (instruction instanceof MethodInsnNode exitCall
                    && exitCall.owner.equals("java/lang/Process")
                    && exitCall.name.equals("exitValue")
                    && exitCall.desc.equals("()I")) {
                if (inheritedAgent != null) throw new IllegalStateException("Multiple helper exit checks");
                // The exit check must be followed by IFEQ; its target is where a zero exit status
                // continues, and a zero native status reuses it.
                AbstractInsnNode next = nextExecutable(instruction);
                if (!(next instanceof JumpInsnNode jump) || jump.getOpcode() != Opcodes.IFEQ) {
                    throw new IllegalStateException("Unexpected helper exit check");
                }
                inheritedAgent = jump.label;
            }
        }
        if (processStart == null || failureMarker == null || inheritedAgent == null) {
            throw new IllegalStateException("Incomplete helper JVM installation contract");
        }
        // The flag turns on at the failure marker, so only frames from there to the end of the
        // method are changed.
        boolean afterFailureMarker = false;
        for (AbstractInsnNode instruction : method.instructions) {
            if (instruction == failureMarker) afterFailureMarker = true;
            if (afterFailureMarker && instruction instanceof FrameNode frame && frame.local.size() > 6) {
                // Slots 5 and 6 are unset on the inserted native-failure path, so later frames must not rely on them.
                frame.local.set(5, Opcodes.TOP);
                frame.local.set(6, Opcodes.TOP);
            }
        }
        // Expected types of locals 0 to 4 at the process start; every inserted frame is built from
        // this, so it must match the method's real local layout.
        Object[] localFrame = {"java/lang/String", PATH, PATH, PATH, "java/lang/String"};
        LabelNode nativeFailed = new LabelNode();
        InsnList nativeFailure = new InsnList();
        nativeFailure.add(nativeFailed);
        // copyOf pads to 8 entries; slots 5 and 6 become TOP because the native path never writes
        // them, and slot 7 holds the message stored on that path.
        Object[] nativeFrame = Arrays.copyOf(localFrame, 8);
        nativeFrame[5] = Opcodes.TOP;
        nativeFrame[6] = Opcodes.TOP;
        nativeFrame[7] = "java/lang/String";
        nativeFailure.add(new FrameNode(Opcodes.F_NEW, nativeFrame.length, nativeFrame, 0, null));
        // Placed ahead of the property LDC, so falling in from the original code and jumping here
        // from the native path both continue into the same failure branch.
        method.instructions.insertBefore(failureMarker, nativeFailure);
        // Reserves a fresh slot for the status; for example, maxLocals 9 puts the status in slot 9
        // and raises maxLocals to 10.
        int nativeStatus = method.maxLocals++;
        LabelNode parentInstaller = new LabelNode();
        LabelNode accepted = new LabelNode();
        InsnList nativeInstaller = new InsnList();
        // No loader jumps to parentInstaller and the original launch. Otherwise loadNativeAgent
        // takes locals 2 and 4, and status 0 jumps to accepted. Any other status, such as 3,
        // becomes the message "Agent_OnAttach returned status 3" in slot 7, then control goes to
        // nativeFailed.
        nativeInstaller.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "hasNativeAgentLoader", "()Z", false));
        nativeInstaller.add(new JumpInsnNode(Opcodes.IFEQ, parentInstaller));
        nativeInstaller.add(new VarInsnNode(Opcodes.ALOAD, 2));
        nativeInstaller.add(new VarInsnNode(Opcodes.ALOAD, 4));
        nativeInstaller.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "loadNativeAgent",
                "(Ljava/nio/file/Path;Ljava/lang/String;)I", false));
        nativeInstaller.add(new VarInsnNode(Opcodes.ISTORE, nativeStatus));
        nativeInstaller.add(new VarInsnNode(Opcodes.ILOAD, nativeStatus));
        nativeInstaller.add(new JumpInsnNode(Opcodes.IFEQ, accepted));
        nativeInstaller.add(new LdcInsnNode("Agent_OnAttach returned status "));
        nativeInstaller.add(new VarInsnNode(Opcodes.ILOAD, nativeStatus));
        nativeInstaller.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "java/lang/Integer", "toString",
                "(I)Ljava/lang/String;", false));
        nativeInstaller.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/String", "concat",
                "(Ljava/lang/String;)Ljava/lang/String;", false));
        nativeInstaller.add(new VarInsnNode(Opcodes.ASTORE, 7));
        nativeInstaller.add(new JumpInsnNode(Opcodes.GOTO, nativeFailed));
        nativeInstaller.add(accepted);
        // Slots between 5 and the status slot are padded with TOP; with the status in slot 9 the
        // frame has 10 entries, the last INTEGER.
        List<Object> acceptedFrame = new ArrayList<>(List.of(localFrame));
        while (acceptedFrame.size() < nativeStatus) acceptedFrame.add(Opcodes.TOP);
        acceptedFrame.add(Opcodes.INTEGER);
        nativeInstaller.add(new FrameNode(Opcodes.F_NEW, acceptedFrame.size(), acceptedFrame.toArray(), 0, null));
        // Slot 7 also gets a String on the success path before it joins the zero-exit path at
        // inheritedAgent.
        nativeInstaller.add(new LdcInsnNode(""));
        nativeInstaller.add(new VarInsnNode(Opcodes.ASTORE, 7));
        nativeInstaller.add(new JumpInsnNode(Opcodes.GOTO, inheritedAgent));
        nativeInstaller.add(parentInstaller);
        // This frame lists only locals 0 to 4, matching the state at processStart, where the
        // original code resumes.
        nativeInstaller.add(new FrameNode(Opcodes.F_NEW, localFrame.length, localFrame, 0, null));
        method.instructions.insertBefore(processStart, nativeInstaller);
        // COMPUTE_MAXS recomputes the stack and local limits but keeps the hand-built frames, so
        // each inserted jump target carries its own FrameNode.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    /**
     * Labels, frames and line numbers report opcode -1 and are skipped; the result is null when no
     * executable instruction precedes.
     */
    private static AbstractInsnNode previousExecutable(AbstractInsnNode instruction) {
        do instruction = instruction.getPrevious(); while (instruction != null && instruction.getOpcode() < 0);
        return instruction;
    }

    /**
     * Mirrors previousExecutable going forward; returns null when only pseudo-instructions follow.
     */
    private static AbstractInsnNode nextExecutable(AbstractInsnNode instruction) {
        do instruction = instruction.getNext(); while (instruction != null && instruction.getOpcode() < 0);
        return instruction;
    }
}
