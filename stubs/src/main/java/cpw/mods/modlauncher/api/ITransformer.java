// Stand-in for the host (ModLauncher 11 API), not its code: a transformer of one kind of target, voted on and then applied.
package cpw.mods.modlauncher.api;

import java.util.Set;

public interface ITransformer<T> {
    T transform(T input, ITransformerVotingContext context);

    TransformerVoteResult castVote(ITransformerVotingContext context);

    Set<Target<T>> targets();

    TargetType<T> getTargetType();

    /** A class that a transformer is registered for. */
    record Target<T>(String className) {
        public static Target<org.objectweb.asm.tree.ClassNode> targetClass(String className) {
            return new Target<>(className);
        }
    }
}
