// Stand-in for the host (ModLauncher 11 API), not its code: the kind of node a transformer receives (a class).
package cpw.mods.modlauncher.api;

import org.objectweb.asm.tree.ClassNode;

public final class TargetType<T> {
    public static final TargetType<ClassNode> CLASS = new TargetType<>("CLASS");

    private final String name;

    private TargetType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
