/*
 * Answers whether, and where, resource paths exist in a fixed list of pack roots, and caches those
 * answers. Each pack gets a SHA-256 identity built from the owner and each root archive's URI,
 * size and modification time. When the identity is non-null, existence flags, namespace sets and
 * per-root path listings live in GlobalCache's persisted maps under it. When it is null, they live
 * in private maps, and contains answers null instead of false. Listings come from a scan supplier
 * handed to index, are stored under "TYPE/rootIndex/namespace" and become OrderedResourcePathIndex
 * objects lazily; callers get null until the scan has completed.
 */
package com.nordetix.lightspeed.cache.resource;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.cache.persistence.CacheFiles;
import com.nordetix.lightspeed.interfaces.ICache;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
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

import net.minecraft.class_3262;
import net.minecraft.class_3264;
import net.minecraft.class_7367;

public final class PackPathIndex implements ICache {
	private final List<Path> roots;
	private final String identity;
	/**
	 * Bound lazily by existence(): either the persisted map shared under this identity or a
	 * private map.
	 */
	private volatile Map<String, Boolean> existence;
	/**
	 * Bound lazily, either by paths() or by loadedIndex adopting a persisted snapshot; maps type
	 * to "rootIndex/namespace" keys and their path lists.
	 */
	private volatile Map<class_3264, Map<String, List<String>>> paths;
	private final Map<String, Path> resolved = new ConcurrentHashMap<>();
	/**
	 * Built indexes keyed "TYPE/rootIndex/namespace", so the same namespace in two roots or two
	 * types gets separate entries.
	 */
	private final Map<String, OrderedResourcePathIndex> indexes = new ConcurrentHashMap<>();
	/**
	 * One future per "TYPE/rootIndex/namespace" key, so concurrent callers of index share a single
	 * scan.
	 */
	private final Map<String, CompletableFuture<List<String>>> scans = new ConcurrentHashMap<>();

	public PackPathIndex(String owner, List<Path> roots) {
		this.roots = List.copyOf(roots);
		this.identity = identity(owner, roots);
		// Persisted caches are only requested when a stable identity exists, since nothing could
		// be looked up under a null one.
		if (identity != null) GlobalCache.loadPersistedCachesAsync();
		GlobalCache.add(this);
	}

	/**
	 * Does nothing without an identity; otherwise stores an immutable copy per type, skipping
	 * empty sets unless shouldCacheEmptyNamespaces is set.
	 */
	public void recordNamespaces(Map<class_3264, Set<String>> values) {
		if (identity != null) {
			var target = GlobalCache.PERSISTED_NAMESPACES_BY_MOD.computeIfAbsent(identity, ignored -> new ConcurrentHashMap<>());
			values.forEach((type, names) -> {
				if (GlobalCache.shouldCacheEmptyNamespaces || !names.isEmpty()) target.put(type, Set.copyOf(names));
			});
		}
	}

	public static Map<class_3264, Set<String>> cachedNamespaces(String owner, List<Path> roots) {
		var identity = identity(owner, roots); if (identity == null) return null;
		var cached = GlobalCache.PERSISTED_NAMESPACES_BY_MOD.get(identity);
		// A snapshot is only usable when it has an entry for every pack type; a partial one yields
		// null so the caller scans instead.
		if (cached == null || cached.size() != class_3264.values().length) return null;
		var copy = new EnumMap<class_3264, Set<String>>(class_3264.class);
		// Malformed snapshots are dropped from the persisted cache.
		for (var type : class_3264.values()) {
			// Values are read as Object and type-checked, so a wrongly typed entry removes only
			// that type's entry and makes the whole result null rather than throwing.
			Object encoded = cached.get(type);
			if (!(encoded instanceof Set<?> names)) {
				cached.remove(type);
				LogUtils.getLogger().warn("Discarding malformed namespace snapshot {} for {}", identity, type);
				return null;
			}
			var decoded = new HashSet<String>();
			for (var name : names) if (name instanceof String string) decoded.add(string);
			else {
				cached.remove(type);
				LogUtils.getLogger().warn("Discarding malformed namespace snapshot {} for {}", identity, type);
				return null;
			}
			copy.put(type, decoded);
		}
		return copy;
	}

	/**
	 * Double-checked lazy init on the volatile field; with an identity it shares the persisted map
	 * and asks GlobalCache to load the stored existence data into that same map.
	 */
	private Map<String, Boolean> existence() { var current = existence; if (current == null) synchronized (this) { current = existence; if (current == null) { current = identity == null ? new ConcurrentHashMap<>() : GlobalCache.PERSISTED_EXISTENCES_BY_MOD.computeIfAbsent(identity, ignored -> new ConcurrentHashMap<>()); existence = current; if (identity != null) GlobalCache.loadPersistedCacheAsync(CacheFiles.HAS_RESOURCE_CACHE_DIR, identity, current); } } return current; }

	/**
	 * Three-way result: a path if one was recorded, Optional.empty() if the file is recorded as
	 * missing, and null when nothing is known, so callers must check for null before using the
	 * Optional.
	 */
	public Optional<Path> cachedPath(String filename) {
		var known = resolved.get(filename); if (known != null) return Optional.of(known);
		return GlobalCache.shouldCacheResourceExistence && Boolean.FALSE.equals(existence().get(filename)) ? Optional.empty() : null;
	}

	/**
	 * A null path records only absence; resolved keeps real paths alone, so cachedPath never
	 * returns a null path.
	 */
	public void recordPath(String filename, Path path) {
		if (path != null) resolved.put(filename, path);
		if (GlobalCache.shouldCacheResourceExistence) existence().put(filename, path != null);
	}

	public Boolean contains(String directory, String namespace, String path) {
		// Paths with "." or ".." segments, empty segments or a leading slash are answered null
		// (unknown), e.g. "a/../b" or "a//b", since they would not match indexed entries
		// literally.
		if (path.equals(".") || path.equals("..") || path.startsWith("./") || path.startsWith("../") || path.contains("/./") || path.contains("/../") || path.contains("//") || path.endsWith("/.") || path.endsWith("/..") || path.startsWith("/")) return null;
		// Only "assets" and "data" map to a pack type; any other directory is unknown.
		var type = switch (directory) { case "assets" -> class_3264.field_14188; case "data" -> class_3264.field_14190; default -> null; };
		if (type == null) return null;
		for (int root = 0; root < roots.size(); root++) {
			// If any root's index is not loaded yet the answer is unknown, even if an earlier root
			// already lacked the path.
			var index = loadedIndex(type, namespace, root); if (index == null) return null;
			// The second check matches a directory entry, which the index stores with a trailing
			// slash.
			if (index.contains(path) || index.contains(path + "/")) return true;
		}
		// A definite false is only given when an identity exists.
		return identity == null ? null : false;
	}

	/**
	 * Emits every indexed file under the directory for each root. Returns false
	 * when the directory leaves the namespace or an index is not ready yet.
	 */
	public boolean listResources(class_3264 type, String namespace, String directory, class_3262.class_7664 output, BiPredicate<Path, BasicFileAttributes> includeFile) {
		// All roots are resolved and indexed before anything is emitted, so a false return never
		// leaves partial output behind.
		var selected = new ArrayList<OrderedResourcePathIndex>(roots.size());
		var namespaceRoots = new ArrayList<Path>(roots.size());
		var requested = new ArrayList<String>(roots.size());
		for (int rootIndex = 0; rootIndex < roots.size(); rootIndex++) {
			var namespaceRoot = roots.get(rootIndex).resolve(type.method_14413()).resolve(namespace);
			var separator = namespaceRoot.getFileSystem().getSeparator();
			// Normalizing and then checking the prefix rejects directories that climb out of the
			// namespace, e.g. "../other" resolves beside the namespace root and returns false.
			var requestedRoot = namespaceRoot.resolve(directory.replace("/", separator)).normalize();
			if (!requestedRoot.startsWith(namespaceRoot)) return false;
			var index = index(type, namespace, rootIndex, () -> ResourceTreeSnapshot.read(namespaceRoot, includeFile));
			if (index == null) return false;
			selected.add(index); namespaceRoots.add(namespaceRoot);
			// The directory relative to the namespace root with "/" separators, e.g.
			// "textures/block"; an empty directory gives "".
			requested.add(namespaceRoot.relativize(requestedRoot).toString().replace(separator, "/"));
		}
		// Single-element arrays let the lambda below count invalid paths and remember the first
		// one.
		var invalid = new int[] { 0 }; String[] first = { null };
		for (int rootIndex = 0; rootIndex < selected.size(); rootIndex++) {
			var namespaceRoot = namespaceRoots.get(rootIndex);
			// Directory entries (ending in "/") are skipped; an emit that returns false is
			// counted, and the first such path is kept for the warning.
			selected.get(rootIndex).forEachAtOrUnder(requested.get(rootIndex), relative -> { if (relative.endsWith("/")) return; if (!ResourceOutputEmitter.emit(namespace, relative, class_7367.create(namespaceRoot.resolve(relative)), output) && invalid[0]++ == 0) first[0] = relative; });
		}
		if (invalid[0] > 0) LogUtils.getLogger().warn("Ignoring {} invalid resource paths in {}:{} (first: {})", invalid[0], namespace, directory, first[0]);
		return true;
	}

	public OrderedResourcePathIndex loadedIndex(class_3264 type, String namespace, int rootIndex) {
		var key = rootIndex + "/" + namespace;
		var cacheKey = type.name() + "/" + key;
		var loaded = indexes.get(cacheKey); if (loaded != null) return loaded;
		// Adopts the persisted listing without creating one, so a missing snapshot leaves paths
		// null for paths() to bind later.
		var snapshot = paths; if (snapshot == null && identity != null) { snapshot = GlobalCache.PERSISTED_RESOURCE_LISTS_BY_MOD.get(identity); if (snapshot != null) paths = snapshot; }
		Object encodedNamespace = snapshot == null ? null : snapshot.get(type); if (encodedNamespace == null) return null;
		if (!(encodedNamespace instanceof Map<?, ?> byNamespace)) { snapshot.remove(type); LogUtils.getLogger().warn("Discarding malformed resource snapshot {} for {}", identity, type); return null; }
		var encoded = byNamespace.get(key); if (encoded == null) return null;
		if (!(encoded instanceof List<?> entries) || entries.stream().anyMatch(value -> !(value instanceof String))) { byNamespace.remove(key); LogUtils.getLogger().warn("Discarding malformed resource snapshot {} for {}", identity, cacheKey); return null; }
		// The cast is unchecked but follows the element check above; computeIfAbsent makes
		// concurrent callers share one index.
		return indexes.computeIfAbsent(cacheKey, ignored -> OrderedResourcePathIndex.from((List<String>) entries));
	}

	private Map<class_3264, Map<String, List<String>>> paths() {
		// Unlike loadedIndex, this creates the persisted entry if absent, so scan results are
		// stored under the identity.
		var current = paths; if (current == null) synchronized (this) { current = paths; if (current == null) { current = identity == null ? new ConcurrentHashMap<>() : GlobalCache.PERSISTED_RESOURCE_LISTS_BY_MOD.computeIfAbsent(identity, ignored -> new ConcurrentHashMap<>()); paths = current; } } return current;
	}

	/** Drops the cached listing, index and pending scan for one root/namespace. */
	public void invalidate(class_3264 type, String namespace, int rootIndex) {
		var key = rootIndex + "/" + namespace;
		// Only the listing already bound is touched; an unbound paths field means nothing was
		// stored here.
		var byNamespace = paths == null ? null : paths.get(type); if (byNamespace != null) byNamespace.remove(key);
		indexes.remove(type.name() + "/" + key); scans.remove(type.name() + "/" + key);
	}

	/** @param scan lists the paths of one root/namespace mount. */
	public OrderedResourcePathIndex index(class_3264 type, String namespace, int rootIndex, Supplier<List<String>> scan) {
		var loaded = loadedIndex(type, namespace, rootIndex); if (loaded != null) return loaded;
		var key = rootIndex + "/" + namespace;
		var cacheKey = type.name() + "/" + key;
		// The scan result is stored through computeIfAbsent, so an existing listing wins over a
		// new scan, and the list is copied to stay immutable.
		var request = scans.computeIfAbsent(cacheKey, ignored -> GlobalCache.supplyCacheAfterPersistedLoad("index resource paths " + cacheKey, () -> (List<String>) paths().computeIfAbsent(type, unused -> new ConcurrentHashMap<>()).computeIfAbsent(key, unused -> List.copyOf(scan.get()))));
		// Non-blocking: while the scan is pending this returns null and callers fall back; once
		// done, loadedIndex builds the index from the stored listing.
		return request.isDone() && request.getNow(null) != null ? loadedIndex(type, namespace, rootIndex) : null;
	}

	public static String identity(String owner, List<Path> roots) {
		MessageDigest digest; try { digest = MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException e) { throw new IllegalStateException("SHA-256 is unavailable", e); }
		digest.update(owner.getBytes(StandardCharsets.UTF_8));
		for (var root : roots) {
			var original = root.toUri();
			var archive = original;
			// For a jar URI the text before "!/" must be a file URI; its part after "file:"
			// becomes the path of a new file URI naming the archive itself.
			if ("jar".equals(original.getScheme())) {
				var nested = original.getSchemeSpecificPart();
				var separator = nested.indexOf("!/");
				if (separator < 0) return null;
				var fileUri = nested.substring(0, separator);
				if (!fileUri.startsWith("file:")) return null;
				try { archive = new URI("file", null, fileUri.substring("file:".length()), null); }
				catch (URISyntaxException e) { throw new IllegalArgumentException("Invalid resource pack archive path: " + root, e); }
			}
			// Roots not backed by a local file yield no identity, so nothing is persisted for
			// them.
			if (!"file".equals(archive.getScheme())) return null;
			var file = Path.of(archive);
			try {
				var attributes = Files.readAttributes(file, BasicFileAttributes.class);
				// Directories also yield null, because size and modification time would not
				// reflect changes to their contents.
				if (!attributes.isRegularFile()) return null;
				var fingerprint = original + "\n" + attributes.size() + "\n" + attributes.lastModifiedTime().toMillis();
				// A zero byte separates each root's fingerprint from the previous input.
				digest.update((byte) 0);
				digest.update(fingerprint.getBytes(StandardCharsets.UTF_8));
				// Optionally mixes in a content hash so a rewritten archive with the same size and
				// timestamp still changes the identity.
				if (GlobalCache.shouldVerifyJarHash) digest.update(JarContentHash.get(file).getBytes(StandardCharsets.UTF_8));
			} catch (IOException | UncheckedIOException e) { LogUtils.getLogger().warn("Cannot fingerprint resource pack {}", file, e); return null; }
		}
		return "pack-path-v1-" + HexFormat.of().formatHex(digest.digest());
	}

	@Override public void lightspeed$persistAndClearCache() {
		// Clearing the bound maps empties the persisted maps as well, since they are the same
		// instances.
		resolved.clear(); indexes.clear(); scans.clear(); if (existence != null) existence.clear(); if (paths != null) paths.clear();
	}
}
