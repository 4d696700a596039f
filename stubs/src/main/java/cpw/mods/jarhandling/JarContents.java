// Stand-in for the host (securejarhandler), not its code: the contents of a jar (or folder) on disk.
package cpw.mods.jarhandling;

import java.nio.file.Path;

public interface JarContents {
    Path getPrimaryPath();

    static JarContents of(Path path) {
        Path primary = path.toAbsolutePath().normalize();
        return () -> primary;
    }
}
