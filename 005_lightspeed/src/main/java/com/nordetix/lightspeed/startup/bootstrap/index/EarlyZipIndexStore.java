package com.nordetix.lightspeed.startup.bootstrap.index;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes the early ZIP index cache file in its binary format.
 */
final class EarlyZipIndexStore {
    /**
     * File layout: magic, version and archive count as ints. Each archive is a key string, size
     * long, mtime long, entry count int and entry strings. A string is an int byte length followed
     * by UTF-8 bytes.
     */
    private static final int MAGIC = 0x4C535A32;
    /**
     * A version mismatch reads as a cache miss. The version is also part of the file names.
     */
    private static final int VERSION = 2;
    private static final String CACHE_RELATIVE_PATH = "lightspeed-cache/early-zip-index-v2.bin";
    private static final String TMP_RELATIVE_PATH = "lightspeed-cache/early-zip-index-v2.bin.tmp";

    private EarlyZipIndexStore() {
    }

    /** A cached archive: size, last-modified time, and its entry names. */
    record CachedArchive(long size, long mtimeMillis, String[] entries) {
    }

    static Path cachePath(Path instanceDirectory) {
        return instanceDirectory.resolve(CACHE_RELATIVE_PATH);
    }

    /** Loads the cached key→archive map; any problem just returns an empty map (cache miss). */
    static Map<String, CachedArchive> load(Path instanceDirectory) {
        Path file = cachePath(instanceDirectory);
        if (!Files.isRegularFile(file)) {
            return Map.of();
        } else {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file), 65536))) {
                if (in.readInt() != MAGIC) {
                    return Map.of();
                } else {
                    int version = in.readInt();
                    if (version != VERSION) {
                        return Map.of();
                    } else {
                        int count = in.readInt();
                        // A count of 0 is rejected as well; save never writes an empty snapshot.
                        // The upper bounds stop a corrupt header from driving huge allocations.
                        if (count <= 0 || count > 65536) {
                            return Map.of();
                        } else {
                            // Sized for the default 0.75 load factor so no rehash happens. For
                            // example, 300 archives gives a capacity of 401.
                            Map<String, CachedArchive> result = new HashMap<>(count * 4 / 3 + 1);
                            byte[] scratch = new byte[4096];
                            for (int i = 0; i < count; i++) {
                                String key = readString(in, scratch);
                                long size = in.readLong();
                                long mtime = in.readLong();
                                int entryCount = in.readInt();
                                if (entryCount < 0 || entryCount > 1000000) {
                                    // Any bad record discards the whole map; no partial result is
                                    // returned.
                                    return Map.of();
                                } else {
                                    String[] entries = entryCount == 0 ? new String[0] : new String[entryCount];
                                    for (int j = 0; j < entryCount; j++) {
                                        entries[j] = readString(in, scratch);
                                    }
                                    result.put(key, new CachedArchive(size, mtime, entries));
                                }
                            }
                            return result;
                        }
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                return Map.of();
            }
        }
    }

    /** Writes the snapshot via a tmp file + atomic rename. Best-effort; failures are ignored. */
    static void save(Path instanceDirectory, Map<String, CachedArchive> snapshot) {
        if (instanceDirectory != null && snapshot != null && !snapshot.isEmpty()) {
            Path target = cachePath(instanceDirectory);
            Path tmp = instanceDirectory.resolve(TMP_RELATIVE_PATH);
            try {
                Files.createDirectories(target.getParent());
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp), 65536))) {
                    out.writeInt(MAGIC);
                    out.writeInt(VERSION);
                    // Counts only the records the loop writes, so the file reads back whole.
                    out.writeInt((int) snapshot.values().stream()
                            .filter(value -> value != null && value.entries() != null).count());
                    for (Map.Entry<String, CachedArchive> entry : snapshot.entrySet()) {
                        CachedArchive value = entry.getValue();
                        if (value != null && value.entries() != null) {
                            writeString(out, entry.getKey());
                            out.writeLong(value.size());
                            out.writeLong(value.mtimeMillis());
                            String[] entries = value.entries();
                            out.writeInt(entries.length);
                            for (String eName : entries) {
                                writeString(out, eName);
                            }
                        }
                    }
                }
                // The tmp file is fully written and closed before the move. When atomic moves are
                // unsupported, a plain replacing move is used.
                try {
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException ignored) {
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException ignored) {
                // On failure the tmp file is removed and the existing target is left in place.
                try {
                    Files.deleteIfExists(tmp);
                } catch (IOException ignoredTmp) {
                }
            }
        }
    }

    private static String readString(DataInputStream in, byte[] scratch) throws IOException {
        int len = in.readInt();
        if (len == 0) {
            return "";
        } else if (len < 0 || len > 1048576) {
            throw new IOException("Corrupt string length in early-zip index: " + len);
        } else if (len <= scratch.length) {
            in.readFully(scratch, 0, len);
            return new String(scratch, 0, len, StandardCharsets.UTF_8);
        } else {
            byte[] bytes = in.readNBytes(len);
            if (bytes.length != len) {
                throw new IOException("Truncated early-zip index string");
            } else {
                return new String(bytes, StandardCharsets.UTF_8);
            }
        }
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        // An empty string is written as length 0 only, which readString maps back to "".
        if (bytes.length > 0) {
            out.write(bytes);
        }
    }
}
