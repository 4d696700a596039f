/*
 * Caches resource lookups for packs: resolved paths keyed by their joined parts, namespace sets,
 * and per-namespace file lists, each list backed by either a sorted index or a path set, all keyed
 * by pack type and namespace. Most maps are created on first access with double-checked locking on
 * this instance, and two can be swapped wholesale through bind calls. discover reuses a cached
 * list or scans a root directory, then records the matching lookup structure. Static helpers list
 * files, list namespace directories and check that a path's file system is still open.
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

import net.minecraft.server.packs.PackType;

public final class PathResourceCache {
   /**
    * Volatile so the double-checked creation in the accessors publishes each map fully to other
    * threads.
    */
   private volatile Map<String, Path> resolved;
   private volatile Map<PackType, Set<String>> namespaces;
   private volatile Map<PackType, Map<String, List<String>>> lists;
   private volatile Map<PackType, Map<String, ResourcePathIndex>> sortedIndexes;
   private volatile Map<PackType, Map<String, Set<String>>> pathSets;
   private volatile Map<PackType, Map<String, OrderedResourcePathIndex>> orderedIndexes;
   private volatile Map<String, CompletableFuture<List<String>>> scans;
   private volatile ResourcePathValidationCache validation;

   public Map<String, Path> resolvedPaths() {
      if (resolved == null) {
         synchronized (this) {
            if (resolved == null)
               resolved = new ConcurrentHashMap<>();
         }
      }
      return resolved;
   }

   public Path resolved(String... parts) {
      // Parts become a single key, so {"assets", "minecraft"} is stored under "[assets,
      // minecraft]".
      var key = Arrays.toString(parts);
      Path path = resolvedPaths().get(key);
      // A cached path whose file system has closed is evicted and reported as absent, as if it had
      // never been cached.
      if (path != null && !isUsablePath(path)) {
         resolvedPaths().remove(key);
         return null;
      }
      return path;
   }

   public Map<PackType, Set<String>> namespaces() {
      if (namespaces == null) {
         synchronized (this) {
            if (namespaces == null)
               namespaces = new ConcurrentHashMap<>();
         }
      }
      return namespaces;
   }

   /**
    * Stores the given map itself; passing null makes the next namespaces() call create a fresh
    * empty map.
    */
   public void bindNamespaces(Map<PackType, Set<String>> values) {
      namespaces = values;
   }

   public Map<PackType, Map<String, List<String>>> lists() {
      if (lists == null) {
         synchronized (this) {
            if (lists == null) {
               // Every pack type gets an empty namespace map up front, though callers still use
               // computeIfAbsent because a bound map may lack a type.
               var values = new ConcurrentHashMap<PackType, Map<String, List<String>>>();
               for (var type : PackType.values())
                  values.put(type, new ConcurrentHashMap<>());
               lists = values;
            }
         }
      }
      return lists;
   }

   public void bindLists(Map<PackType, Map<String, List<String>>> values) {
      lists = values;
   }

   public List<String> cached(PackType type, String namespace) {
      // Returns null when the namespace has not been discovered yet.
      return lists().computeIfAbsent(type, ignored -> new ConcurrentHashMap<>()).get(namespace);
   }

   public List<String> discover(PackType type, String namespace, Path root, boolean sorted) {
      var pathsByNamespace = lists().computeIfAbsent(type, ignored -> new ConcurrentHashMap<>());
      var paths = pathsByNamespace.get(namespace);
      // A cached list is reused, and only the matching lookup structure is built for it. The list
      // may be an unsorted scan, so a sorted caller gets the index's entries.
      if (paths != null) {
         if (sorted)
            paths = index(type, namespace, paths).entries();
         else
            pathSet(type, namespace, paths);
         return paths;
      }

      // A null result from a failed scan is not cached, so the next call scans again, while the
      // empty list for a missing root is cached.
      paths = scanFiles(root);
      if (paths != null) {
         if (sorted) {
            // The index's entries replace the raw scan; an unsorted caller stores the raw scan.
            var index = ResourcePathIndex.from(paths);
            paths = index.entries();
            pathsByNamespace.put(namespace, paths);
            sortedIndexes().computeIfAbsent(type, ignored -> new ConcurrentHashMap<>()).put(namespace, index);
         } else {
            pathsByNamespace.put(namespace, paths);
            pathSet(type, namespace, paths);
         }
      }
      return paths;
   }

   public ResourcePathIndex index(PackType type, String namespace, List<String> paths) {
      // The first index stored for a namespace wins; on later calls the paths argument is ignored.
      return sortedIndexes().computeIfAbsent(type, ignored -> new ConcurrentHashMap<>())
         .computeIfAbsent(namespace, ignored -> ResourcePathIndex.from(paths));
   }

   public Set<String> pathSet(PackType type, String namespace, List<String> paths) {
      // Set.copyOf drops duplicate paths, and as with index, an existing set is kept regardless of
      // the paths passed.
      return pathSets().computeIfAbsent(type, ignored -> new ConcurrentHashMap<>())
         .computeIfAbsent(namespace, ignored -> Set.copyOf(paths));
   }

   public Map<PackType, Map<String, ResourcePathIndex>> sortedIndexes() {
      if (sortedIndexes == null) {
         synchronized (this) {
            if (sortedIndexes == null)
               sortedIndexes = new ConcurrentHashMap<>();
         }
      }
      return sortedIndexes;
   }

   public Map<PackType, Map<String, Set<String>>> pathSets() {
      if (pathSets == null) {
         synchronized (this) {
            if (pathSets == null)
               pathSets = new ConcurrentHashMap<>();
         }
      }
      return pathSets;
   }

   public Map<PackType, Map<String, OrderedResourcePathIndex>> orderedIndexes() {
      if (orderedIndexes == null) {
         synchronized (this) {
            if (orderedIndexes == null)
               orderedIndexes = new ConcurrentHashMap<>();
         }
      }
      return orderedIndexes;
   }

   public Map<String, CompletableFuture<List<String>>> scans() {
      if (scans == null) {
         synchronized (this) {
            if (scans == null)
               scans = new ConcurrentHashMap<>();
         }
      }
      return scans;
   }

   public ResourcePathValidationCache validation() {
      if (validation == null) {
         synchronized (this) {
            if (validation == null)
               validation = new ResourcePathValidationCache();
         }
      }
      return validation;
   }

   public static List<String> scanFiles(Path root) {
      // Walks the whole tree with no depth limit and keeps only regular files.
      try (var paths = Files.find(root, Integer.MAX_VALUE, (path, attributes) -> attributes.isRegularFile())) {
         var separator = root.getFileSystem().getSeparator();
         return paths.map(root::relativize)
            .map(Path::toString)
            .map(path -> path.replace(separator, "/"))
            .collect(Collectors.toList());
      } catch (NoSuchFileException ignored) {
         // A missing root counts as an empty directory rather than a failure.
         return Collections.emptyList();
      } catch (IOException exception) {
         LogUtils.getLogger().error("Failed to list path {}", root, exception);
         // Null, unlike an empty list, tells callers the listing failed.
         return null;
      } catch (RuntimeException exception) {
         LogUtils.getLogger().warn("Failed to list path {}; falling back to vanilla resource enumeration", root, exception);
         return null;
      }
   }

   public static Set<String> scanNamespaces(PackType type, Function<String[], Path> resolver) {
      try {
         var root = resolver.apply(new String[]{type.getDirectory()});
         // Depth 1 yields the root and its direct children; the root relativizes to an empty name,
         // which the filters drop.
         try (var paths = Files.walk(root, 1)) {
            return paths.filter(Files::isDirectory)
               .map(root::relativize)
               .filter(path -> path.getNameCount() > 0)
               .map(path -> path.toString().replaceAll("/$", ""))
               .filter(namespace -> !namespace.isEmpty())
               .collect(Collectors.toSet());
         }
      } catch (IOException exception) {
         // For server data, a failed listing retries with the client resources directory; for any
         // other type, it yields no namespaces.
         return type == PackType.SERVER_DATA ? scanNamespaces(PackType.CLIENT_RESOURCES, resolver) : Collections.emptySet();
      }
   }

   public static boolean isUsablePath(Path path) {
      try {
         // A path from a closed file system, such as a closed archive, is unusable, and any
         // runtime exception counts the same.
         return path != null && path.getFileSystem().isOpen();
      } catch (RuntimeException ignored) {
         return false;
      }
   }
}
