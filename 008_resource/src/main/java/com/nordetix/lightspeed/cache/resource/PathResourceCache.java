/*
 * Holds lazily created cache maps for one path-based pack: resolved paths, namespace sets,
 * per-namespace file lists and the indexes derived from those lists (sorted index, set, ordered
 * index), pending scans and a validation cache. Each map is a volatile field created on first
 * access with double-checked locking, and the bind methods swap in an externally supplied map.
 * discover fills a list from scanFiles on the first call for a type and namespace, then builds the
 * sorted index or the set from it. The static helpers list the regular files, or the top-level
 * namespace directories, under a root.
 */
package com.nordetix.lightspeed.cache.resource;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.class_3264;

/**
 * Lazily created cache state for a path-based resource pack.
 */
public final class PathResourceCache {
	/**
	 * Keyed by Arrays.toString of the path parts, e.g. {"assets", "minecraft"} becomes "[assets,
	 * minecraft]".
	 */
	private volatile Map<String, Path> resolved;
	private volatile Map<class_3264, Set<String>> namespaces;
	private volatile Map<class_3264, Map<String, List<String>>> lists;
	private volatile Map<class_3264, Map<String, ResourcePathIndex>> sortedIndexes;
	private volatile Map<class_3264, Map<String, Set<String>>> pathSets;
	private volatile Map<class_3264, Map<String, OrderedResourcePathIndex>> orderedIndexes;
	private volatile Map<String, CompletableFuture<List<String>>> scans;
	private volatile ResourcePathValidationCache validation;

	public Map<String, Path> resolvedPaths() {
		if (resolved == null) synchronized (this) { if (resolved == null) resolved = new ConcurrentHashMap<>(); }
		return resolved;
	}

	public Path resolved(String... parts) {
		var key = Arrays.toString(parts);
		var path = resolvedPaths().get(key);
		// Entries whose filesystem has been closed are dropped.
		if (path != null && !isUsablePath(path)) { resolvedPaths().remove(key); return null; }
		return path;
	}

	public Map<class_3264, Set<String>> namespaces() {
		if (namespaces == null) synchronized (this) { if (namespaces == null) namespaces = new ConcurrentHashMap<>(); }
		return namespaces;
	}

	/** Replaces the namespace map with the given one. */
	public void bindNamespaces(Map<class_3264, Set<String>> values) { this.namespaces = values; }

	/**
	 * Pre-creates one inner map per pack type, so lookups by type find a map without creating one.
	 */
	public Map<class_3264, Map<String, List<String>>> lists() {
		if (lists == null) synchronized (this) {
			if (lists == null) {
				var values = new ConcurrentHashMap<class_3264, Map<String, List<String>>>();
				for (var type : class_3264.values()) values.put(type, new ConcurrentHashMap<>());
				lists = values;
			}
		}
		return lists;
	}

	/** Replaces the resource-list map with the given one. */
	public void bindLists(Map<class_3264, Map<String, List<String>>> values) { this.lists = values; }

	/**
	 * Null means this namespace has not been listed yet.
	 */
	public List<String> cached(class_3264 type, String namespace) { return lists().computeIfAbsent(type, ignored -> new ConcurrentHashMap<>()).get(namespace); }

	public List<String> discover(class_3264 type, String namespace, Path root, boolean sorted) {
		var byNamespace = lists().computeIfAbsent(type, ignored -> new ConcurrentHashMap<>());
		var cached = byNamespace.get(namespace);
		if (cached != null) {
			// Build the derived index or set from the existing list, which may be an unsorted scan.
			if (sorted) cached = index(type, namespace, cached).entries(); else pathSet(type, namespace, cached); return cached; }
		// A failed scan returns null and stores nothing, so a later call retries the scan.
		cached = scanFiles(root); if (cached == null) return null;
		if (sorted) {
			var index = ResourcePathIndex.from(cached);
			// The stored list becomes the index's entries; an unsorted caller stores the raw scan.
			cached = index.entries();
			// Storing the index's entries means later sorted and unsorted callers read the same
			// list as the index.
			byNamespace.put(namespace, cached);
			sortedIndexes().computeIfAbsent(type, ignored -> new ConcurrentHashMap<>()).put(namespace, index);
		} else {
			byNamespace.put(namespace, cached);
			pathSet(type, namespace, cached);
		}
		return cached;
	}

	/**
	 * The first list for a type and namespace wins; later calls with a different list get the
	 * existing index.
	 */
	public ResourcePathIndex index(class_3264 type, String namespace, List<String> paths) { return sortedIndexes().computeIfAbsent(type, ignored -> new ConcurrentHashMap<>()).computeIfAbsent(namespace, ignored -> ResourcePathIndex.from(paths)); }

	/**
	 * Same first-wins rule as index, with an immutable copy of the paths.
	 */
	public Set<String> pathSet(class_3264 type, String namespace, List<String> paths) { return pathSets().computeIfAbsent(type, ignored -> new ConcurrentHashMap<>()).computeIfAbsent(namespace, ignored -> Set.copyOf(paths)); }

	public Map<class_3264, Map<String, ResourcePathIndex>> sortedIndexes() { if (sortedIndexes == null) synchronized (this) { if (sortedIndexes == null) sortedIndexes = new ConcurrentHashMap<>(); } return sortedIndexes; }

	public Map<class_3264, Map<String, Set<String>>> pathSets() { if (pathSets == null) synchronized (this) { if (pathSets == null) pathSets = new ConcurrentHashMap<>(); } return pathSets; }

	/** Ordered resource-directory indexes by type and namespace. */
	public Map<class_3264, Map<String, OrderedResourcePathIndex>> orderedIndexes() { if (orderedIndexes == null) synchronized (this) { if (orderedIndexes == null) orderedIndexes = new ConcurrentHashMap<>(); } return orderedIndexes; }

	/** Pending resource-directory scans by key. */
	public Map<String, CompletableFuture<List<String>>> scans() { if (scans == null) synchronized (this) { if (scans == null) scans = new ConcurrentHashMap<>(); } return scans; }

	public ResourcePathValidationCache validation() { if (validation == null) synchronized (this) { if (validation == null) validation = new ResourcePathValidationCache(); } return validation; }

	public static List<String> scanFiles(Path root) {
		// Only regular files are listed, so directories themselves never appear; search depth is
		// unlimited.
		try (var paths = Files.find(root, Integer.MAX_VALUE, (path, attributes) -> attributes.isRegularFile())) {
			var separator = root.getFileSystem().getSeparator();
			// Paths are relative to the root and always use "/", e.g. "textures\block\a.png" on
			// Windows becomes "textures/block/a.png".
			return paths.map(root::relativize).map(Path::toString)
					.map(path -> path.replace(separator, "/"))
					.collect(Collectors.toList());
		} catch (NoSuchFileException ignored) { return Collections.emptyList(); }
		catch (IOException e) { LogUtils.getLogger().error("Failed to list path {}", root, e); return null; }
		catch (RuntimeException e) {
			// Runtime failures also leave the listing to vanilla.
			LogUtils.getLogger().warn("Failed to list path {}; falling back to vanilla resource enumeration", root, e);
			return null;
		}
	}

	public static Set<String> scanNamespaces(class_3264 type, Function<String[], Path> resolver) {
		try {
			var root = resolver.apply(new String[] { type.method_14413() });
			try (var paths = Files.walk(root, 1)) {
				// Depth 1 lists only direct children; the root itself relativizes to an empty path
				// and is filtered out, and any trailing slash is stripped from the name.
				return paths.filter(Files::isDirectory).map(root::relativize).filter(path -> path.getNameCount() > 0).map(path -> path.toString().replaceAll("/$", "")).filter(name -> !name.isEmpty()).collect(Collectors.toSet());
			}
		} catch (IOException e) {
			// Data namespaces fall back to the asset namespaces when they cannot be listed.
			return type == class_3264.field_14190 ? scanNamespaces(class_3264.field_14188, resolver) : Collections.emptySet();
		}
	}

	public static boolean isUsablePath(Path path) {
		// Null paths, closed filesystems and runtime failures while checking all count as
		// unusable.
		try { return path != null && path.getFileSystem().isOpen(); }
		catch (RuntimeException ignored) { return false; }
	}

}
