/*
 * Caches, per owner and list of pack roots, which resource files exist and the scanned path list
 * of each namespace under each root, so that lookups, existence checks and listings can be
 * answered from memory instead of the filesystem. A fingerprint from identity() keys the shared
 * GlobalCache maps named PERSISTED_*; when no fingerprint can be made, the caches live in private
 * maps and misses are reported as null (unknown) instead of false. Single-file lookups pair
 * cachedPath with recordPath. contains and hasAnyUnder read only already loaded indexes, while
 * listResources goes through index(), which may schedule a scan. invalidate drops one namespace
 * root, and lightspeed$persistAndClearCache empties all state.
 */
package com.nordetix.lightspeed.cache.resource;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.cache.persistence.CacheFiles;
import com.nordetix.lightspeed.interfaces.ICache;
import com.mojang.logging.LogUtils;

import cpw.mods.niofs.union.UnionFileSystem;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.Supplier;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

public final class PackPathIndex implements ICache {

    /**
     * Copied once in the constructor; the position in this list is the "root" number used in every
     * cache key.
     */
    private final List<Path> roots;
    /**
     * Null when any root cannot be fingerprinted; every persistence path and every definite false
     * answer depends on it being non-null.
     */
    private final String identity;

    /**
     * Lazily created by existence(); maps a filename to whether it was found, and false entries
     * turn later lookups into definite misses.
     */
    private volatile Map<String, Boolean> existence;
    /**
     * Maps a pack type to "root/namespace" keys and their scanned relative paths, where directory
     * entries end with "/"; it is set lazily by paths() or adopted from persisted data in
     * loadedIndex.
     */
    private volatile Map<PackType, Map<String, List<String>>> paths;

    /**
     * Holds only positive results; misses are tracked in the existence map instead.
     */
    private final Map<String, Path> resolved = new ConcurrentHashMap<>();
    /**
     * Indexes built from the lists in paths, keyed "TYPE/root/namespace" and built at most once
     * per key until cleared.
     */
    private final Map<String, OrderedResourcePathIndex> indexes = new ConcurrentHashMap<>();
    /**
     * One scan future per key, so concurrent callers share a single scan instead of each walking
     * the tree.
     */
    private final Map<String, CompletableFuture<List<String>>> scans = new ConcurrentHashMap<>();

    /**
     * Registers with GlobalCache.add even without an identity, and requests the persisted load
     * only when a fingerprint exists.
     */
    public PackPathIndex(final String owner, final List<Path> roots) {
        this.roots = List.copyOf(roots);
        this.identity = identity(owner, roots);
        if (identity != null) GlobalCache.loadPersistedCachesAsync();
        GlobalCache.add(this);
    }

    /**
     * Stores an immutable copy per type under this identity and does nothing without one. When
     * shouldCacheEmptyNamespaces is off, an empty type is skipped, so cachedNamespaces keeps
     * returning null unless an earlier call stored that type.
     */
    public void recordNamespaces(final Map<PackType, Set<String>> values) {
        if (identity != null) {
            final Map<PackType, Set<String>> target = GlobalCache.PERSISTED_NAMESPACES_BY_MOD
                    .computeIfAbsent(identity, ignored -> new ConcurrentHashMap<>());
            values.forEach((type, names) -> {
                if (GlobalCache.shouldCacheEmptyNamespaces || !names.isEmpty()) target.put(type, Set.copyOf(names));
            });
        }
    }

    /**
     * Returns a fresh EnumMap only when the snapshot covers every PackType. Any non-Set value or
     * non-String name removes that type's entry and returns null; because that entry is gone,
     * later calls fail the size check until recordNamespaces refills it.
     */
    public static Map<PackType, Set<String>> cachedNamespaces(final String owner, final List<Path> roots) {
        final String identity = identity(owner, roots);
        if (identity == null) return null;
        final Map<PackType, Set<String>> cached = GlobalCache.PERSISTED_NAMESPACES_BY_MOD.get(identity);
        if (cached == null || cached.size() != PackType.values().length) return null;
        final Map<PackType, Set<String>> copy = new EnumMap<>(PackType.class);
        // Persisted snapshots may hold values of other types; drop any entry that does.
        for (final PackType type : PackType.values()) {
            final Object encoded = cached.get(type);
            if (!(encoded instanceof Set<?> names)) {
                cached.remove(type);
                LogUtils.getLogger().warn("Discarding malformed namespace snapshot {} for {}", identity, type);
                return null;
            }
            final Set<String> decoded = new HashSet<>();
            for (final Object name : names) {
                if (!(name instanceof String string)) {
                    cached.remove(type);
                    LogUtils.getLogger().warn("Discarding malformed namespace snapshot {} for {}", identity, type);
                    return null;
                }
                decoded.add(string);
            }
            copy.put(type, decoded);
        }
        return copy;
    }

    /**
     * Double-checked locking on the volatile field. With an identity, the shared persisted map is
     * used, and one async load from HAS_RESOURCE_CACHE_DIR is started into it. The field is
     * published before the load, so entries can arrive after callers already hold the map, which
     * is why it is concurrent.
     */
    private Map<String, Boolean> existence() {
        Map<String, Boolean> current = existence;
        if (current == null) synchronized (this) {
            if ((current = existence) == null) {
                current = identity == null
                        ? new ConcurrentHashMap<>()
                        : GlobalCache.PERSISTED_EXISTENCES_BY_MOD.computeIfAbsent(identity, ignored -> new ConcurrentHashMap<>());
                existence = current;
                if (identity != null) GlobalCache.loadPersistedCacheAsync(CacheFiles.HAS_RESOURCE_CACHE_DIR, identity, current);
            }
        }
        return current;
    }

    /**
     * Three-way answer: Optional.of(path) is a known hit, Optional.empty() is a recorded miss
     * (only while existence caching is on), and null means unknown. On null the caller must look
     * the file up itself and then call recordPath.
     */
    public Optional<Path> cachedPath(final String filename) {
        final Path known = resolved.get(filename);
        if (known != null) return Optional.of(known);
        if (GlobalCache.shouldCacheResourceExistence && Boolean.FALSE.equals(existence().get(filename))) return Optional.empty();
        return null;
    }

    /**
     * A null result records a miss; a found path is also marked true, and that true entry alone
     * never lets cachedPath answer without the path.
     */
    public void recordPath(final String filename, final Path result) {
        if (result != null) resolved.put(filename, result);
        if (GlobalCache.shouldCacheResourceExistence) existence().put(filename, result != null);
    }

    public Boolean contains(final String prefix, final String namespace, final String path) {
        // Paths with relative or empty components cannot be matched against the index; let the filesystem decide.
        if (path.equals(".") || path.equals("..") || path.startsWith("./") || path.startsWith("../")
                || path.contains("/./") || path.contains("/../") || path.contains("//")
                || path.endsWith("/.") || path.endsWith("/..") || path.startsWith("/"))
            return null;
        // Only these two top-level directory names map to a pack type; any other prefix yields
        // null.
        final PackType type = switch (prefix) {
            case "assets" -> PackType.CLIENT_RESOURCES;
            case "data" -> PackType.SERVER_DATA;
            default -> null;
        };
        if (type == null) return null;
        // Roots are checked in order. If root 0 is loaded without the path and root 1 has no
        // index, the result is null even if root 1 holds the path.
        for (int root = 0; root < roots.size(); root++) {
            final OrderedResourcePathIndex index = loadedIndex(type, namespace, root);
            // Without a loaded index for every root the answer is unknown.
            if (index == null) return null;
            // The second check matches a directory: "textures" is found through its "textures/"
            // entry.
            if (index.contains(path) || index.contains(path + "/")) return true;
        }
        // A miss in every root counts as false only for fingerprinted packs; otherwise it stays
        // unknown.
        return identity == null ? null : false;
    }

    /**
     * Answers like contains for "anything at or under the path": true when a loaded root index has
     * an entry there, false only when every root is indexed and the pack is fingerprinted, else null.
     */
    public Boolean hasAnyUnder(final PackType type, final String namespace, final String path) {
        for (int root = 0; root < roots.size(); root++) {
            final OrderedResourcePathIndex index = loadedIndex(type, namespace, root);
            if (index == null) return null;
            if (index.hasAtOrUnder(path)) return true;
        }
        return identity == null ? null : false;
    }

    /**
     * Returns false whenever the listing cannot be served from the index, and then nothing has
     * been emitted yet. The includeFile filter only affects a scan started by this call; a list
     * that is already cached or persisted is reused as scanned.
     */
    public boolean listResources(
            final PackType type,
            final String namespace,
            final String directory,
            final PackResources.ResourceOutput output,
            final BiPredicate<Path, BasicFileAttributes> includeFile) {
        final List<OrderedResourcePathIndex> selected = new ArrayList<>(roots.size());
        final List<Path> namespaceRoots = new ArrayList<>(roots.size());
        final List<String> requested = new ArrayList<>(roots.size());
        for (int root = 0; root < roots.size(); root++) {
            final Path namespaceRoot = roots.get(root).resolve(type.getDirectory()).resolve(namespace);
            final String separator = namespaceRoot.getFileSystem().getSeparator();
            // Builds the requested directory with the filesystem's separator. For example,
            // "models/block" stays inside the namespace root, while "../x" normalizes outside it
            // and returns false at the next line.
            final Path requestedRoot = namespaceRoot.resolve(directory.replace("/", separator)).normalize();
            if (!requestedRoot.startsWith(namespaceRoot)) return false;
            // While a scan is still pending, index returns null, and this whole call returns false
            // for the time being.
            final OrderedResourcePathIndex index = index(type, namespace, root,
                    () -> ResourceTreeSnapshot.read(namespaceRoot, includeFile));
            if (index == null) return false;
            selected.add(index);
            namespaceRoots.add(namespaceRoot);
            // Converted back to a "/"-separated relative form so it matches index entries; an
            // empty directory gives "", meaning the whole namespace.
            requested.add(namespaceRoot.relativize(requestedRoot).toString().replace(separator, "/"));
        }

        // Single-element arrays let the lambda update the failure count and the first failing
        // path.
        final int[] invalid = {0};
        final String[] firstInvalid = {null};
        for (int root = 0; root < selected.size(); root++) {
            final Path namespaceRoot = namespaceRoots.get(root);
            selected.get(root).forEachAtOrUnder(requested.get(root), relative -> {
                // Directory entries are skipped; only file entries are emitted.
                if (relative.endsWith("/")) return;
                // The post-increment makes the comparison true only on the first failure, so
                // firstInvalid keeps the earliest rejected path.
                if (!ResourceOutputEmitter.emit(namespace, relative, IoSupplier.create(namespaceRoot.resolve(relative)), output)
                        && invalid[0]++ == 0)
                    firstInvalid[0] = relative;
            });
        }
        if (invalid[0] > 0)
            LogUtils.getLogger().warn("Ignoring {} invalid resource paths in {}:{} (first: {})",
                    invalid[0], namespace, directory, firstInvalid[0]);
        return true;
    }

    /**
     * Looks up only cached or persisted data and never scans; the key is "TYPE/root/namespace",
     * for example "CLIENT_RESOURCES/0/minecraft".
     */
    @SuppressWarnings("unchecked")
    public OrderedResourcePathIndex loadedIndex(final PackType type, final String namespace, final int root) {
        final String name = root + "/" + namespace;
        final String key = type.name() + "/" + name;
        final OrderedResourcePathIndex ready = indexes.get(key);
        if (ready != null) return ready;
        // Adopts the persisted map into the field on first sight, so later calls skip the
        // GlobalCache lookup.
        Map<PackType, Map<String, List<String>>> current = paths;
        if (current == null && identity != null) {
            current = GlobalCache.PERSISTED_RESOURCE_LISTS_BY_MOD.get(identity);
            if (current != null) paths = current;
        }
        final Object encodedNamespace = current == null ? null : current.get(type);
        if (encodedNamespace == null) return null;
        // A non-Map value under a type drops that whole type from the persisted data.
        if (!(encodedNamespace instanceof Map<?, ?> byNamespace)) {
            current.remove(type);
            LogUtils.getLogger().warn("Discarding malformed resource snapshot {} for {}", identity, type);
            return null;
        }
        final Object encoded = byNamespace.get(name);
        if (encoded == null) return null;
        // Every element is checked before the unchecked cast, and the index is built once and then
        // served from indexes.
        if (encoded instanceof List<?> entries && entries.stream().allMatch(value -> value instanceof String))
            return indexes.computeIfAbsent(key, ignored -> OrderedResourcePathIndex.from((List<String>) entries));
        // Any other value removes only this namespace root entry.
        byNamespace.remove(name);
        LogUtils.getLogger().warn("Discarding malformed resource snapshot {} for {}", identity, key);
        return null;
    }

    /**
     * Same lazy double-checked creation as existence(), but it starts no load of its own.
     */
    private Map<PackType, Map<String, List<String>>> paths() {
        Map<PackType, Map<String, List<String>>> current = paths;
        if (current == null) synchronized (this) {
            if ((current = paths) == null) {
                current = identity == null ? new ConcurrentHashMap<>()
                        : GlobalCache.PERSISTED_RESOURCE_LISTS_BY_MOD.computeIfAbsent(identity, ignored -> new ConcurrentHashMap<>());
                paths = current;
            }
        }
        return current;
    }

    /**
     * Removes the list, the built index and the scan future, so the next index() call scans again.
     * It reads the field directly and does not create the paths map.
     */
    public void invalidate(final PackType type, final String namespace, final int root) {
        final String name = root + "/" + namespace;
        final Map<String, List<String>> byNamespace = paths == null ? null : paths.get(type);
        if (byNamespace != null) byNamespace.remove(name);
        indexes.remove(type.name() + "/" + name);
        scans.remove(type.name() + "/" + name);
    }

    /**
     * Returns a loaded index when one exists. Otherwise it starts, once per key, a job via
     * supplyCacheAfterPersistedLoad that keeps any list already present (for example, one filled
     * by the persisted load) and stores a scan only if none exists. The index is returned only if
     * that future has already completed with a list; otherwise the result is null and a later call
     * picks it up.
     */
    public OrderedResourcePathIndex index(final PackType type, final String namespace, final int root, final Supplier<List<String>> scan) {
        final OrderedResourcePathIndex loaded = loadedIndex(type, namespace, root);
        if (loaded != null) return loaded;
        final String name = root + "/" + namespace;
        final String key = type.name() + "/" + name;
        final CompletableFuture<List<String>> pending = scans
                .computeIfAbsent(key, ignored -> GlobalCache.supplyCacheAfterPersistedLoad(
                        "index resource paths " + key, () -> {
                            final Map<String, List<String>> byNamespace = paths().computeIfAbsent(type, unused -> new ConcurrentHashMap<>());
                            return byNamespace.computeIfAbsent(name, unused -> List.copyOf(scan.get()));
                        }));
        return pending.isDone() && pending.getNow(null) != null ? loadedIndex(type, namespace, root) : null;
    }

    /**
     * Fingerprints the owner plus each root's URI, size and modification time, optionally with a
     * content hash; null when any root is not a regular local file (a jar, or a union file system's
     * primary jar) or cannot be read.
     */
    public static String identity(final String owner, final List<Path> roots) {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (final NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
        // The owner goes into the hash first, so two owners sharing a jar get different
        // identities.
        digest.update(owner.getBytes(StandardCharsets.UTF_8));
        for (final Path root : roots) {
            final URI uri = root.toUri();
            URI archive = uri;
            // For a jar URI, the part before "!/" is the archive. For example, "jar:file:/x.jar!/"
            // gives "file:/x.jar", and a jar URI without "!/" cannot be fingerprinted.
            if ("jar".equals(uri.getScheme())) {
                final String nested = uri.getRawSchemeSpecificPart();
                final int separator = nested.indexOf("!/");
                if (separator < 0) return null;
                archive = URI.create(nested.substring(0, separator));
            }
            // A mod jar's pack root lies on the union file system over the jar: the jar is fingerprinted.
            if (root.getFileSystem() instanceof UnionFileSystem union) archive = union.getPrimaryPath().toUri();
            // Roots whose archive is not on the local file scheme produce no identity.
            if (!"file".equals(archive.getScheme())) return null;
            final Path file = Path.of(archive);
            try {
                final BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
                if (!attributes.isRegularFile()) return null;
                // Uses the root's own URI plus the archive's size and modification time, so
                // distinct roots in one jar differ and a rewritten archive changes the identity.
                final String fingerprint = uri + "\n" + attributes.size() + "\n" + attributes.lastModifiedTime().toMillis();
                // A zero byte is written before each root's fingerprint, separating it from what
                // precedes it in the hash.
                digest.update((byte) 0);
                digest.update(fingerprint.getBytes(StandardCharsets.UTF_8));
                // The optional content hash also changes the identity when bytes change but size
                // and modification time stay the same.
                if (GlobalCache.shouldVerifyJarHash) {
                    digest.update(JarContentHash.get(file).getBytes(StandardCharsets.UTF_8));
                }
            } catch (final IOException | UncheckedIOException exception) {
                LogUtils.getLogger().warn("Cannot fingerprint resource pack {}", file, exception);
                return null;
            }
        }
        return "pack-path-v1-" + HexFormat.of().formatHex(digest.digest());
    }

    /**
     * The existence and paths maps may be the shared GlobalCache maps for this identity, so
     * clearing them empties those shared entries. Both fields stay set, so a later existence()
     * call reuses the emptied map and starts no new load.
     */
    @Override
    public void lightspeed$persistAndClearCache() {
        resolved.clear();
        indexes.clear();
        scans.clear();
        if (existence != null) {
            existence.clear();
        }
        if (paths != null) {
            paths.clear();
        }
    }
}
