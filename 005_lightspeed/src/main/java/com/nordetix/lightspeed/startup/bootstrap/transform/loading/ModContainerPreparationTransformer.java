/*
 * Rewrites Forge's ModLoader in three ways when it loads. It adds the ModLoaderBridge interface
 * plus a public synthetic lightspeed$buildMods that forwards to the private buildMods, giving code
 * outside the class a public entry to it. In the no-argument constructor, the stores into
 * loadingExceptions and loadingWarnings are wrapped with Collections.synchronizedList. In
 * gatherAndInitializeMods, the stream that runs from this.loadingModList through getModFiles and
 * buildMods to Stream.toList is replaced by one call to ModContainerPreparation.buildAllMods with
 * the loader, the list and the Executor parameter. Shapes that don't match are left unchanged.
 */
package com.nordetix.lightspeed.startup.bootstrap.transform.loading;

import com.nordetix.lightspeed.startup.bootstrap.transform.TransformAsmHelper;

import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Patches Forge's ModLoader:
 * <ul>
 *   <li>implements {@link #BRIDGE_INTERFACE} through a synthetic bridge that reaches the private {@code buildMods}</li>
 *   <li>wraps the loading exception and warning lists in synchronized lists in the constructor</li>
 *   <li>replaces the {@code buildMods} stream in {@code gatherAndInitializeMods} with a parallel helper call</li>
 * </ul>
 */
public final class ModContainerPreparationTransformer implements ITransformer<ClassNode> {
    private static final String MOD_LOADER = "net/minecraftforge/fml/ModLoader";
    private static final String BRIDGE_INTERFACE = "com/nordetix/lightspeed/startup/loading/ModLoaderBridge";
    private static final String PREPARATION_HELPER = "com/nordetix/lightspeed/startup/loading/ModContainerPreparation";

    private static final String GATHER_DESC =
        "(Lnet/minecraftforge/fml/ModWorkManager$DrivenExecutor;Ljava/util/concurrent/Executor;Ljava/lang/Runnable;)V";
    /**
     * Descriptor shared by the private buildMods and the generated bridge: one mod file in, a list
     * out.
     */
    private static final String BUILD_MODS_DESC =
        "(Lnet/minecraftforge/forgespi/locating/IModFile;)Ljava/util/List;";

    @Override
    public ClassNode transform(final ClassNode input, final ITransformerVotingContext context) {
        if (!MOD_LOADER.equals(input.name)) return input;
        // The bridge is added before iterating methods, so the list is not changed while the loop
        // below walks it.
        ensureBridge(input);

        for (final MethodNode method : input.methods) {
            if ("<init>".equals(method.name) && "()V".equals(method.desc)) {
                synchronizeExceptionLists(method);
            } else if ("gatherAndInitializeMods".equals(method.name)
                && GATHER_DESC.equals(method.desc)) {
                parallelizeBuildMods(method);
            }
        }
        return input;
    }

    @Override
    public TransformerVoteResult castVote(final ITransformerVotingContext context) {
        return TransformerVoteResult.YES;
    }

    @Override
    public Set<Target> targets() {
        return Set.of(Target.targetClass(MOD_LOADER.replace('/', '.')));
    }

    /**
     * Idempotent: the interface is added only if absent and the bridge only if no method with its
     * name and descriptor exists, so a second run changes nothing.
     */
    private static void ensureBridge(final ClassNode classNode) {
        if (!classNode.interfaces.contains(BRIDGE_INTERFACE)) {
            classNode.interfaces.add(BRIDGE_INTERFACE);
        }
        for (final MethodNode existing : classNode.methods) {
            if ("lightspeed$buildMods".equals(existing.name) && BUILD_MODS_DESC.equals(existing.desc)) return;
        }
        final MethodNode bridge = new MethodNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC,
            "lightspeed$buildMods", BUILD_MODS_DESC, null, null);
        bridge.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        bridge.instructions.add(new VarInsnNode(Opcodes.ALOAD, 1));
        // INVOKESPECIAL calls the private buildMods on this directly. The bridge shares its
        // descriptor, so the mod file argument in slot 1 passes straight through.
        bridge.instructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL,
            MOD_LOADER, "buildMods", BUILD_MODS_DESC, false));
        bridge.instructions.add(new InsnNode(Opcodes.ARETURN));
        // Two stack slots hold this and the file; two locals hold the receiver and the single
        // parameter.
        bridge.maxStack = 2;
        bridge.maxLocals = 2;
        classNode.methods.add(bridge);
    }

    /**
     * Collections.synchronizedList takes the list on top of the stack and returns the wrapper.
     * Inserting it right before the PUTFIELD keeps the stack shape (receiver, list), so the field
     * receives the wrapped list. Every matching store in the constructor is wrapped.
     */
    private static void synchronizeExceptionLists(final MethodNode initMethod) {
        for (AbstractInsnNode insn = initMethod.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn instanceof FieldInsnNode field
                && field.getOpcode() == Opcodes.PUTFIELD
                && MOD_LOADER.equals(field.owner)
                && ("loadingExceptions".equals(field.name) || "loadingWarnings".equals(field.name))
                && "Ljava/util/List;".equals(field.desc)) {
                initMethod.instructions.insertBefore(field, new MethodInsnNode(Opcodes.INVOKESTATIC,
                    "java/util/Collections", "synchronizedList",
                    "(Ljava/util/List;)Ljava/util/List;", false));
            }
        }
    }


    /**
     * Patches only the first GETFIELD of loadingModList whose stream matches. A GETFIELD whose
     * following code doesn't fit is skipped, and the search moves on.
     */
    private static void parallelizeBuildMods(final MethodNode method) {
        final Set<LabelNode> protectedLabels = TransformAsmHelper.collectControlFlowLabels(method);
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (!(insn instanceof FieldInsnNode field
                && field.getOpcode() == Opcodes.GETFIELD
                && MOD_LOADER.equals(field.owner)
                && "loadingModList".equals(field.name)
                && "Lnet/minecraftforge/fml/loading/LoadingModList;".equals(field.desc))) {
                continue;
            }
            // The instruction before the GETFIELD, as found by previousRealInsn, must be ALOAD 0.
            // The removed span then starts at the load of this and leaves the stack as it was
            // before the expression.
            final AbstractInsnNode receiver = TransformAsmHelper.previousRealInsn(field);
            if (!(receiver instanceof VarInsnNode aload0
                && aload0.getOpcode() == Opcodes.ALOAD && aload0.var == 0)) {
                continue;
            }

            boolean sawGetModFiles = false;
            boolean sawBuildMods = false;
            MethodInsnNode toListCall = null;
            final List<AbstractInsnNode> span = new ArrayList<>();
            span.add(aload0);
            for (AbstractInsnNode cur = aload0.getNext();
                 cur != null; cur = cur.getNext()) {
                // The span must stay straight-line. A label the helper reports as control flow, a
                // jump, a frame or a switch ends the scan before Stream.toList, leaving toListCall
                // null so nothing is replaced.
                if (cur instanceof LabelNode label && protectedLabels.contains(label)) {
                    break; // hit real control flow before the Stream terminator: unexpected shape
                }
                if (cur instanceof JumpInsnNode || cur instanceof FrameNode
                    || cur instanceof TableSwitchInsnNode
                    || cur instanceof LookupSwitchInsnNode) {
                    break;
                }
                span.add(cur);
                if (cur instanceof MethodInsnNode call) {
                    if ("net/minecraftforge/fml/loading/LoadingModList".equals(call.owner)
                        && "getModFiles".equals(call.name)) {
                        sawGetModFiles = true;
                    } else if (MOD_LOADER.equals(call.owner)
                        && "buildMods".equals(call.name) && BUILD_MODS_DESC.equals(call.desc)) {
                        sawBuildMods = true;
                    } else if ("java/util/stream/Stream".equals(call.owner) && "toList".equals(call.name)
                        && "()Ljava/util/List;".equals(call.desc)) {
                        // toList ends the span and is included in it, so its List result is the
                        // value the replacement must reproduce.
                        toListCall = call;
                        break;
                    }
                } else if (cur instanceof InvokeDynamicInsnNode indy && indy.bsmArgs != null) {
                    for (final Object arg : indy.bsmArgs) {
                        if (arg instanceof Handle handle
                            && MOD_LOADER.equals(handle.getOwner())
                            && "buildMods".equals(handle.getName())
                            && BUILD_MODS_DESC.equals(handle.getDesc())) {
                            sawBuildMods = true;
                        }
                    }
                }
            }
            if (toListCall == null || !sawGetModFiles || !sawBuildMods) continue; // unknown shape

            final InsnList replacement = new InsnList();
            // Two ALOAD 0s: one is the ModLoader argument, the other the receiver for GETFIELD.
            // With slot 0 as the receiver, GATHER_DESC puts the Executor parameter in slot 2.
            replacement.add(new VarInsnNode(Opcodes.ALOAD, 0));
            replacement.add(new VarInsnNode(Opcodes.ALOAD, 0));
            replacement.add(new FieldInsnNode(Opcodes.GETFIELD,
                MOD_LOADER, "loadingModList", "Lnet/minecraftforge/fml/loading/LoadingModList;"));
            replacement.add(new VarInsnNode(Opcodes.ALOAD, 2));
            replacement.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                PREPARATION_HELPER, "buildAllMods",
                "(Lnet/minecraftforge/fml/ModLoader;"
                    + "Lnet/minecraftforge/fml/loading/LoadingModList;"
                    + "Ljava/util/concurrent/Executor;)Ljava/util/List;", false));
            // The replacement goes before the old span and leaves one List on the stack where
            // toList did. The span is then removed, except for labels and line numbers, which
            // other nodes may still reference.
            method.instructions.insertBefore(aload0, replacement);
            for (final AbstractInsnNode node : span) {
                if (node.getType() != AbstractInsnNode.LABEL && node.getType() != AbstractInsnNode.LINE) {
                    method.instructions.remove(node);
                }
            }
            return;
        }
    }
}
