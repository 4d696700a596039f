// Stand-in for the host (Minecraft), not its code: a pack read from a zip file, optionally below a prefix
// folder inside it; the open zip is shared through SharedZipFileAccess.
package net.minecraft.server.packs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

public class FilePackResources implements PackResources {
    private final String id;
    private final SharedZipFileAccess zipFileAccess;
    private final String prefix;

    public FilePackResources(String id, SharedZipFileAccess zipFileAccess, String prefix) {
        this.id = id;
        this.zipFileAccess = zipFileAccess;
        this.prefix = prefix;
    }

    private String addPrefix(String path) {
        return prefix.isEmpty() ? path : prefix + "/" + path;
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... elements) {
        return getResource(String.join("/", elements));
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
        return getResource(type.getDirectory() + "/" + location.getNamespace() + "/" + location.getPath());
    }

    private IoSupplier<InputStream> getResource(String path) {
        ZipFile zip = zipFileAccess.getOrCreateZipFile();
        if (zip == null) return null;
        ZipEntry entry = zip.getEntry(addPrefix(path));
        return entry == null ? null : IoSupplier.create(zip, entry);
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        ZipFile zip = zipFileAccess.getOrCreateZipFile();
        Set<String> namespaces = new HashSet<>();
        if (zip == null) return namespaces;
        String typePrefix = addPrefix(type.getDirectory() + "/");
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            String name = entries.nextElement().getName();
            if (!name.startsWith(typePrefix)) continue;
            String rest = name.substring(typePrefix.length());
            int slash = rest.indexOf('/');
            // An invalid namespace folder is skipped silently here; Minecraft logs a warning for
            // it.
            if (slash > 0 && ResourceLocation.isValidNamespace(rest.substring(0, slash))) namespaces.add(rest.substring(0, slash));
        }
        return namespaces;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        ZipFile zip = zipFileAccess.getOrCreateZipFile();
        if (zip == null) return;
        String namespacePrefix = addPrefix(type.getDirectory() + "/" + namespace + "/");
        String folder = namespacePrefix + path + "/";
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory() || !entry.getName().startsWith(folder)) continue;
            ResourceLocation location = ResourceLocation.tryBuild(namespace, entry.getName().substring(namespacePrefix.length()));
            if (location != null) output.accept(location, IoSupplier.create(zip, entry));
        }
    }

    @Override
    public String packId() {
        return id;
    }

    @Override
    public void close() {
        zipFileAccess.close();
    }

    /** Opens the zip on first use and keeps it open until closed; reopened after a close. */
    public static class SharedZipFileAccess implements AutoCloseable {
        private final File file;
        private ZipFile zipFile;

        public SharedZipFileAccess(File file) {
            this.file = file;
        }

        ZipFile getOrCreateZipFile() {
            if (zipFile == null) {
                try {
                    zipFile = new ZipFile(file);
                } catch (IOException exception) {
                    // A zip that cannot be opened throws here; Minecraft instead logs the error,
                    // returns null and remembers the failure, so later calls also get null without
                    // retrying.
                    throw new UncheckedIOException(exception);
                }
            }
            return zipFile;
        }

        @Override
        public void close() {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ignored) {
                    // Closing is best effort.
                }
                zipFile = null;
            }
        }
    }
}
