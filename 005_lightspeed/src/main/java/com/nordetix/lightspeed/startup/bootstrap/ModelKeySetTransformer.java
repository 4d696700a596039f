/*
 * For each method in the listed classes that passes supportsReplacement, transform repoints every
 * NEW of the fastutil linked set, and its constructor call, to ModelKeySet. The descriptors are
 * left as they are, so ModelKeySet must offer the same constructors and fit wherever the original
 * type is expected.
 */
package com.nordetix.lightspeed.startup.bootstrap;

import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TargetType;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Replaces ObjectLinkedOpenHashSet allocations in model loading classes with ModelKeySet. */
public final class ModelKeySetTransformer implements ITransformer<ClassNode> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModelKeySetTransformer.class);
    private static final String ORIGINAL = "it/unimi/dsi/fastutil/objects/ObjectLinkedOpenHashSet";
    private static final String REPLACEMENT = "com/nordetix/lightspeed/client/model/ModelKeySet";
    /**
     * A listed class that never loads is never passed to transform.
     */
    private static final Set<Target<ClassNode>> TARGETS = Set.of(
            Target.targetClass("org.embeddedt.modernfix.neoforge.dynresources.ModelBakeEventHelper"),
            Target.targetClass("net.minecraft.client.resources.model.ModelBakery"),
            Target.targetClass("net.minecraft.client.resources.model.ModelManager"),
            Target.targetClass("net.minecraft.client.resources.model.BlockStateModelLoader")
    );

    @Override
    public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
        // Only NEW rewrites set this, and it only drives the log line. The node is returned either
        // way.
        boolean changed = false;
        for (MethodNode method : input.methods) {
            // The check runs per method, so one unsupported call keeps that whole method unchanged
            // while other methods are still rewritten.
            if (!supportsReplacement(input, method)) continue;
            for (var instructions = method.instructions.iterator(); instructions.hasNext();) {
                AbstractInsnNode instruction = instructions.next();
                if (instruction instanceof TypeInsnNode type && type.getOpcode() == Opcodes.NEW
                        && ORIGINAL.equals(type.desc)) {
                    type.desc = REPLACEMENT;
                    changed = true;
                } else if (instruction instanceof MethodInsnNode call
                        && ORIGINAL.equals(call.owner)
                        && "<init>".equals(call.name)) {
                    // This matches the NEW rewrite above, so the new object runs the replacement's
                    // constructor with the same descriptor, such as (I)V. Excluding subclass
                    // constructors keeps their super() call on the original.
                    call.owner = REPLACEMENT;
                }
            }
        }
        if (changed) LOGGER.info("Lightspeed transformed {} with ModelKeySet", input.name);
        return input;
    }

    private static boolean supportsReplacement(ClassNode clazz, MethodNode method) {
        // Skip constructors of ObjectLinkedOpenHashSet subclasses, and methods that call a
        // constructor other than the no-arg, capacity or capacity/load-factor ones.
        if (ORIGINAL.equals(clazz.superName) && "<init>".equals(method.name)) return false;
        // This is true only if the method has a NEW of the original and every original <init> uses
        // (), (I) or (IF). A (Ljava/util/Collection;)V call makes it false.
        boolean allocation = false;
        for (AbstractInsnNode instruction : method.instructions) {
            if (instruction instanceof TypeInsnNode type && type.getOpcode() == Opcodes.NEW
                    && ORIGINAL.equals(type.desc)) {
                allocation = true;
            } else if (instruction instanceof MethodInsnNode call
                    && ORIGINAL.equals(call.owner)
                    && "<init>".equals(call.name)
                    && (!"()V".equals(call.desc) && !"(I)V".equals(call.desc) && !"(IF)V".equals(call.desc))) {
                return false;
            }
        }
        return allocation;
    }

    @Override
    public TransformerVoteResult castVote(ITransformerVotingContext context) {
        // Votes YES unconditionally, so every target class is handed to transform.
        return TransformerVoteResult.YES;
    }

    @Override
    public Set<Target<ClassNode>> targets() {
        return TARGETS;
    }

    @Override
    public TargetType<ClassNode> getTargetType() {
        return TargetType.CLASS;
    }
}
