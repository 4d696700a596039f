/*
 * Hands a union filesystem root to BootstrapHooks.registerResourceRoot, at most once per
 * FileSystem, tracked in the shared BOUND set. When a filter is given, base paths are indexed by
 * their normalized string. The hook's two-string predicate can then map back to the original Path
 * and call the caller's PathFilterTest. Ambiguous normalized paths fall back to registering with
 * no filter and no sources.
 */
package com.nordetix.lightspeed.bootstrap.runtime.index;

import com.nordetix.lightspeed.bootstrap.runtime.BootstrapHooks;

import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

/**
 * Bridges Lightspeed's path-based {@link BootstrapHooks} to union filesystem roots,
 * registering each filesystem at most once.
 */
public final class UnionRootBinding {

    /**
     * Filesystems already registered; entries are added after each registration and never removed
     * here.
     */
    private static final Set<FileSystem> BOUND = ConcurrentHashMap.newKeySet();

    private UnionRootBinding() {
    }

    @FunctionalInterface
    public interface PathFilterTest {
        /**
         * Receives the opaque filter, the entry name, and the base path whose normalized form
         * equals the hook-supplied string, or null if none does.
         */
        boolean test(Object filter, String name, Path originalRoot);
    }

    public static void register(Path root, List<Path> basePaths, Object filter, PathFilterTest test) {
        FileSystem filesystem = root.getFileSystem();
        if (BOUND.contains(filesystem)) {
            return;
        }
        Path[] sources = basePaths.toArray(Path[]::new);
        BiPredicate<String, String> adapted = null;
        if (filter != null) {
            Map<String, Path> originals = new HashMap<>();
            for (Path source : sources) {
                String key = ResourceMembershipIndex.normalize(source.toString());
                Path previous = originals.putIfAbsent(key, source);
                // Comparison is by reference, so the same Path listed twice is tolerated. Two
                // distinct Paths that normalize alike trigger the fallback.
                if (previous != null && previous != source) {
                    // Colliding normalized paths make the filter ambiguous; register without one.
                    BootstrapHooks.registerResourceRoot(root, null, null, new Path[0]);
                    BOUND.add(filesystem);
                    return;
                }
            }
            // originals.get returns null for a string that is not one of the normalized keys, and
            // test then sees a null originalRoot.
            adapted = (entry, original) -> test.test(filter, entry, originals.get(original));
        }
        // The last base path serves as primary; with an empty list it is null.
        Path primary = sources.length == 0 ? null : sources[sources.length - 1];
        BootstrapHooks.registerResourceRoot(root, primary, adapted, sources);
        BOUND.add(filesystem);
    }
}
