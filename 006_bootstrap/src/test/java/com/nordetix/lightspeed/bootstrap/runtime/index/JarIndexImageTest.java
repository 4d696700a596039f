/*
 * Tests the jar index kept in the startup image, and the text keys that name files and archive
 * entries. The first test builds a filtered index, writes it to the image and restores it with the
 * same filter. It then checks that a different filter rebuilds the index instead, and that an
 * unreadable stored record is dropped and counted as a failure. The image folder is chosen through
 * a system property that is cleared in a finally block, so later tests don't inherit it.
 */
package com.nordetix.lightspeed.bootstrap.runtime.index;

import com.nordetix.lightspeed.bootstrap.runtime.image.StartupResourceImage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiPredicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class JarIndexImageTest {
    @TempDir
    Path dir;

    @Test
    void jarIndexIsRestoredFromTheImageOnlyWhileTheFilterSelectsTheSameEntries() throws Exception {
        // The property is set before any image access, so every record in this test lands under
        // the temporary folder.
        System.setProperty("lightspeed.startupImage.dir", dir.resolve("image").toString());
        Path path = dir.resolve("pack.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(path))) {
            for (String name : new String[]{"assets/a/x.png", "assets/a/y.txt", "data/b/z.json"}) {
                out.putNextEntry(new JarEntry(name));
                out.write(1);
            }
        }
        long size = Files.size(path);
        long modified = Files.getLastModifiedTime(path).toMillis();
        // Drops every entry ending in .txt; the physical name, the second argument, is ignored.
        BiPredicate<String, String> noText = (entry, physical) -> !entry.endsWith(".txt");
        try (JarFile jar = new JarFile(path.toFile())) {
            String key = ZipDirectoryIdentity.key(path, size, modified, jar);
            JarResourceIndex built = JarIndexSnapshot.resolve(jar, key, path, size, modified, noText);
            // Directories are answered as well as files, with or without a leading slash, and the
            // empty name stands for the root.
            assertTrue(built.contains("assets/a/x.png") && built.contains("/data/b") && built.contains(""));
            assertFalse(built.contains("assets/a/y.txt"));
            // Records are written only on flush, so jarIndex can find this key only after this
            // call.
            JarIndexSnapshot.flushPending();
            assertNotNull(StartupResourceImage.jarIndex(key));

            long restored = JarIndexSnapshot.restored();
            JarResourceIndex again = JarIndexSnapshot.resolve(jar, key, path, size, modified, noText);
            // The counter rises by exactly one, which shows the second resolve with the same
            // filter came from the image and not from the jar.
            assertEquals(restored + 1, JarIndexSnapshot.restored());
            assertEquals(built.key(), again.key());
            assertTrue(again.contains("assets/a/x.png"));
            assertFalse(again.contains("assets/a/y.txt"));

            // Another selection rebuilds instead of restoring.
            JarResourceIndex all = JarIndexSnapshot.resolve(jar, key, path, size, modified, null);
            assertEquals(restored + 1, JarIndexSnapshot.restored());
            assertTrue(all.contains("assets/a/y.txt"));
            // The key changes with the filter, so an index built under one selection is never
            // restored for another.
            assertNotEquals(built.key(), all.key());

            // A corrupt record is dropped and the jar read again.
            JarIndexSnapshot.flushPending();
            // Five bytes that resolve cannot read as an index replace the stored record for this
            // key.
            StartupResourceImage.recordJarIndex(key, new byte[]{0, 0, 0, 1, 0x7f});
            long failures = JarIndexSnapshot.failures();
            assertTrue(JarIndexSnapshot.resolve(jar, key, path, size, modified, null).contains("data/b/z.json"));
            // The unreadable record costs one failure, and the answer is still built from the jar.
            assertEquals(failures + 1, JarIndexSnapshot.failures());
        } finally {
            System.clearProperty("lightspeed.startupImage.dir");
        }
    }

    @Test
    void persistentKeysNameFilesAndEntriesInsideArchives() throws Exception {
        Path outer = dir.resolve("outer.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(outer))) {
            out.putNextEntry(new JarEntry("META-INF/jarjar/inner.jar"));
            out.write(1);
        }
        String outerKey = ResourceMembershipIndex.persistentFileKey(outer);
        // Key format: absolute path, a tab, then size and modified time in milliseconds joined by
        // a colon, e.g. a 200-byte jar with time 5000 gives "<absolute path>\t200:5000".
        assertEquals(outer.toAbsolutePath() + "\t" + Files.size(outer) + ":" + Files.getLastModifiedTime(outer).toMillis(), outerKey);
        try (FileSystem archive = FileSystems.newFileSystem(outer)) {
            // An entry inside an archive takes the archive's own key, a NUL character and the
            // entry path without its leading slash.
            assertEquals(outerKey + "\0META-INF/jarjar/inner.jar",
                    ResourceMembershipIndex.persistentFileKey(archive.getPath("/META-INF/jarjar/inner.jar")));
        }
        // Both a directory and a file that does not exist give no key.
        assertNull(ResourceMembershipIndex.persistentFileKey(dir));
        assertNull(ResourceMembershipIndex.persistentFileKey(dir.resolve("absent.jar")));
    }
}
