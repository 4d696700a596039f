/*
 * Locates the JAR holding the bootstrap classes. It turns the code source URL into a Path, unwraps
 * a union filesystem to its primary path, and makes the result absolute and normalized. A location
 * that is not a regular file, or that is a malformed URI, stops startup with
 * IllegalStateException.
 */
package com.nordetix.lightspeed.startup.bootstrap;

import cpw.mods.niofs.union.UnionFileSystem;

import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class BootstrapLocation {
    private BootstrapLocation() {
    }

    public static Path owner() {
        try {
            Path path = Path.of(BootstrapLocation.class
                    .getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI());
            if (path.getFileSystem() instanceof UnionFileSystem union) path = union.getPrimaryPath();
            path = path.toAbsolutePath().normalize();
            // A directory, such as classes run from an unpacked build output, is rejected here.
            if (!Files.isRegularFile(path)) {
                throw new IllegalStateException("Early bootstrap requires a packaged Lightspeed JAR: " + path);
            }
            return path;
        } catch (URISyntaxException exception) {
            throw new IllegalStateException("Cannot resolve the Lightspeed service JAR", exception);
        }
    }
}
