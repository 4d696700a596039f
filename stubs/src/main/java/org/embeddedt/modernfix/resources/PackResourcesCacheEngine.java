// Stand-in for ModernFix (another mod), not its code: a tree of a pack's paths built by generation tasks in
// doGenerateCache, the shape PackResourcesCacheEngineTransformer routes through the project's fast path.
package org.embeddedt.modernfix.resources;

import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.server.packs.PackType;

public class PackResourcesCacheEngine {
    private static final ConcurrentHashMap<String, String> PATH_COMPONENT_INTERNER = new ConcurrentHashMap<>();
    private final Map<PackType, Path> rootPathsByType;
    private final List<Runnable> cacheGenerationTasks = new ArrayList<>();
    private final Node root = new Node();

    public PackResourcesCacheEngine(Map<PackType, Path> rootPathsByType) {
        this.rootPathsByType = rootPathsByType;
        root.children = new HashMap<>();
        rootPathsByType.forEach((type, path) -> {
            Node typeNode = new Node();
            root.children.put(type.getDirectory(), typeNode);
            cacheGenerationTasks.add(() -> walk(path.resolve(type.getDirectory()), typeNode));
        });
    }

    public void doGenerateCache() {
        Stopwatch watch = Stopwatch.createStarted();
        for (Runnable task : this.cacheGenerationTasks) {
            task.run();
        }
        watch.stop();
        this.root.optimize();
    }

    private static void walk(Path dir, Node typeNode) {
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            files.filter(Files::isRegularFile).forEach(file -> {
                Node cursor = typeNode;
                for (Path part : dir.relativize(file)) {
                    if (cursor.children == null) cursor.children = new HashMap<>();
                    cursor = cursor.children.computeIfAbsent(PATH_COMPONENT_INTERNER.computeIfAbsent(part.toString(), s -> s), s -> new Node());
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The node at the '/'-separated path below the root, or null. */
    public Node find(String path) {
        Node cursor = root;
        for (String part : path.split("/")) {
            cursor = cursor.children == null ? null : cursor.children.get(part);
            if (cursor == null) return null;
        }
        return cursor;
    }

    public static class Node {
        public Map<String, Node> children;

        public Node() {
        }

        /** Freezes the tree below this node. */
        public void optimize() {
            if (children == null) return;
            children.values().forEach(Node::optimize);
            children = Map.copyOf(children);
        }
    }
}
