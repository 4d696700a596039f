// Stand-in for the host (securejarhandler), not its code: a file system that unites one or more base
// paths (jars or folders) under one root; the last base path is the primary one.
package cpw.mods.niofs.union;

import java.nio.file.FileSystem;
import java.nio.file.Path;

public abstract class UnionFileSystem extends FileSystem {
    private final Path primaryPath;
    private final UnionPathFilter filesystemFilter;

    protected UnionFileSystem(Path primaryPath, UnionPathFilter filesystemFilter) {
        this.primaryPath = primaryPath;
        this.filesystemFilter = filesystemFilter;
    }

    public Path getPrimaryPath() {
        return primaryPath;
    }

    /** Null when every entry of the base paths is visible. */
    public UnionPathFilter getFilesystemFilter() {
        return filesystemFilter;
    }
}
