// Stand-in for the host (securejarhandler), not its code: an opened jar, seen through its root path.
package cpw.mods.jarhandling;

import java.nio.file.Path;

public interface SecureJar {
    Path getRootPath();
}
