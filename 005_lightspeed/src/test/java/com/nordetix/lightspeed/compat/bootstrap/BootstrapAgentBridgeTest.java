/*
 * Builds two minimal jars, registers only the first jar's root with ResourceMembershipIndex with
 * two source paths, and checks that BootstrapAgentBridge.resourceRootSourceCount reports 2 for a
 * path under that root and -1 for the unregistered jar.
 */
package com.nordetix.lightspeed.compat.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nordetix.lightspeed.bootstrap.runtime.index.ResourceMembershipIndex;

import java.io.OutputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BootstrapAgentBridgeTest {
    @Test
    void answersTheSourceCountTheAgentRecorded(@TempDir Path dir) throws Exception {
        Path[] jars = {dir.resolve("a.jar"), dir.resolve("b.jar")};
        for (Path jar : jars) {
            // One empty pack.mcmeta entry is enough to make a zip file that FileSystems can open.
            try (OutputStream out = Files.newOutputStream(jar); ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("pack.mcmeta"));
            }
        }
        try (FileSystem a = FileSystems.newFileSystem(jars[0]); FileSystem b = FileSystems.newFileSystem(jars[1])) {
            ResourceMembershipIndex.register(a.getPath("/"), jars[0], null, new Path[]{dir, jars[0]});
            // /assets does not exist in the jar, yet it is answered from the registered root that
            // contains it.
            assertEquals(2, BootstrapAgentBridge.resourceRootSourceCount(a.getPath("/assets")));
            assertEquals(-1, BootstrapAgentBridge.resourceRootSourceCount(b.getPath("/")));
        }
    }
}
