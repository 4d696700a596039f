/*
 * Base for the transformers in this package. Subclasses list dotted class names, targets() turns
 * each name into a modlauncher class target, and every class gets the same YES vote, so each
 * subclass's transform alone decides whether to change anything.
 */
package com.nordetix.lightspeed.startup.bootstrap.transform;

import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TargetType;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;

/** Shared scaffolding for class transformers that patch a fixed set of classes. */
public abstract class CompatClassTransformer implements ITransformer<ClassNode> {
    /** Class names (dotted) this transformer patches. */
    protected abstract Set<String> targetClassNames();

    @Override
    public TransformerVoteResult castVote(ITransformerVotingContext context) {
        // Every offered target is accepted; filtering happens in targets() and inside each
        // transform.
        return TransformerVoteResult.YES;
    }

    @Override
    public final TargetType<ClassNode> getTargetType() {
        return TargetType.CLASS;
    }

    @Override
    public final Set<Target<ClassNode>> targets() {
        Set<String> names = targetClassNames();
        Set<Target<ClassNode>> result = new HashSet<>(names.size());
        for (String name : names) {
            result.add(Target.targetClass(name));
        }
        return result;
    }
}
