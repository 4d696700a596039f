/*
 * Builds a cache key for an open JAR from its path, size, modification time and a SHA-256 digest
 * of the ZIP central directory bytes held inside the JarFile object. key reads those bytes through
 * three chained VarHandles, which the nested Handles class resolves once after calling
 * RuntimeModuleAccess.openToAgent and checking that java.util.zip is open to this module. If the
 * handles cannot be obtained, or the key grows past the byte cap, key returns null so the caller
 * goes without a key.
 */
package com.nordetix.lightspeed.bootstrap.runtime.index;

import com.nordetix.lightspeed.bootstrap.runtime.RuntimeModuleAccess;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

final class ZipDirectoryIdentity {
    /**
     * Cap, in UTF-8 bytes, on a returned key; a path long enough that path, tab, 64 hex digits and
     * the suffix exceed 65536 bytes yields null.
     */
    private static final int MAX_INDEX_KEY_BYTES = 64 * 1024;

    private ZipDirectoryIdentity() {}

    static String key(Path path, long size, long lastModified, JarFile jar) throws IOException {
        var access = Handles.ACCESS;
        // Null handles mean the ZIP internals were unreachable, so every call returns null instead
        // of throwing.
        if (access == null) return null;

        Object resource = access.resource.get(jar);
        Object source = access.source.get(resource);
        // Each get follows one private field from the previous object; a null directory is
        // accepted only for a JAR with no entries, where there is nothing to hash.
        byte[] entries = (byte[]) access.directory.get(source);
        if (entries == null && jar.size() != 0) {
            throw new IOException("Missing open ZIP directory " + path);
        }

        try {
            var digest = MessageDigest.getInstance("SHA-256");
            // The NUL-terminated scheme prefix keeps these digests apart from hashes of the same
            // bytes made for any other purpose.
            digest.update("zip-directory-index-v1\0".getBytes(StandardCharsets.UTF_8));
            // Metadata goes into the digest as well, so a changed size or modification time alters
            // the key even when the directory bytes match.
            digest.update((path + "\t" + size + "\t" + lastModified + "\0").getBytes(StandardCharsets.UTF_8));
            if (entries != null) digest.update(entries);
            // Result looks like "/mods/a.jar", a tab, 64 lowercase hex digits, then NUL and
            // "index".
            String key = path + "\t" + HexFormat.of().formatHex(digest.digest()) + "\0index";
            return key.getBytes(StandardCharsets.UTF_8).length <= MAX_INDEX_KEY_BYTES ? key : null;
        } catch (NoSuchAlgorithmException exception) {
            // Every Java SE platform must provide SHA-256, so this path signals a broken runtime.
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    private record Access(VarHandle resource, VarHandle source, VarHandle directory) {}

    private static final class Handles {
        /**
         * The holder class is initialised on the first key call, so the lookup runs once and a
         * null result stays in place for the life of the JVM.
         */
        private static final Access ACCESS = open();

        // Reaches ZipFile.res.zsrc.cen, the raw central directory bytes of an open ZIP.
        private static Access open() {
            RuntimeModuleAccess.openToAgent(ZipFile.class);
            // privateLookupIn would fail unless java.util.zip is open to this module, so a closed
            // package disables keys.
            if (!ZipFile.class.getModule().isOpen("java.util.zip", ZipDirectoryIdentity.class.getModule()))
                return null;
            try {
                // Field types are taken from the declarations because the classes behind res and
                // zsrc are not named in this code.
                Class<?> resourceType = ZipFile.class.getDeclaredField("res").getType();
                Class<?> sourceType = resourceType.getDeclaredField("zsrc").getType();
                var base = MethodHandles.lookup();
                return new Access(
                        MethodHandles.privateLookupIn(ZipFile.class, base).findVarHandle(ZipFile.class, "res", resourceType),
                        MethodHandles.privateLookupIn(resourceType, base).findVarHandle(resourceType, "zsrc", sourceType),
                        MethodHandles.privateLookupIn(sourceType, base).findVarHandle(sourceType, "cen", byte[].class)
                );
            } catch (ReflectiveOperationException exception) {
                // A renamed or missing field ends up here; it is reported once and keys stay
                // disabled.
                System.err.println("[Lightspeed] ZIP directory layout unavailable: " + exception);
                return null;
            }
        }
    }
}
