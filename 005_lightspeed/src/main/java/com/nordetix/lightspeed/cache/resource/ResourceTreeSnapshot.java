/*
 * Lists every directory and every accepted file under a root as slash-separated paths relative to
 * that root, in the order Files.walkFileTree visits them, and returns them as an unmodifiable
 * list.
 */
package com.nordetix.lightspeed.cache.resource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

public final class ResourceTreeSnapshot {

    private ResourceTreeSnapshot() {
    }

    public static List<String> read(Path root, BiPredicate<Path, BasicFileAttributes> includeFile) {
        List<String> paths = new ArrayList<>();
        String separator = root.getFileSystem().getSeparator();

        try {
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes ignored) {
                    // Directories get a trailing slash, and the root itself relativizes to an
                    // empty path recorded as "/", so a root holding a/b.txt yields "/", "a/",
                    // "a/b.txt".
                    paths.add(root.relativize(directory).toString().replace(separator, "/") + "/");
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
                    // Only files that pass includeFile are listed, while every visited directory
                    // is listed.
                    if (includeFile.test(file, attributes)) {
                        paths.add(root.relativize(file).toString().replace(separator, "/"));
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exception) throws IOException {
                    // A missing root ends the walk before anything is gathered, so the result is
                    // an empty list; any other failure aborts indexing.
                    if (file.equals(root) && exception instanceof NoSuchFileException) {
                        return FileVisitResult.TERMINATE;
                    }
                    throw exception;
                }
            });
            return List.copyOf(paths);
        } catch (IOException exception) {
            // Failures surface unchecked, keeping the cause and naming the root.
            throw new UncheckedIOException("Cannot index resource tree " + root, exception);
        }
    }
}
