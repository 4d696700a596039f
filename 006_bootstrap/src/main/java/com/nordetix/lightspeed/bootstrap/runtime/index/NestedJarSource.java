/*
 * Identifies a root path that is the top of a Forge or NeoForge JarJar path filesystem and derives
 * a locator for it from the enclosing archive. resolve checks the filesystem's class name and that
 * the root is "/". It then calls getTarget reflectively and requires a regular file on another
 * filesystem. It splits that archive's persistent key into a locator of the form "prefix!/suffix".
 * Any failed check yields null rather than an exception.
 */
package com.nordetix.lightspeed.bootstrap.runtime.index;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Recognises a JarJar entry opened as a path inside its parent archive and derives a locator
 * from the enclosing archive's persistent key.
 */
record NestedJarSource(String parentKey, String locator) {

    /**
     * Caches the getTarget method once per filesystem class; if that method is absent, get throws
     * IllegalStateException, which the IOException handler in resolve does not catch.
     */
    private static final ClassValue<Method> TARGET_ACCESS = new ClassValue<>() {
        @Override
        protected Method computeValue(Class<?> type) {
            try {
                return type.getMethod("getTarget");
            } catch (NoSuchMethodException exception) {
                throw new IllegalStateException("Unsupported JarJar filesystem API", exception);
            }
        }
    };

    static NestedJarSource resolve(Path root) throws IOException {
        FileSystem filesystem = root.getFileSystem();
        String type = filesystem.getClass().getName();
        // Because && binds tighter than ||, this returns null when the class matches neither
        // JarJar name or the root is not the filesystem's "/".
        if (!type.equals("net.minecraftforge.jarjar.nio.pathfs.PathFileSystem")
                && !type.equals("net.neoforged.jarjar.nio.pathfs.PathFileSystem")
                || !root.toAbsolutePath().equals(filesystem.getPath("/"))) {
            return null;
        }
        Path archive;
        try {
            archive = (Path) TARGET_ACCESS.get(filesystem.getClass()).invoke(filesystem);
        } catch (ReflectiveOperationException exception) {
            throw new IOException("Cannot identify the enclosing JarJar archive", exception);
        }
        // A target on this same filesystem would point back into itself, so only an archive on
        // another filesystem is accepted.
        if (archive.getFileSystem() == filesystem || !Files.isRegularFile(archive)) {
            return null;
        }
        String parentKey = ResourceMembershipIndex.persistentFileKey(archive);
        if (parentKey == null) {
            return null;
        }
        // For key "a\tb\0c", relative is 3 and identity is 1, giving locator "a!/c"; with no NUL,
        // relative is -1, so lastIndexOf also returns -1 and this yields null.
        int relative = parentKey.indexOf('\0');
        int identity = parentKey.lastIndexOf('\t', relative);
        if (identity < 0 || relative == parentKey.length() - 1) {
            return null;
        }
        return new NestedJarSource(
                parentKey, parentKey.substring(0, identity) + "!/" + parentKey.substring(relative + 1));
    }
}
