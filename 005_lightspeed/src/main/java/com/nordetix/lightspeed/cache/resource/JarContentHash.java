package com.nordetix.lightspeed.cache.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SHA-256 of a file's bytes as hex. Each file is hashed once per size and modification time.
 */
public final class JarContentHash {
    private static final Map<Path, Hashed> HASHES = new ConcurrentHashMap<>();

    private JarContentHash() {
    }

    private record Hashed(long size, long modifiedMillis, String hash) {
    }

    public static String get(Path file) {
        try {
            BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
            long modified = attributes.lastModifiedTime().toMillis();
            Hashed known = HASHES.get(file);
            if (known != null && known.size() == attributes.size() && known.modifiedMillis() == modified) return known.hash();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new DigestInputStream(Files.newInputStream(file), digest)) {
                in.transferTo(java.io.OutputStream.nullOutputStream());
            }
            String hash = HexFormat.of().formatHex(digest.digest());
            HASHES.put(file, new Hashed(attributes.size(), modified, hash));
            return hash;
        } catch (IOException exception) {
            throw new UncheckedIOException("Cannot hash " + file, exception);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }
}
