// Stand-in for the host (securejarhandler), not its code: decides which entries of a base path a union
// file system shows.
package cpw.mods.niofs.union;

import java.nio.file.Path;

@FunctionalInterface
public interface UnionPathFilter {
    boolean test(String entry, Path basePath);
}
