/*
 * Patches Forge's GameData class as it is loaded. Inside freezeData, the instructions from the
 * first ACTIVE load up to the FROZEN registries load are cut out and replaced by one call to
 * GameDataFreezeSupport.syncActiveToFrozen with the ACTIVE registries map. The next two loads of a
 * registries map each get their result passed through parallelForEachView. patchFreezeData finds
 * all anchors before changing anything and reports whether it did, and only on success does
 * transform make loadRegistry public. A class already calling the support class, or one missing
 * any anchor, is left unchanged.
 */
package com.nordetix.lightspeed.startup.bootstrap.transform.forge;

import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Rewrites {@code GameData.freezeData} to hand the ACTIVE-to-FROZEN copy to Lightspeed.
 *
 * <p>The instructions from the first {@code RegistryManager.ACTIVE} load up to the
 * {@code RegistryManager.FROZEN.registries} load are replaced by a call to
 * {@code GameDataFreezeSupport.syncActiveToFrozen}, and the two following {@code registries} map loads
 * are routed through {@code GameDataFreezeSupport.parallelForEachView}. {@code loadRegistry} is made
 * public.</p>
 */
public final class GameDataFreezeTransformer implements ITransformer<ClassNode> {
    private static final String TARGET = "net.minecraftforge.registries.GameData";
    private static final String TARGET_INTERNAL = "net/minecraftforge/registries/GameData";
    private static final String REGISTRY_MANAGER_INTERNAL = "net/minecraftforge/registries/RegistryManager";
    private static final String REGISTRY_MANAGER_DESC = "Lnet/minecraftforge/registries/RegistryManager;";
    private static final String BIMAP_DESC = "Lcom/google/common/collect/BiMap;";
    private static final String LOAD_REGISTRY_DESC = "(Lnet/minecraft/resources/ResourceLocation;"
            + "Lnet/minecraftforge/registries/RegistryManager;"
            + "Lnet/minecraftforge/registries/RegistryManager;Z)V";
    private static final String SUPPORT_INTERNAL = "com/nordetix/lightspeed/startup/registry/GameDataFreezeSupport";

    @Override
    public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
        if (!TARGET_INTERNAL.equals(input.name)) {
            return input;
        }

        // Both methods are matched by name and exact descriptor; if either is absent, or
        // freezeData cannot be patched, the class is returned unchanged.
        MethodNode freezeData = null;
        MethodNode loadRegistry = null;
        for (MethodNode method : input.methods) {
            if ("freezeData".equals(method.name) && "()V".equals(method.desc)) {
                freezeData = method;
            } else if ("loadRegistry".equals(method.name) && LOAD_REGISTRY_DESC.equals(method.desc)) {
                loadRegistry = method;
            }
        }
        if (freezeData == null || loadRegistry == null || !patchFreezeData(freezeData)) {
            return input;
        }

        // This clears private and protected and sets public, so code outside GameData can invoke
        // the method; it runs only after freezeData was rewritten.
        loadRegistry.access = (loadRegistry.access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED))
                | Opcodes.ACC_PUBLIC;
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

    /**
     * The walk has three stages. The first getstatic ACTIVE marks the start of the removed range.
     * The first getstatic FROZEN directly followed by getfield registries marks its exclusive end
     * and gives the first map load. The next getfield registries of BiMap type gives the second,
     * and fewer than two map loads aborts with nothing changed.
     */
    private static boolean patchFreezeData(MethodNode method) {
        AbstractInsnNode loopStart = null;
        AbstractInsnNode loopEnd = null;
        List<FieldInsnNode> forEachMapLoads = new ArrayList<>(2);

        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            // Any call into the support class means this transform already ran on the method.
            if (insn instanceof MethodInsnNode call && SUPPORT_INTERNAL.equals(call.owner)) {
                // Already patched.
                return false;
            }
            if (loopStart == null && insn instanceof FieldInsnNode field
                    && field.getOpcode() == Opcodes.GETSTATIC
                    && REGISTRY_MANAGER_INTERNAL.equals(field.owner)
                    && "ACTIVE".equals(field.name)) {
                loopStart = insn;
                continue;
            }
            if (loopStart != null && loopEnd == null && insn instanceof FieldInsnNode field
                    && field.getOpcode() == Opcodes.GETSTATIC
                    && REGISTRY_MANAGER_INTERNAL.equals(field.owner)
                    && "FROZEN".equals(field.name)) {
                AbstractInsnNode next = insn.getNext();
                // A FROZEN load that is not followed by registries does not end the range, and the
                // walk keeps looking for a later one.
                if (next instanceof FieldInsnNode nextField
                        && nextField.getOpcode() == Opcodes.GETFIELD
                        && REGISTRY_MANAGER_INTERNAL.equals(nextField.owner)
                        && "registries".equals(nextField.name)) {
                    loopEnd = insn;
                    forEachMapLoads.add(nextField);
                    // The walk resumes after this registries load, so it is not taken as the
                    // second map too.
                    insn = nextField;
                }
                continue;
            }
            if (loopEnd != null && insn instanceof FieldInsnNode field
                    && field.getOpcode() == Opcodes.GETFIELD
                    && REGISTRY_MANAGER_INTERNAL.equals(field.owner)
                    && "registries".equals(field.name)
                    && BIMAP_DESC.equals(field.desc)) {
                forEachMapLoads.add(field);
                break;
            }
        }
        if (loopStart == null || loopEnd == null || forEachMapLoads.size() != 2) {
            return false;
        }

        List<AbstractInsnNode> loopInstructions = new ArrayList<>();
        // The range is collected first, because removing nodes while following getNext links would
        // break the walk. loopEnd itself is kept, so the FROZEN.registries load survives as the
        // first map load.
        for (AbstractInsnNode insn = loopStart; insn != null && insn != loopEnd; insn = insn.getNext()) {
            loopInstructions.add(insn);
        }
        if (loopInstructions.isEmpty()) {
            return false;
        }

        InsnList syncInject = new InsnList();
        syncInject.add(new FieldInsnNode(Opcodes.GETSTATIC, REGISTRY_MANAGER_INTERNAL, "ACTIVE", REGISTRY_MANAGER_DESC));
        syncInject.add(new FieldInsnNode(Opcodes.GETFIELD, REGISTRY_MANAGER_INTERNAL, "registries", BIMAP_DESC));
        syncInject.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                SUPPORT_INTERNAL,
                "syncActiveToFrozen",
                "(Lcom/google/common/collect/BiMap;)V",
                false
        ));
        // Inserting before loopStart and then removing the range leaves the new call where the
        // removed code began, right before FROZEN.registries.
        method.instructions.insertBefore(loopStart, syncInject);
        for (AbstractInsnNode instruction : loopInstructions) {
            method.instructions.remove(instruction);
        }
        for (FieldInsnNode mapLoad : forEachMapLoads) {
            // Each call takes the BiMap just loaded and leaves the returned map on the stack in
            // its place, so the code that follows works on the support method's result.
            method.instructions.insert(mapLoad, new MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    SUPPORT_INTERNAL,
                    "parallelForEachView",
                    "(Lcom/google/common/collect/BiMap;)Lcom/google/common/collect/BiMap;",
                    false
            ));
        }
        if (method.localVariables != null) {
            // Local variable ranges may point into the removed instructions.
            method.localVariables.clear();
        }
        // The injected sequence holds at most one value on the stack at a time, and
        // parallelForEachView only replaces the top value. The existing limit is therefore only
        // raised, never lowered.
        method.maxStack = Math.max(method.maxStack, 4);
        return true;
    }
}
