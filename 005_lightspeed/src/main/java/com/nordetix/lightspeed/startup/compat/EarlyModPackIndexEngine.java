/*
 * Builds and serves per-archive resource indexes for mod jars: it turns a flat list of entry names
 * into per-namespace path indexes for assets/ and data/, plus root files and directory prefixes,
 * and caches results through ModPackIndexStore. Entry names come from a preindexed registry
 * published in system properties when present, or else from reading the jar. ModPackIndex answers
 * existence checks from memory and opens entries either through a FileChannel reader that parses
 * the central directory itself or, when that reader cannot serve an entry, through a shared
 * ZipFile. Both readers are reference counted so closeArchive can retire them while reads are
 * still in progress; the last holder closes the file.
 */
package com.nordetix.lightspeed.startup.compat;

import com.nordetix.lightspeed.cache.resource.ResourcePathIndex;
import com.nordetix.lightspeed.startup.bootstrap.index.EarlyZipResourceIndex;

import cpw.mods.niofs.union.UnionFileSystem;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.server.packs.PackType;

public final class EarlyModPackIndexEngine {

    /**
     * Largest compressed or uncompressed size the channel reader will hold in memory; larger
     * entries are left out of its map and are read through ZipFile instead.
     */
    private static final int MAX_LOCKFREE_ENTRY_BYTES = 16 * 1024 * 1024;

    private static final int EOCD_SIG = 0x06054b50;
    private static final int CD_ENTRY_SIG = 0x02014b50;
    private static final int LOC_HEADER_SIG = 0x04034b50;
    private static final int UTF8_FLAG = 0x0800;
    /**
     * A ZIP end record is 22 bytes followed by a comment of at most 65535 bytes, so the record
     * must start within this many bytes of the file end.
     */
    private static final int MAX_EOCD_SEARCH = 22 + 65535;
    /**
     * Central directories larger than this make the channel reader refuse the archive, which then
     * marks the channel path unavailable for that index.
     */
    private static final int MAX_CD_BYTES = 64 * 1024 * 1024;

    private EarlyModPackIndexEngine() {}

    /**
     * Listing of one archive's entries, grouped by pack type and namespace, together with lazily
     * opened readers for the archive's bytes. The maps and sets come from buildFromUnionRoot; the
     * reader fields are created on first read and reset by closeArchive.
     */
    public static final class ModPackIndex {
        final Path archivePath;
        final Set<String> clientNamespaces;
        final Set<String> serverNamespaces;
        /**
         * Set when any entry starts with data/, even one that failed namespace or path validation;
         * namespaces uses it to tell an archive with no data folder from one whose data folder
         * yielded no valid paths.
         */
        final boolean hasServerEntries;
        final java.util.Map<String, ResourcePathIndex> clientPaths;
        final java.util.Map<String, ResourcePathIndex> serverPaths;
        /**
         * Null when empty. Holds every entry not filed under a namespace, including assets/ or
         * data/ entries rejected by validation.
         */
        final ObjectOpenHashSet<String> rootFiles;
        /**
         * Null when empty. Every ancestor directory of every entry, without a trailing slash, for
         * example assets and assets/mymod for assets/mymod/a.json.
         */
        final ObjectOpenHashSet<String> directoryPrefixes;

        /**
         * Written only under the instance lock and read without it; volatile lets the unlocked
         * fast paths see a published reader. channelUnavailable, once true, is never cleared, so a
         * failed open sends all later reads to ZipFile.
         */
        private volatile SharedZipHandle zipHandle;
        private volatile LockFreeArchive channelArchive;
        private volatile boolean channelUnavailable;

        ModPackIndex(
                Path archivePath,
                Set<String> clientNamespaces,
                Set<String> serverNamespaces,
                boolean hasServerEntries,
                java.util.Map<String, ResourcePathIndex> clientPaths,
                java.util.Map<String, ResourcePathIndex> serverPaths,
                ObjectOpenHashSet<String> rootFiles,
                ObjectOpenHashSet<String> directoryPrefixes) {
            this.archivePath = archivePath;
            this.clientNamespaces = clientNamespaces;
            this.serverNamespaces = serverNamespaces;
            this.hasServerEntries = hasServerEntries;
            this.clientPaths = clientPaths;
            this.serverPaths = serverPaths;
            this.rootFiles = rootFiles;
            this.directoryPrefixes = directoryPrefixes;
        }

        /**
         * Returns null rather than an empty set for SERVER_DATA when no data/ entry exists, and
         * for any other pack type.
         */
        public java.util.Set<String> namespaces(net.minecraft.server.packs.PackType type) {
            if (type == net.minecraft.server.packs.PackType.CLIENT_RESOURCES) {
                return clientNamespaces;
            }
            if (type == net.minecraft.server.packs.PackType.SERVER_DATA) {
                return hasServerEntries ? serverNamespaces : null;
            }
            return null;
        }

        /**
         * Answers from the in-memory index only; the archive is never opened. relativePath is the
         * part after the namespace folder, e.g. textures/a.png for assets/mymod/textures/a.png.
         */
        public boolean contains(net.minecraft.server.packs.PackType type, String namespace, String relativePath) {
            java.util.Map<String, ResourcePathIndex> byNs =
                    type == net.minecraft.server.packs.PackType.CLIENT_RESOURCES ? clientPaths
                            : (type == net.minecraft.server.packs.PackType.SERVER_DATA ? serverPaths : null);
            if (byNs == null || byNs.isEmpty()) return false;
            ResourcePathIndex index = byNs.get(namespace);
            return index != null && index.contains(relativePath);
        }

        public ResourcePathIndex pathIndex(net.minecraft.server.packs.PackType type, String namespace) {
            java.util.Map<String, ResourcePathIndex> byNs =
                    type == net.minecraft.server.packs.PackType.CLIENT_RESOURCES ? clientPaths
                            : (type == net.minecraft.server.packs.PackType.SERVER_DATA ? serverPaths : null);
            return byNs == null ? null : byNs.get(namespace);
        }

        /**
         * Tries the channel reader first, which yields a fully read in-memory stream, then
         * ZipFile, whose stream keeps a hold on the shared handle until the caller closes it.
         * Returns null for a missing or directory entry; an IOException from either reader reaches
         * the caller.
         */
        public java.io.InputStream openEntryStream(String entryName) throws IOException {
            if (archivePath == null || entryName == null || entryName.isEmpty()) return null;

            LockFreeArchive channelArchive = acquireLockFreeArchive();
            if (channelArchive != null) {
                try {
                    EntryLocation loc = channelArchive.entries.get(entryName);
                    // A name missing from the channel map (entries over 16 MiB, encrypted ones,
                    // class files), sizes out of range, methods other than stored (0) and deflate
                    // (8), and a null from readEntryBytes all fall through to ZipFile. The channel
                    // hold is released first in every case.
                    if (loc == null || loc.uncompSize < 0 || loc.uncompSize > MAX_LOCKFREE_ENTRY_BYTES
                            || loc.compSize < 0 || loc.compSize > MAX_LOCKFREE_ENTRY_BYTES
                            || (loc.method != ZipEntry.STORED && loc.method != ZipEntry.DEFLATED)) {
                        // Fall through to ZipFile.
                    } else {
                        byte[] data = channelArchive.readEntryBytes(loc);
                        if (data != null) return new ByteArrayInputStream(data);
                    }
                } finally {
                    channelArchive.release();
                }
            }

            SharedZipHandle handle = acquireZipHandle();
            if (handle == null) return null;

            // Ownership of the hold passes to the returned stream only once it is built; any
            // earlier return or exception releases it here so the handle's count does not stay
            // raised and keep the file from closing.
            boolean transferred = false;
            try {
                ZipEntry entry = handle.zip.getEntry(entryName);
                if (entry == null || entry.isDirectory()) return null;
                InputStream stream = handle.zip.getInputStream(entry);
                if (stream == null) return null;
                TrackedZipEntryStream trackedStream = new TrackedZipEntryStream(stream, handle);
                transferred = true;
                return trackedStream;
            } finally {
                if (!transferred) {
                    handle.release();
                }
            }
        }

        /**
         * Clears each field before retiring so later reads open a fresh reader, while readers
         * already held stay open until their last release closes them. channelUnavailable is left
         * as it is.
         */
        public void closeArchive() {
            LockFreeArchive archive = channelArchive;
            if (archive != null) {
                channelArchive = null;
                archive.retire();
            }
            SharedZipHandle current = zipHandle;
            if (current != null) {
                zipHandle = null;
                current.retire();
            }
        }

        /**
         * Opens and parses the channel reader ahead of the first read, then drops the hold at
         * once; the reader stays cached in channelArchive.
         */
        void prewarmArchive() {
            if (channelUnavailable || channelArchive != null || archivePath == null) return;
            LockFreeArchive archive = acquireLockFreeArchive();
            if (archive != null) archive.release();
        }

        /**
         * Double-checked: the unlocked path takes a hold on the cached reader; under the lock it
         * checks again, then opens a new one. A cached reader that has been retired refuses
         * tryAcquire, which leads here to replace it. An archive the reader cannot parse, or any
         * open error, marks the channel unavailable for good.
         */
        private LockFreeArchive acquireLockFreeArchive() {
            if (channelUnavailable) return null;

            LockFreeArchive current = channelArchive;
            if (current != null && current.tryAcquire()) return current;

            synchronized (this) {
                if (channelUnavailable) return null;

                current = channelArchive;
                if (current != null && current.tryAcquire()) return current;

                try {
                    LockFreeArchive opened = LockFreeArchive.open(archivePath);
                    if (opened == null) {
                        channelUnavailable = true;
                        return null;
                    }
                    // A new reader has no holders and is not retired, so this acquire is expected
                    // to succeed; if it does not, the reader is retired so its channel gets
                    // closed.
                    if (!opened.tryAcquire()) {
                        opened.retire();
                        return null;
                    }
                    channelArchive = opened;
                    return opened;
                } catch (IOException | RuntimeException e) {
                    channelUnavailable = true;
                    return null;
                }
            }
        }

        /**
         * Same pattern for ZipFile: reuse the cached handle if it accepts a hold, otherwise open a
         * new ZipFile under the lock and publish it. Returns null only after two attempts in which
         * a new handle refuses a hold; an IOException from opening the ZipFile reaches the caller.
         */
        private SharedZipHandle acquireZipHandle() throws IOException {
            for (int attempt = 0; attempt < 2; attempt++) {
                SharedZipHandle current = zipHandle;
                if (current != null && current.tryAcquire()) return current;

                synchronized (this) {
                    current = zipHandle;
                    if (current != null && current.tryAcquire()) return current;

                    current = new SharedZipHandle(new ZipFile(archivePath.toFile()));
                    if (!current.tryAcquire()) {
                        current.retire();
                        continue;
                    }
                    zipHandle = current;
                    return current;
                }
            }
            return null;
        }

        /**
         * Returns 1 for a known file, 0 for an unknown path, and -1 when any part is null, empty,
         * . or .., contains a slash or backslash, or the joined path is a directory. For parts
         * assets, mymod, textures, a.png it checks textures/a.png in the mymod client index, then
         * assets/mymod/textures/a.png in rootFiles and directoryPrefixes.
         */
        public int checkRoot(final String[] parts) {
            if (parts == null || parts.length == 0) return -1;
            for (String part : parts) {
                if (part == null || part.isEmpty() || ".".equals(part) || "..".equals(part)
                        || part.indexOf('/') >= 0 || part.indexOf('\\') >= 0) {
                    return -1;
                }
            }
            if (parts.length >= 3) {
                final String head = parts[0];
                final net.minecraft.server.packs.PackType type =
                        "assets".equals(head) ? net.minecraft.server.packs.PackType.CLIENT_RESOURCES :
                        "data".equals(head) ? net.minecraft.server.packs.PackType.SERVER_DATA : null;
                if (type != null) {
                    final String rel = EarlyModPackIndexEngine.joinSubpath(parts, 2);
                    if (contains(type, parts[1], rel)) return 1;
                    // Entries under assets/ or data/ that failed validation were stored as root
                    // files, so the full path is tried there too.
                    final String full = EarlyModPackIndexEngine.joinSubpath(parts, 0);
                    if (rootFiles != null && rootFiles.contains(full)) return 1;
                    return (directoryPrefixes != null && directoryPrefixes.contains(full)) ? -1 : 0;
                }
            }
            // Paths shorter than three parts, or outside assets/ and data/, can only be root files
            // or directories.
            final String full = EarlyModPackIndexEngine.joinSubpath(parts, 0);
            if (rootFiles != null && rootFiles.contains(full)) return 1;
            return (directoryPrefixes != null && directoryPrefixes.contains(full)) ? -1 : 0;
        }
    }

    /**
     * Raw deflate (nowrap) matches ZIP entry data, which has no zlib header; one Inflater per
     * thread is reused and reset per entry so concurrent reads never share one.
     */
    private static final ThreadLocal<Inflater> INFLATER_LOCAL =
            ThreadLocal.withInitial(() -> new Inflater(true));

    /**
     * Location and sizes of one central directory entry; both sizes are at most
     * MAX_LOCKFREE_ENTRY_BYTES, so they fit in int.
     */
    private record EntryLocation(long locOffset, int compSize, int uncompSize, short method) {}

    /**
     * Reads stored and deflated entries with positional FileChannel reads, which use no shared
     * file position, so many threads can read one open channel without locking.
     */
    private static final class LockFreeArchive {
        private final FileChannel channel;
        private final long fileSize;
        private final Object2ObjectOpenHashMap<String, EntryLocation> entries;
        /**
         * Low bits count current holders and RETIRED_BIT marks retirement. With two holders state
         * is 2; retire makes it 0x40000002; the two releases bring it to 0x40000001 and then
         * 0x40000000, which equals RETIRED_BIT and closes the channel.
         */
        private final AtomicInteger state = new AtomicInteger();

        private static final int RETIRED_BIT = 0x4000_0000;

        private LockFreeArchive(FileChannel channel, long fileSize,
                                Object2ObjectOpenHashMap<String, EntryLocation> entries) {
            this.channel = channel;
            this.fileSize = fileSize;
            this.entries = entries;
        }

        /**
         * Returns null when the file is too small, has no end record whose comment runs exactly to
         * the end of file, uses ZIP64 marker values, has an out-of-range central directory, or has
         * an entry without the central signature. The channel is closed on every path that does
         * not return a reader.
         */
        private static LockFreeArchive open(Path path) throws IOException {
            FileChannel channel = FileChannel.open(path, StandardOpenOption.READ);
            boolean success = false;
            try {
                long fileSize = channel.size();
                if (fileSize < 22) return null;
                final int tailLen = (int) Math.min(fileSize, MAX_EOCD_SEARCH);
                final long tailStart = fileSize - tailLen;
                final ByteBuffer tail = ByteBuffer.allocate(tailLen).order(ByteOrder.LITTLE_ENDIAN);
                readChannelFully(channel, tailStart, tail);

                int eocdRel = -1;
                // Scans backward so the last signature is found first; requiring the comment
                // length to reach the file end rejects signature bytes that happen to occur inside
                // the comment or entry data.
                for (int i = tailLen - 22; i >= 0; i--) {
                    if (tail.getInt(i) == EOCD_SIG) {
                        final int commentLen = tail.getShort(i + 20) & 0xFFFF;
                        if (i + 22 + commentLen == tailLen) { eocdRel = i; break; }
                    }
                }
                if (eocdRel < 0) return null;

                final int totalEntries16 = tail.getShort(eocdRel + 10) & 0xFFFF;
                final long cdSize = Integer.toUnsignedLong(tail.getInt(eocdRel + 12));
                final long cdOffset = Integer.toUnsignedLong(tail.getInt(eocdRel + 16));

                // All-ones values mean the real numbers live in ZIP64 records, which this reader
                // does not parse.
                if (totalEntries16 == 0xFFFF || cdSize == 0xFFFFFFFFL || cdOffset == 0xFFFFFFFFL) return null;
                if (cdSize < 0 || cdSize > MAX_CD_BYTES || cdOffset < 0
                        || (cdOffset + cdSize) > fileSize) return null;

                final byte[] cdBytes = new byte[(int) cdSize];
                readChannelFully(channel, cdOffset, ByteBuffer.wrap(cdBytes));
                final ByteBuffer cdBuf = ByteBuffer.wrap(cdBytes).order(ByteOrder.LITTLE_ENDIAN);

                final Object2ObjectOpenHashMap<String, EntryLocation> map =
                        new Object2ObjectOpenHashMap<>(Math.max(16, totalEntries16));

                int pos = 0;
                // Each central entry has a 46-byte fixed part followed by name, extra field and
                // comment; the loop stops when fewer than 46 bytes remain.
                while (pos + 46 <= cdBytes.length) {
                    if (cdBuf.getInt(pos) != CD_ENTRY_SIG) return null;
                    final int flags = cdBuf.getShort(pos + 8) & 0xFFFF;
                    final int method = cdBuf.getShort(pos + 10) & 0xFFFF;
                    final long compSize = Integer.toUnsignedLong(cdBuf.getInt(pos + 20));
                    final long uncompSize = Integer.toUnsignedLong(cdBuf.getInt(pos + 24));
                    final int nameLen = cdBuf.getShort(pos + 28) & 0xFFFF;
                    final int extraLen = cdBuf.getShort(pos + 30) & 0xFFFF;
                    final int commentLen = cdBuf.getShort(pos + 32) & 0xFFFF;
                    final long locOffset = Integer.toUnsignedLong(cdBuf.getInt(pos + 42));

                    final int nameOff = pos + 46;
                    // pos is advanced before any skip below, so continue moves straight to the
                    // next entry.
                    pos = nameOff + nameLen + extraLen + commentLen;

                    // Skipped names are directories, class files, encrypted entries (flag bit 0)
                    // and entries over the size cap; openEntryStream finds no location for them
                    // and uses ZipFile.
                    if (nameLen <= 0 || nameOff + nameLen > cdBytes.length) continue;
                    if (cdBytes[nameOff + nameLen - 1] == '/') continue;

                    if (endsWithClass(cdBytes, nameOff, nameLen)) continue;
                    if ((flags & 0x0001) != 0) continue;
                    if (compSize > MAX_LOCKFREE_ENTRY_BYTES || uncompSize > MAX_LOCKFREE_ENTRY_BYTES) continue;

                    // Bit 11 of the flags marks a UTF-8 name; otherwise names are decoded byte for
                    // byte as ISO-8859-1.
                    final Charset cs = (flags & UTF8_FLAG) != 0 ? StandardCharsets.UTF_8
                            : StandardCharsets.ISO_8859_1;
                    final String name = new String(cdBytes, nameOff, nameLen, cs);
                    // A name that appears twice keeps the later entry's location.
                    map.put(name, new EntryLocation(locOffset, (int) compSize,
                            (int) uncompSize, (short) method));
                }
                success = true;
                return new LockFreeArchive(channel, fileSize, map);
            } finally {
                if (!success) {
                    try { channel.close(); } catch (IOException ignored) {}
                }
            }
        }

        private static boolean endsWithClass(byte[] buf, int off, int len) {
            return len > 6 && buf[off + len - 6] == '.' && buf[off + len - 5] == 'c'
                    && buf[off + len - 4] == 'l' && buf[off + len - 3] == 'a'
                    && buf[off + len - 2] == 's' && buf[off + len - 1] == 's';
        }

        /**
         * Spins on compareAndSet to add a holder unless the retired bit is set.
         */
        private boolean tryAcquire() {
            while (true) {
                int s = state.get();
                if ((s & RETIRED_BIT) != 0) return false;
                if (state.compareAndSet(s, s + 1)) return true;
            }
        }

        /**
         * Each call must match a successful tryAcquire; the channel closes only when this was the
         * last holder of a retired reader.
         */
        private void release() {
            int after = state.decrementAndGet();
            if (after == RETIRED_BIT) {
                closeQuietly();
            }
        }

        /**
         * Sets the retired bit once; a second call returns at once. Closes immediately when no
         * holders remain, otherwise the last release does.
         */
        private void retire() {
            while (true) {
                int s = state.get();
                if ((s & RETIRED_BIT) != 0) return;
                int next = s | RETIRED_BIT;
                if (state.compareAndSet(s, next)) {
                    if (next == RETIRED_BIT) closeQuietly();
                    return;
                }
            }
        }

        /**
         * The local header's name and extra lengths can differ from the central directory's, so
         * the data offset is computed from the 30-byte local header itself. Returns null on a bad
         * signature, data past the end of file, an unsupported method, a truncated or invalid
         * deflate stream, or a size mismatch.
         */
        private byte[] readEntryBytes(EntryLocation loc) throws IOException {
            if (loc.locOffset + 30 > fileSize) return null;

            final ByteBuffer locBuf = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN);
            readChannelFully(channel, loc.locOffset, locBuf);
            if (locBuf.getInt(0) != LOC_HEADER_SIG) return null;

            final int locNameLen = locBuf.getShort(26) & 0xFFFF;
            final int locExtraLen = locBuf.getShort(28) & 0xFFFF;
            final long dataOffset = loc.locOffset + 30 + locNameLen + locExtraLen;

            if (dataOffset + loc.compSize > fileSize) return null;

            final byte[] raw = new byte[loc.compSize];
            readChannelFully(channel, dataOffset, ByteBuffer.wrap(raw));

            if (loc.method == ZipEntry.STORED) return raw;
            if (loc.method != ZipEntry.DEFLATED) return null;

            final Inflater inflater = INFLATER_LOCAL.get();
            inflater.reset();
            inflater.setInput(raw);
            final byte[] out = new byte[loc.uncompSize];
            int offset = 0;
            try {
                // inflate returning 0 with needsInput means the compressed bytes ran out before
                // the stream ended; a 0 for any other reason ends the loop and the size check
                // decides.
                while (!inflater.finished() && offset < out.length) {
                    final int n = inflater.inflate(out, offset, out.length - offset);
                    if (n == 0) {
                        if (inflater.needsInput() || inflater.needsDictionary()) return null;
                        break;
                    }
                    offset += n;
                }
                // Rejects a deflate stream that finishes short of the recorded uncompressed size.
                if (offset != loc.uncompSize) return null;
                return out;
            } catch (final DataFormatException e) {
                return null;
            }
        }

        /**
         * FileChannel.read at a position may return fewer bytes than asked, so it repeats until
         * the buffer is full; -1 before that means the file is shorter than expected.
         */
        private static void readChannelFully(FileChannel ch, long pos, ByteBuffer dst) throws IOException {
            long p = pos;
            while (dst.hasRemaining()) {
                final int n = ch.read(dst, p);
                if (n < 0) throw new IOException("Unexpected EOF at " + p);
                p += n;
            }
        }

        private void closeQuietly() {
            try { channel.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Reference-counted ZipFile shared by all streams from one index. Counters are guarded by the
     * instance lock, and the file is closed outside the lock once, by whichever of retire or the
     * last release sees retired with zero streams.
     */
    private static final class SharedZipHandle {
        private final ZipFile zip;
        private int activeStreams;
        private boolean retired;
        private boolean closed;

        private SharedZipHandle(final ZipFile zip) {
            this.zip = zip;
        }

        private synchronized boolean tryAcquire() {
            if (retired || closed) {
                return false;
            }
            activeStreams++;
            return true;
        }

        private void release() {
            boolean shouldClose = false;
            synchronized (this) {
                // The guard keeps the count from going negative on an extra release.
                if (activeStreams > 0) {
                    activeStreams--;
                }
                if (retired && !closed && activeStreams == 0) {
                    closed = true;
                    shouldClose = true;
                }
            }
            if (shouldClose) {
                closeQuietly();
            }
        }

        private void retire() {
            boolean shouldClose = false;
            synchronized (this) {
                retired = true;
                if (!closed && activeStreams == 0) {
                    closed = true;
                    shouldClose = true;
                }
            }
            if (shouldClose) {
                closeQuietly();
            }
        }

        private void closeQuietly() {
            try {
                this.zip.close();
            } catch (final IOException ignored) {
            }
        }
    }

    /**
     * Stream over one ZipFile entry that holds a count on the shared handle until closed.
     */
    private static final class TrackedZipEntryStream extends FilterInputStream {
        private final SharedZipHandle handle;
        private final AtomicBoolean released = new AtomicBoolean();

        private TrackedZipEntryStream(final InputStream in, final SharedZipHandle handle) {
            super(in);
            this.handle = handle;
        }

        /**
         * These delegate straight to the wrapped stream so its own bulk implementations run
         * instead of InputStream's generic read loops inherited through FilterInputStream.
         */
        @Override
        public byte[] readAllBytes() throws IOException {
            return this.in.readAllBytes();
        }

        @Override
        public byte[] readNBytes(final int len) throws IOException {
            return this.in.readNBytes(len);
        }

        @Override
        public long transferTo(final OutputStream out) throws IOException {
            return this.in.transferTo(out);
        }

        /**
         * The flag makes release happen once even if close is called again, and finally releases
         * even when closing the wrapped stream throws.
         */
        @Override
        public void close() throws IOException {
            try {
                super.close();
            } finally {
                if (this.released.compareAndSet(false, true)) {
                    this.handle.release();
                }
            }
        }
    }

    public static void preloadIndexStoreAsync() { ModPackIndexStore.preloadAsync(); }

    public static void flushCacheAsync() { ModPackIndexStore.flushAsync(); }

    /**
     * Clears the shared preindexed registry, then asks the index store to flush and release.
     */
    public static void finishStartup() {
        EarlyZipResourceIndex.clearSharedRegistry();
        ModPackIndexStore.flushAndReleaseAsync();
    }

    /**
     * Returns a cached index for unfiltered requests; filtered requests rebuild from raw entry
     * names kept by the store, or from the preindexed registry or the jar. Each entry passing the
     * filter adds its ancestor directories, goes to the client or server namespace lists if it is
     * a valid assets/ns/path or data/ns/path, and otherwise becomes a root file. Returns null when
     * no entry list can be obtained.
     */
    public static ModPackIndex buildFromUnionRoot(final Path diskPath, final Predicate<String> fsFilter) {
        if (diskPath == null) return null;
        final boolean hasFilter = fsFilter != null;
        if (!hasFilter) {
            final ModPackIndex cached = ModPackIndexStore.tryGetUnfiltered(diskPath);
            if (cached != null) return cached;
        }

        String[] allEntries = hasFilter ? ModPackIndexStore.rawEntries(diskPath) : null;
        if (allEntries == null) allEntries = lookupOrReadEntries(diskPath);
        if (allEntries == null) return null;

        final java.util.Map<String, java.util.List<String>> clientLists = new Object2ObjectOpenHashMap<>(4);
        final java.util.Map<String, java.util.List<String>> serverLists = new Object2ObjectOpenHashMap<>(4);
        final ObjectOpenHashSet<String> rootFiles = new ObjectOpenHashSet<>(8);
        // Capacity is a quarter of the entry count, clamped to 16..1024; for 2000 entries that is
        // 500.
        final ObjectOpenHashSet<String> dirPrefixes =
                new ObjectOpenHashSet<>(Math.min(1024, Math.max(16, allEntries.length >>> 2)));

        boolean hasServerEntries = false;
        String lastDir = null;

        for (final String entry : allEntries) {
            if (fsFilter != null && !fsFilter.test(entry)) continue;

            final int lastSlash = entry.lastIndexOf('/');
            // Consecutive entries in one directory skip prefix work: after assets/mod/a.json sets
            // lastDir to assets/mod, assets/mod/b.json has the same slash position and matching
            // prefix, so nothing is added. Entries with no slash or only a leading slash add
            // nothing.
            if (lastSlash > 0 && (lastDir == null || lastDir.length() != lastSlash
                    || !entry.regionMatches(0, lastDir, 0, lastSlash))) {
                lastDir = addDirectoryPrefixes(dirPrefixes, entry, lastSlash);
            }

            boolean classified;
            if (entry.startsWith("assets/")) {
                classified = collectNamespacedEntry(entry, "assets/".length(), clientLists);
            } else if (entry.startsWith("data/")) {
                // Set before validation, so an archive whose only data/ entries are invalid still
                // reports server entries.
                hasServerEntries = true;
                classified = collectNamespacedEntry(entry, "data/".length(), serverLists);
            } else {
                classified = false;
            }
            if (!classified) {
                rootFiles.add(entry);
            }
        }

        final java.util.Map<String, ResourcePathIndex> clientPaths = toIndexMap(clientLists);
        final java.util.Map<String, ResourcePathIndex> serverPaths = toIndexMap(serverLists);

        final ModPackIndex built = new ModPackIndex(
                diskPath,
                clientPaths.isEmpty() ? java.util.Set.of() : Collections.unmodifiableSet(clientPaths.keySet()),
                serverPaths.isEmpty() ? java.util.Set.of() : Collections.unmodifiableSet(serverPaths.keySet()),
                hasServerEntries,
                clientPaths, serverPaths,
                rootFiles.isEmpty() ? null : rootFiles,
                dirPrefixes.isEmpty() ? null : dirPrefixes);

        // Raw entries are stored only for filtered builds, so a later filtered request can reapply
        // its filter without rereading the jar.
        ModPackIndexStore.record(diskPath, hasFilter, built, hasFilter ? allEntries : null);
        return built;
    }

    /**
     * Lists relative resource paths for a pack served from one jar through a UnionFileSystem, as a
     * two-element array: client paths then server paths, each ns/rel under the matching root, and
     * null for a type with no root. Returns null when the roots are on different file systems, the
     * primary path is not on the default file system, no jar can be matched, or no entries can be
     * read.
     */
    public static String[][] extractSingleJarPack(
            final Map<PackType, Path> rootPathsByType,
            final Map<FileSystem, Path> knownSingleJarFilesystems,
            final Function<UnionFileSystem, Predicate<String>> filterFactory) {
        if (rootPathsByType == null || rootPathsByType.isEmpty()) return null;

        final Path assetsRoot = rootPathsByType.get(PackType.CLIENT_RESOURCES);
        final Path dataRoot = rootPathsByType.get(PackType.SERVER_DATA);
        final Path sample = assetsRoot != null ? assetsRoot : dataRoot;
        if (sample == null || !(sample.getFileSystem() instanceof UnionFileSystem ufs)) return null;
        if (assetsRoot != null && dataRoot != null
                && assetsRoot.getFileSystem() != dataRoot.getFileSystem()) return null;

        final Path primary = ufs.getPrimaryPath();
        if (primary == null || primary.getFileSystem() != java.nio.file.FileSystems.getDefault()) return null;

        final Path singleJar = resolveSingleJarPath(ufs, primary, knownSingleJarFilesystems);
        if (singleJar == null) return null;

        // A root of /assets becomes assets/; a root path that normalizes to empty gives null for
        // that type.
        final String assetsPrefix = normalizeTypePrefix(assetsRoot);
        final String dataPrefix = normalizeTypePrefix(dataRoot);
        if (assetsPrefix == null && dataPrefix == null) return null;

        final java.util.function.Predicate<String> fsFilter = filterFactory == null ? null : filterFactory.apply(ufs);
        // The cached index reflects the standard assets/ and data/ layout with no filter, so it
        // can only answer requests with those prefixes and no filter.
        if (fsFilter == null && (assetsPrefix == null || "assets/".equals(assetsPrefix))
                && (dataPrefix == null || "data/".equals(dataPrefix))) {
            final ModPackIndex cached = ModPackIndexStore.tryGetUnfiltered(singleJar);
            if (cached != null) {
                return new String[][]{
                    assetsPrefix != null ? flattenPackPaths(cached.clientPaths) : null,
                    dataPrefix != null ? flattenPackPaths(cached.serverPaths) : null,
                };
            }
        }

        String[] allEntries = fsFilter != null ? ModPackIndexStore.rawEntries(singleJar) : null;
        if (allEntries == null) allEntries = lookupOrReadEntries(singleJar);
        if (allEntries == null) return null;

        final java.util.List<String> assetsOut = assetsPrefix != null ? new java.util.ArrayList<>() : null;
        final java.util.List<String> dataOut = dataPrefix != null ? new java.util.ArrayList<>() : null;

        for (final String entry : allEntries) {
            final boolean matchesAssets = assetsOut != null && entry.startsWith(assetsPrefix);
            // An entry matching the assets prefix is never also counted as data.
            final boolean matchesData = !matchesAssets && dataOut != null && entry.startsWith(dataPrefix);
            if (!matchesAssets && !matchesData) continue;
            if (fsFilter != null && !fsFilter.test(entry)) continue;
            // Like the cached index, only entries inside a namespace folder are listed; files
            // directly under the prefix are not.
            if (entry.indexOf('/', matchesAssets ? assetsPrefix.length() : dataPrefix.length()) < 0) continue;

            if (matchesAssets) {
                final int start = assetsPrefix.length();
                if (isValidCachedRelativePath(entry, start, entry.length())) {
                    assetsOut.add(entry.substring(start));
                }
            } else {
                final int start = dataPrefix.length();
                if (isValidCachedRelativePath(entry, start, entry.length())) {
                    dataOut.add(entry.substring(start));
                }
            }
        }

        return new String[][]{
            assetsOut != null ? assetsOut.toArray(String[]::new) : null,
            dataOut != null ? dataOut.toArray(String[]::new) : null,
        };
    }

    /**
     * Joins each namespace with its sorted paths, e.g. mymod and textures/a.png give
     * mymod/textures/a.png. The array is sized from size(), so rawSortedPaths must yield exactly
     * that many paths; order across namespaces follows map iteration.
     */
    private static String[] flattenPackPaths(final java.util.Map<String, ResourcePathIndex> byNamespace) {
        if (byNamespace == null || byNamespace.isEmpty()) return new String[0];
        int total = 0;
        for (final ResourcePathIndex idx : byNamespace.values()) total += idx.size();
        if (total == 0) return new String[0];
        final String[] out = new String[total];
        int pos = 0;
        for (final java.util.Map.Entry<String, ResourcePathIndex> entry : byNamespace.entrySet()) {
            final String prefix = entry.getKey() + "/";
            for (final String rel : entry.getValue().rawSortedPaths()) out[pos++] = prefix.concat(rel);
        }
        return out;
    }

    /**
     * Splits path on slashes after the two fixed leading parts. For assets, mymod and
     * textures/block/ the trailing slash is dropped and the result is assets, mymod, textures,
     * block. A path of only slashes gives the two leading parts alone; a null or empty path adds
     * one empty part; inner double slashes yield empty parts.
     */
    public static String[] splitResourcePathWithPrefix(final String typeDirectory, final String namespace, final String path) {
        if (path == null || path.isEmpty()) {
            return new String[]{typeDirectory, namespace, ""};
        }

        int effectiveEnd = path.length();
        while (effectiveEnd > 0 && path.charAt(effectiveEnd - 1) == '/') {
            effectiveEnd--;
        }

        if (effectiveEnd == 0) {
            return new String[]{typeDirectory, namespace};
        }

        // Counting first sizes the array exactly: one more part than there are slashes before
        // effectiveEnd.
        int segments = 1;
        for (int i = 0; i < effectiveEnd; i++) {
            if (path.charAt(i) == '/') segments++;
        }

        final String[] result = new String[segments + 2];
        result[0] = typeDirectory;
        result[1] = namespace;

        int outIdx = 2;
        int start = 0;
        for (int i = 0; i < effectiveEnd; i++) {
            if (path.charAt(i) == '/') {
                result[outIdx++] = path.substring(start, i);
                start = i + 1;
            }
        }
        result[outIdx] = path.substring(start, effectiveEnd);

        return result;
    }

    /**
     * With three or more tasks, the first runs on the caller's thread while tasks 1 to count-2 run
     * on CompletableFuture's default executor, and the last runs only after all of them finish.
     * For five tasks, 1, 2 and 3 run async, 0 runs inline, then 4. Two or fewer run in order on
     * the caller. A failed async task makes join throw, so the last task does not run.
     */
    public static void runGenerationTasks(final java.util.List<Runnable> tasks) {
        if (tasks == null || tasks.isEmpty()) return;

        final int count = tasks.size();
        if (count <= 2) {
            for (int i = 0; i < count; i++) tasks.get(i).run();
            return;
        }

        final int parallelScanEnd = count - 1;
        final java.util.List<java.util.concurrent.CompletableFuture<Void>> futures =
                new java.util.ArrayList<>(parallelScanEnd - 1);
        for (int i = 1; i < parallelScanEnd; i++) {
            futures.add(java.util.concurrent.CompletableFuture.runAsync(tasks.get(i)));
        }
        tasks.get(0).run();
        for (int i = 0; i < futures.size(); i++) futures.get(i).join();
        tasks.get(count - 1).run();
    }

    private static Path resolveSingleJarPath(final UnionFileSystem ufs, final Path primary,
            final Map<FileSystem, Path> knownMods) {
        // A jar already known for this file system wins; otherwise the primary path is accepted
        // only if the preindexed registry has its key and it is a regular file.
        final Path verifiedModJar = knownMods == null ? null : knownMods.get(ufs);
        if (verifiedModJar != null) return verifiedModJar;

        awaitEarlyIndexReady();
        final java.util.concurrent.ConcurrentHashMap<String,
                java.util.concurrent.CompletableFuture<String[]>> preindexed = sharedRegistry();
        if (preindexed == null) return null;
        final String key = EarlyZipResourceIndex.normalizeKey(primary);
        return (preindexed.containsKey(key) && java.nio.file.Files.isRegularFile(primary)) ? primary : null;
    }

    /**
     * Prefers the preindexed future for this jar, waiting for it if needed, and otherwise reads
     * the jar directly; a read failure of any kind yields null.
     */
    private static String[] lookupOrReadEntries(final Path jarPath) {
        awaitEarlyIndexReady();
        final java.util.concurrent.ConcurrentHashMap<String,
                java.util.concurrent.CompletableFuture<String[]>> preindexed = sharedRegistry();
        if (preindexed != null) {
            final java.util.concurrent.CompletableFuture<String[]> future =
                    preindexed.get(EarlyZipResourceIndex.normalizeKey(jarPath));
            if (future != null) return future.join();
        }
        try {
            return EarlyZipResourceIndex.readNonClassEntries(jarPath);
        } catch (final Throwable ignored) {
            return null;
        }
    }

    /**
     * Waits for the readiness future published in system properties, if present and not done; a
     * failed future is ignored and callers go on with whatever the registry holds.
     */
    private static void awaitEarlyIndexReady() {
        final Object ready = System.getProperties().get("lightspeed.earlyZipEntries.ready.v1");
        if (ready instanceof java.util.concurrent.CompletableFuture<?> future && !future.isDone()) {
            try {
                future.join();
            } catch (final RuntimeException ignored) {
            }
        }
    }

    /**
     * The registry is shared through system properties as a plain Object; anything other than a
     * ConcurrentHashMap gives null, and the key and value types are taken on trust by the cast.
     */
    @SuppressWarnings("unchecked")
    private static java.util.concurrent.ConcurrentHashMap<String,
            java.util.concurrent.CompletableFuture<String[]>> sharedRegistry() {
        final Object value = System.getProperties().get("lightspeed.earlyZipEntries.v1");
        return value instanceof java.util.concurrent.ConcurrentHashMap<?, ?> map
                ? (java.util.concurrent.ConcurrentHashMap<String,
                        java.util.concurrent.CompletableFuture<String[]>>) map : null;
    }

    /**
     * For data/mymod/recipes/x.json with prefixLen 5, nsSlash is 10, so the namespace is mymod and
     * the path recipes/x.json. Returns false for an empty namespace, nothing after the namespace
     * slash, or disallowed characters, leaving the caller to record the entry as a root file.
     */
    private static boolean collectNamespacedEntry(final String entry, final int prefixLen,
                                                  final java.util.Map<String, java.util.List<String>> out) {
        final int nsSlash = entry.indexOf('/', prefixLen);
        if (nsSlash <= prefixLen || nsSlash + 1 >= entry.length()) return false;
        if (!isValidResourceNamespace(entry, prefixLen, nsSlash)
                || !isValidCachedRelativePath(entry, nsSlash + 1, entry.length())) {
            return false;
        }
        final String ns = entry.substring(prefixLen, nsSlash);
        final String rel = entry.substring(nsSlash + 1);
        out.computeIfAbsent(ns, ignored -> new java.util.ArrayList<>()).add(rel);
        return true;
    }

    /**
     * Namespaces whose index has size 0 are dropped; an empty result becomes the immutable empty
     * map.
     */
    private static java.util.Map<String, ResourcePathIndex> toIndexMap(
            final java.util.Map<String, java.util.List<String>> lists) {
        if (lists.isEmpty()) return java.util.Map.of();
        final java.util.Map<String, ResourcePathIndex> result =
                new Object2ObjectOpenHashMap<>(lists.size());
        for (final java.util.Map.Entry<String, java.util.List<String>> e : lists.entrySet()) {
            final ResourcePathIndex idx = ResourcePathIndex.from(e.getValue());
            if (idx.size() > 0) result.put(e.getKey(), idx);
        }
        return result.isEmpty() ? java.util.Map.of() : Collections.unmodifiableMap(result);
    }

    /**
     * Adds the entry's directory and then each ancestor, deepest first. Climbing stops at the
     * first ancestor already present, because that ancestor's own ancestors were added along with
     * it. Returns the immediate directory for the caller's lastDir.
     */
    private static String addDirectoryPrefixes(final ObjectOpenHashSet<String> prefixes,
                                               final String entry, final int lastSlash) {
        final String immediateDir = entry.substring(0, lastSlash);
        if (!prefixes.add(immediateDir)) return immediateDir;
        int slash = entry.lastIndexOf('/', lastSlash - 1);
        while (slash > 0 && prefixes.add(entry.substring(0, slash))) {
            slash = entry.lastIndexOf('/', slash - 1);
        }
        return immediateDir;
    }

    /**
     * Characters at or above 128 are rejected before indexing, so the lookup table is only read at
     * ASCII positions.
     */
    private static boolean isValidResourceNamespace(final String ns, final int start, final int end) {
        final boolean[] allowed = ResourceLocationLookupSupport.NAMESPACE_CHARS;
        for (int i = start; i < end; i++) {
            final char c = ns.charAt(i);
            if (c >= 128 || !allowed[c]) return false;
        }
        return true;
    }

    /**
     * Joins parts from start with slashes; parts b, cc, d give b/cc/d, and the builder is sized to
     * the three lengths plus two separators, six characters. Callers pass a start below
     * parts.length.
     */
    private static String joinSubpath(final String[] parts, final int start) {
        final int remaining = parts.length - start;
        if (remaining == 1) return parts[start];
        if (remaining == 2) return parts[start] + "/" + parts[start + 1];

        int totalLen = remaining - 1;
        for (int i = start; i < parts.length; i++) totalLen += parts[i].length();
        final StringBuilder sb = new StringBuilder(totalLen);
        sb.append(parts[start]);
        for (int i = start + 1; i < parts.length; i++) {
            sb.append('/').append(parts[i]);
        }
        return sb.toString();
    }

    /**
     * Turns a union file system root into an entry-name prefix: separators become slashes, leading
     * and trailing slashes are removed, and one trailing slash is added back.
     */
    private static String normalizeTypePrefix(final Path rootPath) {
        if (rootPath == null) return null;
        String raw = rootPath.toAbsolutePath().normalize().toString().replace('\\', '/');
        while (raw.startsWith("/")) raw = raw.substring(1);
        while (raw.endsWith("/")) raw = raw.substring(0, raw.length() - 1);
        if (raw.isEmpty()) return null;
        return raw + "/";
    }

    private static boolean isValidCachedRelativePath(final String rel) {
        return isValidCachedRelativePath(rel, 0, rel.length());
    }

    /**
     * Rejects an empty range, a leading or trailing slash, doubled slashes and any non-slash
     * character missing from the allowed ASCII table; textures//a.png and /a are rejected whatever
     * the table holds.
     */
    private static boolean isValidCachedRelativePath(final String rel, int start, final int end) {
        if (end <= start || rel.charAt(start) == '/' || rel.charAt(end - 1) == '/') return false;
        final boolean[] allowed = ResourceLocationLookupSupport.PATH_CHARS;
        boolean prevSlash = false;
        for (int i = start; i < end; i++) {
            final char c = rel.charAt(i);
            if (c == '/') {
                if (prevSlash) return false;
                prevSlash = true;
            } else {
                prevSlash = false;
                if (c >= 128 || !allowed[c]) return false;
            }
        }
        return true;
    }
}
