package com.nordetix.lightspeed.bootstrap.runtime.index;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.ToIntFunction;
import java.util.jar.JarFile;

/**
 * The union file system roots the launcher built, with their sources and path filter, and which
 * resources each root holds. The mod reads the source counts through the System property
 * {@link #SOURCE_COUNT_PROPERTY}: a {@code ToIntFunction<Object>} taking a path on a union file
 * system and giving its root's source count, or -1 when the agent has not seen that root.
 */
public final class ResourceMembershipIndex {
    public static final String SOURCE_COUNT_PROPERTY = "lightspeed.bootstrapAgent.resourceRootSourceCount.v1";
    private static final Map<FileSystem, Root> ROOTS = new ConcurrentHashMap<>();
    private static final Map<String, JarResourceIndex> JAR_INDEXES = new ConcurrentHashMap<>();

    static {
        System.getProperties().put(SOURCE_COUNT_PROPERTY,
                (ToIntFunction<Object>) path -> path instanceof Path p ? sourceCount(p) : -1);
    }

    private ResourceMembershipIndex() {
    }

    private record Root(Path root, Path primary, BiPredicate<String, String> filter, Path[] sources) {
    }

    public static void register(Path root, Path primary, BiPredicate<String, String> filter, Path[] sources) {
        ROOTS.put(root.getFileSystem(), new Root(root, primary, filter, sources.clone()));
    }

    /** The number of sources of the root whose file system holds this path, or -1 when unknown. */
    public static int sourceCount(Path path) {
        Root root = path == null ? null : ROOTS.get(path.getFileSystem());
        return root == null ? -1 : root.sources.length;
    }

    public static Path primary(Path path) {
        Root root = path == null ? null : ROOTS.get(path.getFileSystem());
        return root == null ? null : root.primary;
    }

    /**
     * 1 when some source of the root holding {@code path} has the resource (and its filter lets it
     * through), 0 when none has, -1 when the root is unknown or a source cannot be indexed.
     */
    public static int contains(Path path, String resource) {
        Root root = path == null ? null : ROOTS.get(path.getFileSystem());
        if (root == null) return -1;
        String name = normalize(resource);
        while (name.startsWith("/")) name = name.substring(1);
        boolean unknown = false;
        for (Path source : root.sources) {
            if (Files.isDirectory(source)) {
                Path candidate = source.resolve(name);
                if (Files.exists(candidate) && (root.filter == null
                        || root.filter.test(Files.isDirectory(candidate) && !name.isEmpty() ? name + "/" : name,
                        normalize(source.toString())))) return 1;
                continue;
            }
            JarResourceIndex index = jarIndex(source, root.filter);
            if (!index.isSupported()) unknown = true;
            else if (index.contains(name)) return 1;
        }
        return unknown ? -1 : 0;
    }

    /** The index of a jar source as the filter selects it, restored from the startup image when it still matches. */
    public static JarResourceIndex jarIndex(Path source, BiPredicate<String, String> filter) {
        if (source.getFileSystem() != FileSystems.getDefault() || !Files.isRegularFile(source)) {
            return JarResourceIndex.unsupported();
        }
        Path physical = source.toAbsolutePath().normalize();
        try (JarFile jar = new JarFile(physical.toFile())) {
            BasicFileAttributes attributes = Files.readAttributes(physical, BasicFileAttributes.class);
            long size = attributes.size();
            long modified = attributes.lastModifiedTime().toMillis();
            String key = ZipDirectoryIdentity.key(physical, size, modified, jar);
            if (key == null) return JarResourceIndex.unsupported();
            // One index per jar content and filter instance in this run.
            String cacheKey = key + "\0" + System.identityHashCode(filter);
            JarResourceIndex cached = JAR_INDEXES.get(cacheKey);
            if (cached != null) return cached;
            JarResourceIndex index = JarIndexSnapshot.resolve(jar, key, physical, size, modified, filter);
            JAR_INDEXES.put(cacheKey, index);
            return index;
        } catch (IOException | RuntimeException exception) {
            System.err.println("[Lightspeed Agent] Cannot index " + source + ": " + exception);
            return JarResourceIndex.unsupported();
        }
    }

    /** Entry names and paths compared with '/' separators only. */
    public static String normalize(String value) {
        return value.replace('\\', '/');
    }

    /**
     * A key that names a file's content across starts: {@code <absolute path>\t<size>:<modified>}
     * for a file on the default file system; for a file inside an archive's zip file system, the
     * archive's key, a NUL and the entry path (so "a\tb\0c/d.jar" is entry c/d.jar of archive a).
     * Null when the file cannot be keyed.
     */
    public static String persistentFileKey(Path file) {
        try {
            FileSystem fileSystem = file.getFileSystem();
            if (fileSystem == FileSystems.getDefault()) {
                Path absolute = file.toAbsolutePath().normalize();
                BasicFileAttributes attributes = Files.readAttributes(absolute, BasicFileAttributes.class);
                if (!attributes.isRegularFile()) return null;
                return absolute + "\t" + attributes.size() + ":" + attributes.lastModifiedTime().toMillis();
            }
            // The JDK's zip file system names its archive in toString.
            if (!fileSystem.provider().getScheme().equals("jar")) return null;
            String archiveKey = persistentFileKey(Path.of(fileSystem.toString()));
            if (archiveKey == null || archiveKey.indexOf('\0') >= 0) return null;
            String entry = normalize(file.toAbsolutePath().normalize().toString());
            while (entry.startsWith("/")) entry = entry.substring(1);
            return entry.isEmpty() ? null : archiveKey + "\0" + entry;
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }
}
