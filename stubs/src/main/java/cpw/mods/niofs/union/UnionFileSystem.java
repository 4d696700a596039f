// Stand-in for the host (securejarhandler), not its code: a file system that unites one or more base
// paths (jars or folders) under one root; the last base path is the primary one. A path is served by the
// first base path that has it and whose filter lets it through.
package cpw.mods.niofs.union;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.WatchService;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class UnionFileSystem extends FileSystem {
    private final UnionFileSystemProvider provider;
    private final String key;
    private final List<Path> basepaths;
    private final UnionPathFilter pathFilter;
    private final Map<Path, FileSystem> embeddedFileSystems = new HashMap<>();
    private final UnionPath root = new UnionPath(this, Path.of("/"));

    public UnionFileSystem(final UnionFileSystemProvider provider, final UnionPathFilter pathFilter, final String key, final List<Path> basepaths) {
        this.provider = provider;
        this.pathFilter = pathFilter;
        this.key = key;
        this.basepaths = List.copyOf(basepaths);
        // Archives among the base paths are read through their own zip file systems.
        for (Path base : this.basepaths) {
            if (Files.isRegularFile(base)) openFileSystem(base).ifPresent(fs -> embeddedFileSystems.put(base, fs));
        }
    }

    private static Optional<FileSystem> openFileSystem(final Path path) {
        try {
            return Optional.of(FileSystems.newFileSystem(path));
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to open file system from " + path, e);
        }
    }

    public String getKey() {
        return key;
    }

    public Path getPrimaryPath() {
        return basepaths.get(basepaths.size() - 1);
    }

    /** Null when every entry of the base paths is visible. */
    public UnionPathFilter getFilesystemFilter() {
        return pathFilter;
    }

    public Path getRoot() {
        return root;
    }

    /** The first base path's file behind this path that exists and passes the filter. */
    public Optional<Path> findFirstFiltered(final UnionPath path) {
        String relative = path.toAbsolutePath().normalize().toString().substring(1);
        for (Path base : basepaths) {
            FileSystem embedded = embeddedFileSystems.get(base);
            Path candidate = embedded != null ? embedded.getPath("/").resolve(relative) : base.resolve(relative);
            if (!Files.exists(candidate)) continue;
            String entry = relative.isEmpty() || Files.isDirectory(candidate) ? relative + "/" : relative;
            if (pathFilter == null || pathFilter.test(entry, base)) return Optional.of(candidate);
        }
        return Optional.empty();
    }

    @Override
    public UnionFileSystemProvider provider() {
        return provider;
    }

    @Override
    public void close() throws IOException {
        for (FileSystem embedded : embeddedFileSystems.values()) embedded.close();
    }

    @Override
    public boolean isOpen() {
        return true;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public String getSeparator() {
        return "/";
    }

    @Override
    public Iterable<Path> getRootDirectories() {
        return List.of(root);
    }

    @Override
    public Iterable<FileStore> getFileStores() {
        return List.of();
    }

    @Override
    public Set<String> supportedFileAttributeViews() {
        return Set.of("basic");
    }

    @Override
    public Path getPath(final String first, final String... more) {
        return new UnionPath(this, Path.of(first, more));
    }

    @Override
    public PathMatcher getPathMatcher(final String syntaxAndPattern) {
        throw new UnsupportedOperationException();
    }

    @Override
    public UserPrincipalLookupService getUserPrincipalLookupService() {
        throw new UnsupportedOperationException();
    }

    @Override
    public WatchService newWatchService() {
        throw new UnsupportedOperationException();
    }
}
