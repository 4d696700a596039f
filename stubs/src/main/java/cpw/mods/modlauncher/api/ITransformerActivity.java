// Stand-in for the host (ModLauncher 11 API), not its code: one step of a class's transformation history.
package cpw.mods.modlauncher.api;

public interface ITransformerActivity {
    enum Type {
        PLUGIN,
        TRANSFORMER,
        REASON
    }

    Type getType();

    String[] getContext();
}
