/*
 * Holds the Biome class's climate and special-effects instance fields at private visibility for
 * part of the class's transformation, then puts their recorded visibility back. The transformer
 * from prepare() runs at the pre-class stage. It narrows both fields only when both exist, are not
 * both private already, each has an instance getter, and each is read directly by some other
 * method; it stores that state in pending under the voting context. The transformer from restore()
 * runs at the class stage. It defers until both recorded raw reads have no previous instruction
 * and an fml/forge/biome transformer has been audited after the recorded point, then writes the
 * original visibility bits back.
 */
package com.nordetix.lightspeed.startup.bootstrap.transform.forge;

import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerActivity;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

import static org.objectweb.asm.Opcodes.ACC_PRIVATE;
import static org.objectweb.asm.Opcodes.ACC_PROTECTED;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ACC_STATIC;
import static org.objectweb.asm.Opcodes.GETFIELD;

public final class BiomeFieldRedirects {
    private static final String BIOME = "net.minecraft.world.level.biome.Biome";
    /**
     * Mask of the three visibility bits; package-private is the case with none of them set, so a
     * recorded value of zero restores package-private.
     */
    private static final int VISIBILITY = ACC_PUBLIC | ACC_PRIVATE | ACC_PROTECTED;
    private static final String CLIMATE_GETTER = "getModifiedClimateSettings";
    private static final String EFFECTS_GETTER = "getModifiedSpecialEffects";
    /**
     * Carries state for one class load from prepare to restore, keyed by its voting context; weak
     * keys let an entry vanish with its context, and the synchronized wrapper serializes access.
     */
    private final Map<ITransformerVotingContext, Access> pending =
            Collections.synchronizedMap(new WeakHashMap<>());

    public ITransformer<ClassNode> prepare() {
        return new ITransformer<>() {
            @Override
            public Set<Target> targets() {
                return Set.of(Target.targetPreClass(BIOME));
            }

            @Override
            public TransformerVoteResult castVote(ITransformerVotingContext context) {
                return TransformerVoteResult.YES;
            }

            @Override
            public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
                FieldNode climate = field(input, "f_47437_", "climateSettings", "Biome$ClimateSettings");
                FieldNode effects = field(input, "f_47443_", "specialEffects", "BiomeSpecialEffects");
                // If either field is missing under both names, the class is left untouched and
                // nothing is recorded, so restore later votes NO.
                if (climate == null || effects == null) return input;
                // If both fields are already private there is nothing to narrow or restore.
                if (hasPrivateAccess(climate) && hasPrivateAccess(effects)) return input;

                FieldInsnNode climateRead = findRawRead(input, climate, CLIMATE_GETTER);
                FieldInsnNode effectsRead = findRawRead(input, effects, EFFECTS_GETTER);
                // Each field needs a direct GETFIELD outside its getter; restore later inspects
                // those exact nodes to tell whether the reads were replaced.
                if (climateRead == null || effectsRead == null) return input;

                // The audit list size marks where this load's activity log stood, so restore only
                // counts transformers audited after this point.
                pending.put(context,
                        new Access(climate, effects, climate.access & VISIBILITY, effects.access & VISIBILITY,
                                climateRead, effectsRead, context.getAuditActivities().size()));
                climate.access = withVisibility(climate.access, ACC_PRIVATE);
                effects.access = withVisibility(effects.access, ACC_PRIVATE);
                return input;
            }
        };
    }

    public ITransformer<ClassNode> restore() {
        return new ITransformer<>() {
            @Override
            public Set<Target> targets() {
                return Set.of(Target.targetClass(BIOME));
            }

            @Override
            public TransformerVoteResult castVote(ITransformerVotingContext context) {
                // No entry means prepare changed nothing for this context, so restore takes no
                // part.
                Access access = pending.get(context);
                if (access == null) return TransformerVoteResult.NO;
                // ASM clears a node's previous link when it is taken out of its list, so null
                // links on both recorded reads are taken to mean both raw reads were removed.
                boolean redirectsApplied = access.climateRead().getPrevious() == null
                        && access.effectsRead().getPrevious() == null;
                // DEFER rather than NO keeps this transformer in the vote, so it can be asked
                // again once both conditions hold.
                return redirectsApplied
                        && forgeBiomeCompleted(context.getAuditActivities(), access.firstActivity())
                        ? TransformerVoteResult.YES
                        : TransformerVoteResult.DEFER;
            }

            @Override
            public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
                // Removing the entry both supplies the saved state and frees it, so a later vote
                // for the same context answers NO.
                Access access = pending.remove(context);
                // Fields are matched by name and descriptor, and only the visibility bits are
                // replaced, so any other flag bits on the field are kept.
                for (FieldNode field : input.fields) {
                    if (field.name.equals(access.climate().name) && field.desc.equals(access.climate().desc)) {
                        field.access = withVisibility(field.access, access.climateVisibility());
                    } else if (field.name.equals(access.effects().name) && field.desc.equals(access.effects().desc)) {
                        field.access = withVisibility(field.access, access.effectsVisibility());
                    }
                }
                return input;
            }
        };
    }

    /**
     * Finds an instance field under either name with the descriptor built from type. For example,
     * Biome$ClimateSettings gives Lnet/minecraft/world/level/biome/Biome$ClimateSettings;. The
     * first match wins, and no match gives null.
     */
    private static FieldNode field(ClassNode input, String srg, String mapped, String type) {
        String desc = "Lnet/minecraft/world/level/biome/" + type + ";";
        return input.fields.stream()
                .filter(field -> (field.name.equals(srg) || field.name.equals(mapped))
                        && field.desc.equals(desc)
                        && (field.access & ACC_STATIC) == 0)
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns null unless a no-argument instance method named getter returns the field's type.
     * Otherwise it returns the first GETFIELD of this field on this class found in a method not
     * named getter, scanning in order, or null if there is none.
     */
    private static FieldInsnNode findRawRead(ClassNode input, FieldNode field, String getter) {
        if (input.methods.stream().noneMatch(candidate -> candidate.name.equals(getter)
                && candidate.desc.equals("()" + field.desc)
                && (candidate.access & ACC_STATIC) == 0)) {
            return null;
        }
        for (MethodNode method : input.methods) {
            if (method.name.equals(getter)) continue;
            for (AbstractInsnNode instruction : method.instructions) {
                if (instruction instanceof FieldInsnNode read
                        && read.getOpcode() == GETFIELD
                        && read.owner.equals(input.name)
                        && read.name.equals(field.name)
                        && read.desc.equals(field.desc)) {
                    return read;
                }
            }
        }
        return null;
    }

    /**
     * Scans audit entries from index from to the current end; with from equal to the size, nothing
     * is scanned and the result is false.
     */
    private static boolean forgeBiomeCompleted(List<ITransformerActivity> activities, int from) {
        for (int i = from, end = activities.size(); i < end; i++) {
            ITransformerActivity activity = activities.get(i);
            String[] labels = activity.getContext();
            if (activity.getType() == ITransformerActivity.Type.TRANSFORMER && labels.length == 3
                    && labels[0].equals("fml") && labels[1].equals("forge") && labels[2].equals("biome")) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasPrivateAccess(FieldNode field) {
        // Only the private bit may be set among the three, e.g. 0x0002 qualifies while 0x0003 does
        // not.
        return (field.access & VISIBILITY) == ACC_PRIVATE;
    }

    private static int withVisibility(int access, int visibility) {
        // Clears all three visibility bits and sets the given ones, e.g. 0x0011 (public final)
        // with ACC_PRIVATE 0x0002 gives 0x0012 (private final).
        return (access & ~VISIBILITY) | visibility;
    }

    /**
     * The fields as first seen, their original visibility bits, the raw-read nodes whose removal
     * is checked, and the audit index to scan from.
     */
    private record Access(FieldNode climate, FieldNode effects, int climateVisibility,
                          int effectsVisibility, FieldInsnNode climateRead, FieldInsnNode effectsRead, int firstActivity) {
    }
}
