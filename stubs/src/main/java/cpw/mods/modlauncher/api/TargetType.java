// Stand-in for the host (ModLauncher 11 API), not its code: the kinds of node a transformer receives.
package cpw.mods.modlauncher.api;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

public final class TargetType<T> {
    public static final TargetType<ClassNode> CLASS = new TargetType<>("CLASS");
    public static final TargetType<MethodNode> METHOD = new TargetType<>("METHOD");
    public static final TargetType<FieldNode> FIELD = new TargetType<>("FIELD");

    private final String name;

    private TargetType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
