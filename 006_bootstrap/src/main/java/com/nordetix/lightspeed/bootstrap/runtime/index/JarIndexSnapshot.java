/*
 * Builds, caches and restores per-archive resource indexes. resolve first checks the in-process
 * PENDING map, then bytes stored in StartupResourceImage. It recomputes which files and
 * directories the advertised predicate accepts and reuses a stored index only when that selection
 * matches exactly. Otherwise it scans the open JarFile, builds a fresh index keyed by a SHA-256
 * over the path, size, modification time and selected entry metadata, and queues exact results in
 * PENDING. flushPending later encodes each queued snapshot into a size-bounded binary form and
 * records it, so a later decode can restore it; static adders count restores and failures.
 */
package com.nordetix.lightspeed.bootstrap.runtime.index;

import com.nordetix.lightspeed.bootstrap.runtime.image.StartupResourceImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BiPredicate;
import java.util.jar.JarFile;

public final class JarIndexSnapshot {
    /**
     * Written as the first int by encode; decode rejects any other value before reading further.
     */
    private static final int FORMAT = 1;
    /**
     * 32 << 20 is 33,554,432 bytes, the cap the bounded stream in encode enforces on one encoded
     * snapshot.
     */
    private static final int MAX_BYTES = 32 << 20;
    private static final int MAX_ENTRIES = 1_000_000;
    /**
     * 1 << 18 is 262,144, the largest UTF-8 byte length writeString and readString accept for one
     * name.
     */
    private static final int MAX_STRING = 1 << 18;
    /**
     * Holds snapshots built during this run until flushPending persists them; resolve reads it
     * before stored bytes, so a repeat resolve of the same key can reuse the in-memory result.
     */
    private static final ConcurrentHashMap<String, JarIndexSnapshot> PENDING = new ConcurrentHashMap<>();
    private static final LongAdder RESTORED = new LongAdder();
    private static final LongAdder FAILURES = new LongAdder();

    /**
     * Non-null only for catalogs scanned from an archive; decoded snapshots leave it null and
     * carry only names, which is why select and selectedDirectories branch on it.
     */
    private final Entry[] files;
    private final String[] names;
    private final String[] directories;
    /**
     * Bit layout: bits 0 to fileCount-1 are files in catalog order, then bit fileCount+i is
     * directories[i].
     */
    private final BitSet accepted;
    private final JarResourceIndex index;

    private JarIndexSnapshot(Entry[] files, String[] names, String[] directories, BitSet accepted,
            JarResourceIndex index) {
        this.files = files;
        this.names = names;
        this.directories = directories;
        this.accepted = accepted;
        this.index = index;
    }

    static JarResourceIndex resolve(JarFile jar, String key, Path physical, long byteSize, long lastModified,
            BiPredicate<String, String> advertised) throws IOException {
        JarIndexSnapshot collected = PENDING.get(key);
        if (collected == null) {
            byte[] bytes = StartupResourceImage.jarIndex(key);
            if (bytes != null) {
                try {
                    // A decode failure is counted, the stored bytes are invalidated and collected
                    // stays null, so resolve falls back to scanning the archive.
                    collected = decode(bytes, physical.toAbsolutePath().normalize());
                } catch (IOException exception) {
                    FAILURES.increment();
                    StartupResourceImage.invalidateJarIndex(key);
                    System.err.println("[Lightspeed] Cannot restore JAR index " + physical + ": " + exception);
                }
            }
        }

        JarIndexSnapshot source = collected == null ? collect(jar) : collected;
        BitSet selected = source.select(advertised, ResourceMembershipIndex.normalize(physical.toString()));
        // An identical bit set means the predicate accepts exactly what the stored index was built
        // from, so it is returned without scanning the archive.
        if (collected != null && selected.equals(collected.accepted)) {
            RESTORED.increment();
            return collected.index;
        }

        // A decoded catalog has no CRC or size data to hash, so the archive is rescanned; the
        // check requires the same names in the same order and the same directories, because
        // selected was computed against the decoded positions and is reused with the full catalog.
        if (source.files == null) {
            JarIndexSnapshot full = collect(jar);
            if (source.names.length != full.files.length || !Arrays.equals(source.directories, full.directories)) {
                throw new IOException("JAR index catalog does not match the open archive");
            }
            for (int i = 0; i < source.names.length; i++) {
                if (!source.names[i].equals(full.files[i].name)) {
                    throw new IOException("JAR index catalog does not match the open archive");
                }
            }
            source = full;
        }
        JarResourceIndex built = source.build(physical, byteSize, lastModified, selected);
        // Only indexes that report isExact are queued for persistence; others are returned but
        // never cached.
        if (built.isExact()) {
            PENDING.put(key, new JarIndexSnapshot(source.files, source.names, source.directories, selected, built));
        }
        return built;
    }

    private static JarIndexSnapshot collect(JarFile jar) {
        ArrayList<Entry> entries = new ArrayList<>();
        Set<String> directories = new HashSet<>();
        // The root is always present as the empty string, so after sorting it is first, which
        // decode requires.
        directories.add("");
        jar.stream().forEach(entry -> {
            String name = ResourceMembershipIndex.normalize(entry.getName());
            JarResourceIndex.addDirectories(directories, name);
            if (!entry.isDirectory()) {
                entries.add(new Entry(name, entry.getCrc(), entry.getSize(), entry.getCompressedSize(),
                        entry.getMethod()));
            }
        });
        Entry[] files = entries.toArray(Entry[]::new);
        // Only files and directories are filled; select and build need nothing else from a freshly
        // collected snapshot.
        return new JarIndexSnapshot(files, null, directories.stream().sorted().toArray(String[]::new), null, null);
    }

    private BitSet select(BiPredicate<String, String> advertised, String physical) {
        int fileCount = files == null ? names.length : files.length;
        BitSet selected = new BitSet(fileCount + directories.length);
        // With no predicate every bit is set, for example 3 files and 2 directories set bits 0 to
        // 4.
        if (advertised == null) {
            selected.set(0, fileCount + directories.length);
            return selected;
        }
        for (int i = 0; i < fileCount; i++) {
            if (advertised.test(files == null ? names[i] : files[i].name, physical)) {
                selected.set(i);
            }
        }
        for (int i = 0; i < directories.length; i++) {
            String directory = directories[i];
            // The root is offered to the predicate as "/" rather than the empty string.
            if (advertised.test(directory.isEmpty() ? "/" : directory, physical)) {
                selected.set(fileCount + i);
            }
        }
        return selected;
    }

    private JarResourceIndex build(Path physical, long byteSize, long lastModified, BitSet selected) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
        Path normalized = physical.toAbsolutePath().normalize();
        // Each value is followed by a zero byte, so "ab" then "c" hashes differently from "a" then
        // "bc". File entries are hashed in catalog order and directories in sorted order.
        update(digest, normalized.toString());
        update(digest, byteSize + "\t" + lastModified);

        TreeSet<String> entryNames = new TreeSet<>();
        for (int i = 0; i < files.length; i++) {
            if (selected.get(i)) {
                Entry entry = files[i];
                entryNames.add(entry.name);
                update(digest, entry.name);
                update(digest, entry.crc + "\t" + entry.size + "\t" + entry.compressed + "\t" + entry.method);
            }
        }
        Set<String> selectedDirectories = selectedDirectories(selected);
        for (String directory : directories) {
            if (selectedDirectories.contains(directory)) {
                update(digest, "directory\0" + directory);
            }
        }
        // If the predicate rejected the root, the unsupported index is returned instead of an
        // index with a key.
        if (!selectedDirectories.contains("")) {
            return JarResourceIndex.unsupported();
        }
        // The boolean is true when some directories were filtered out; the key is the normalized
        // path, a tab, then the hex digest.
        return JarResourceIndex.create(entryNames, selectedDirectories,
                selectedDirectories.size() != directories.length, normalized + "\t"
                        + HexFormat.of().formatHex(digest.digest()), true);
    }

    private Set<String> selectedDirectories(BitSet selected) {
        HashSet<String> result = new HashSet<>();
        for (int i = 0; i < directories.length; i++) {
            if (selected.get((files == null ? names.length : files.length) + i)) {
                result.add(directories[i]);
            }
        }
        return result;
    }

    /**
     * Synchronized so flushes do not interleave. The two-argument remove drops an entry only if it
     * is still the same snapshot, so one replaced by a concurrent resolve stays queued; an entry
     * whose encode fails is counted and still removed.
     */
    public static synchronized void flushPending() {
        PENDING.forEach((key, snapshot) -> {
            try {
                byte[] bytes = snapshot.encode();
                StartupResourceImage.invalidateJarIndex(key);
                StartupResourceImage.recordJarIndex(key, bytes);
            } catch (IOException exception) {
                FAILURES.increment();
                System.err.println("[Lightspeed] Cannot persist JAR index: " + exception);
            }
            PENDING.remove(key, snapshot);
        });
    }

    public static long restored() {
        return RESTORED.sum();
    }

    public static long failures() {
        return FAILURES.sum();
    }

    private byte[] encode() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Counts bytes written and throws once the total would pass MAX_BYTES; the single-byte
        // write fails only when already exactly at the cap.
        OutputStream bounded = new OutputStream() {
            private int size;

            @Override
            public void write(int value) throws IOException {
                if (size == MAX_BYTES) {
                    throw new IOException("JAR index snapshot exceeds byte limit");
                }
                bytes.write(value);
                size++;
            }

            @Override
            public void write(byte[] data, int offset, int length) throws IOException {
                if (length > MAX_BYTES - size) {
                    throw new IOException("JAR index snapshot exceeds byte limit");
                }
                bytes.write(data, offset, length);
                size += length;
            }
        };
        // Layout: format, file count, then per file name, crc, size, compressed size and method,
        // then directory count and names, the mask, and the index's own data.
        try (DataOutputStream output = new DataOutputStream(bounded)) {
            output.writeInt(FORMAT);
            output.writeInt(files.length);
            String[] names = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                Entry entry = files[i];
                names[i] = entry.name;
                writeString(output, entry.name);
                output.writeLong(entry.crc);
                output.writeLong(entry.size);
                output.writeLong(entry.compressed);
                output.writeInt(entry.method);
            }
            output.writeInt(directories.length);
            for (String directory : directories) {
                writeString(output, directory);
            }
            // BitSet.toByteArray omits trailing zero bytes, so the mask can be shorter than one
            // bit per catalog slot; decode accepts any length up to that ceiling.
            byte[] mask = accepted.toByteArray();
            output.writeInt(mask.length);
            output.write(mask);
            index.writeSnapshot(output, names, accepted);
        }
        return bytes.toByteArray();
    }

    private static JarIndexSnapshot decode(byte[] data, Path physical) throws IOException {
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(data))) {
            if (input.readInt() != FORMAT) {
                throw new IOException("Unsupported JAR index snapshot format");
            }
            // The minimum of 32 bytes per file is a 4-byte length prefix plus 28 bytes of
            // metadata, so the array size is checked against the remaining data before allocation.
            int count = readCount(input, 32);
            String[] names = new String[count];
            for (int i = 0; i < count; i++) {
                names[i] = readString(input);
                if (!names[i].equals(ResourceMembershipIndex.normalize(names[i]))) {
                    throw new IOException("Non-normalized ZIP entry");
                }
                // crc, size, compressed size and method are not needed for a restored catalog
                input.skipNBytes(28);
            }
            // Each directory needs at least its 4-byte length prefix.
            int directoryCount = readCount(input, 4);
            String[] directories = new String[directoryCount];
            for (int i = 0; i < directoryCount; i++) {
                directories[i] = readString(input);
                if (!directories[i].equals(ResourceMembershipIndex.normalize(directories[i]))) {
                    throw new IOException("Non-normalized ZIP directory");
                }
                // The first directory must be the empty root and later ones strictly ascending and
                // ending in "/", matching collect's sorted output; strict order also rejects
                // duplicates.
                if (i == 0 ? !directories[i].isEmpty()
                        : directories[i - 1].compareTo(directories[i]) >= 0 || !directories[i].endsWith("/")) {
                    throw new IOException("Invalid ZIP directory order");
                }
            }
            if (directoryCount == 0) {
                throw new IOException("ZIP root directory is missing");
            }
            int maskLength = input.readInt();
            // For example 10 files and 3 directories allow at most (13 + 7) / 8 = 2 mask bytes.
            if (maskLength < 0 || maskLength > (count + directoryCount + 7) / 8 || maskLength > input.available()) {
                throw new IOException("Invalid ZIP selection size");
            }
            BitSet accepted = BitSet.valueOf(input.readNBytes(maskLength));
            // length() is the highest set bit plus one, so any bit past the last directory slot is
            // rejected.
            if (accepted.length() > count + directoryCount) {
                throw new IOException("ZIP selection outside catalog");
            }
            HashSet<String> selectedDirectories = new HashSet<>();
            for (int i = 0; i < directoryCount; i++) {
                if (accepted.get(count + i)) {
                    selectedDirectories.add(directories[i]);
                }
            }
            if (!selectedDirectories.contains("")) {
                throw new IOException("ZIP selection excludes root");
            }
            JarResourceIndex index = JarResourceIndex.readSnapshot(input, physical, names, accepted,
                    selectedDirectories, selectedDirectories.size() != directoryCount);
            // A ByteArrayInputStream reports exactly the unread byte count, so any leftover bytes
            // are detected here.
            if (input.available() != 0) {
                throw new IOException("Trailing JAR index data");
            }
            return new JarIndexSnapshot(null, names, directories, accepted, index);
        }
    }

    static int readCount(DataInputStream input, int minimumRecordBytes) throws IOException {
        int count = input.readInt();
        // Rejects negative counts, counts above MAX_ENTRIES, and counts that the remaining bytes
        // cannot hold at the given minimum record size.
        if (count < 0 || count > MAX_ENTRIES || count > input.available() / minimumRecordBytes) {
            throw new IOException("Invalid JAR index count");
        }
        return count;
    }

    static String readString(DataInputStream input) throws IOException {
        int length = input.readInt();
        if (length < 0 || length > MAX_STRING || length > input.available()) {
            throw new IOException("Invalid JAR index string");
        }
        byte[] bytes = input.readNBytes(length);
        String value = new String(bytes, StandardCharsets.UTF_8);
        // Decoding replaces malformed UTF-8 with replacement characters, so re-encoding and
        // comparing rejects any input that did not round-trip.
        if (!Arrays.equals(bytes, value.getBytes(StandardCharsets.UTF_8))) {
            throw new IOException("Invalid JAR index UTF-8");
        }
        return value;
    }

    static void writeString(DataOutputStream output, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // Uses the same MAX_STRING limit readString enforces, so anything written can be read
        // back.
        if (bytes.length > MAX_STRING) {
            throw new IOException("JAR index string exceeds limit");
        }
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    private static void update(MessageDigest digest, String value) {
        digest.update(value.getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
    }

    /**
     * Values come straight from the JarEntry; ZipEntry reports -1 for crc, sizes or method when
     * they are unknown.
     */
    private record Entry(String name, long crc, long size, long compressed, int method) {
    }
}
