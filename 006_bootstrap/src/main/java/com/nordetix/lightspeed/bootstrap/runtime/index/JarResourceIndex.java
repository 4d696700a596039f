package com.nordetix.lightspeed.bootstrap.runtime.index;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * The selected files and directories of one jar, answering membership without opening it. Directory
 * names end in "/" and the root is "". An unsupported index answers nothing and is never persisted.
 */
public final class JarResourceIndex {
    private static final JarResourceIndex UNSUPPORTED = new JarResourceIndex(null, null, false, null, false);

    private final Set<String> files;
    private final Set<String> directories;
    private final boolean partial;
    private final String key;
    private final boolean exact;

    private JarResourceIndex(Set<String> files, Set<String> directories, boolean partial, String key, boolean exact) {
        this.files = files;
        this.directories = directories;
        this.partial = partial;
        this.key = key;
        this.exact = exact;
    }

    static JarResourceIndex create(TreeSet<String> files, Set<String> directories, boolean partial, String key,
            boolean exact) {
        return new JarResourceIndex(files, Set.copyOf(directories), partial, key, exact);
    }

    static JarResourceIndex unsupported() {
        return UNSUPPORTED;
    }

    /** Adds every parent directory of an entry name: "a/b/c.txt" adds "a/" and "a/b/"; "a/" adds "a/". */
    static void addDirectories(Set<String> directories, String name) {
        for (int slash = name.indexOf('/'); slash >= 0; slash = name.indexOf('/', slash + 1)) {
            directories.add(name.substring(0, slash + 1));
        }
    }

    public boolean isExact() {
        return exact;
    }

    public boolean isSupported() {
        return files != null;
    }

    /** True when some directory of the jar was left out by the root's filter. */
    public boolean isPartial() {
        return partial;
    }

    /** The normalized jar path and the digest of its selected contents. */
    public String key() {
        return key;
    }

    /** A file, or a directory with or without its trailing "/"; a leading "/" is ignored. */
    public boolean contains(String path) {
        if (files == null) return false;
        String name = ResourceMembershipIndex.normalize(path);
        while (name.startsWith("/")) name = name.substring(1);
        if (name.isEmpty() || name.endsWith("/")) return directories.contains(name);
        return files.contains(name) || directories.contains(name + "/");
    }

    /**
     * The files are the accepted names, so only the digest and their count are written; the
     * reader rebuilds the rest from the catalog it has already read.
     */
    void writeSnapshot(DataOutputStream output, String[] names, BitSet accepted) throws IOException {
        JarIndexSnapshot.writeString(output, key.substring(key.lastIndexOf('\t') + 1));
        int count = 0;
        for (int i = 0; i < names.length; i++) {
            if (accepted.get(i)) count++;
        }
        output.writeInt(count);
    }

    static JarResourceIndex readSnapshot(DataInputStream input, Path physical, String[] names, BitSet accepted,
            Set<String> directories, boolean partial) throws IOException {
        String digest = JarIndexSnapshot.readString(input);
        TreeSet<String> files = new TreeSet<>();
        for (int i = 0; i < names.length; i++) {
            if (accepted.get(i)) files.add(names[i]);
        }
        if (input.readInt() != files.size()) {
            throw new IOException("JAR index file count does not match its selection");
        }
        return create(files, directories, partial, physical + "\t" + digest, true);
    }
}
