// Stand-in for the host (ModLauncher 11 API), not its code: a transformer's vote on whether it runs.
package cpw.mods.modlauncher.api;

public enum TransformerVoteResult {
    YES
}
