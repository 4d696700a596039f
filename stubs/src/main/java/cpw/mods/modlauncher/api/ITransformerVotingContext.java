// Stand-in for the host (ModLauncher 11 API), not its code: what a transformer sees of the class being transformed.
package cpw.mods.modlauncher.api;

public interface ITransformerVotingContext {
}
