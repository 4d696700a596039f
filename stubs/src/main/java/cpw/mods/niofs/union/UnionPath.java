// Stand-in for the host (securejarhandler), not its code: a path of a union file system; its names are
// held as a '/'-separated path and resolved against the base paths only when a file is read.
package cpw.mods.niofs.union;

import java.net.URI;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

public final class UnionPath implements Path {
    private final UnionFileSystem fileSystem;
    private final Path names;

    UnionPath(UnionFileSystem fileSystem, Path names) {
        this.fileSystem = fileSystem;
        this.names = names;
    }

    private UnionPath wrap(Path value) {
        return value == null ? null : new UnionPath(fileSystem, value);
    }

    private static Path names(Path other) {
        if (!(other instanceof UnionPath union)) throw new IllegalArgumentException("not a union path: " + other);
        return union.names;
    }

    @Override public UnionFileSystem getFileSystem() { return fileSystem; }
    @Override public boolean isAbsolute() { return names.isAbsolute(); }
    @Override public Path getRoot() { return names.getRoot() == null ? null : fileSystem.getRoot(); }
    @Override public Path getFileName() { return wrap(names.getFileName()); }
    @Override public Path getParent() { return wrap(names.getParent()); }
    @Override public int getNameCount() { return names.getNameCount(); }
    @Override public Path getName(int index) { return wrap(names.getName(index)); }
    @Override public Path subpath(int beginIndex, int endIndex) { return wrap(names.subpath(beginIndex, endIndex)); }
    @Override public boolean startsWith(Path other) { return other instanceof UnionPath && names.startsWith(names(other)); }
    @Override public boolean endsWith(Path other) { return other instanceof UnionPath && names.endsWith(names(other)); }
    @Override public Path normalize() { return wrap(names.normalize()); }
    @Override public Path resolve(Path other) { return wrap(names.resolve(names(other))); }
    @Override public Path relativize(Path other) { return wrap(names.relativize(names(other))); }
    @Override public URI toUri() { return URI.create("union:" + fileSystem.getKey() + "!" + toAbsolutePath()); }
    @Override public Path toAbsolutePath() { return isAbsolute() ? this : wrap(Path.of("/").resolve(names)); }
    @Override public Path toRealPath(LinkOption... options) { return toAbsolutePath().normalize(); }
    @Override public int compareTo(Path other) { return names.compareTo(names(other)); }

    @Override
    public WatchKey register(WatchService watcher, WatchEvent.Kind<?>[] events, WatchEvent.Modifier... modifiers) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UnionPath union && union.fileSystem == fileSystem && union.names.equals(names);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(fileSystem) * 31 + names.hashCode();
    }

    @Override
    public String toString() {
        return names.toString();
    }
}
