/*
 * Holds static path checks for resource indexing: error explains why a resource path is rejected,
 * and includeFile decides which walked files enter an index.
 */
package com.nordetix.lightspeed.cache.resource;

import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Optional;

import net.minecraft.FileUtil;
import net.minecraft.SharedConstants;

public final class ResourcePathRules {

    private ResourcePathRules() {
    }

    /**
     * Returns the message of the decomposition error FileUtil reports, or empty when the path
     * decomposes cleanly.
     */
    public static Optional<String> error(String path) {
        return FileUtil.decomposePath(path)
                .error()
                .map(error -> error.message());
    }

    /**
     * Only regular files are indexed. ".ds_store" is rejected case-insensitively, and only while
     * running in an IDE.
     */
    public static boolean includeFile(Path file, BasicFileAttributes attributes) {
        return attributes.isRegularFile()
                && (!SharedConstants.IS_RUNNING_IN_IDE
                || !file.getFileName().toString().equalsIgnoreCase(".ds_store"));
    }
}
