// Stand-in for the host (Minecraft), not its code: a pack read from a folder (or any Path root, such as a
// zip file system) holding assets/ and data/.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources implements PackResources {
    private final String id;
    private final Path root;

    public PathPackResources(String id, Path root) {
        this.id = id;
        this.root = root;
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... elements) {
        Path file = root.resolve(String.join("/", elements));
        return Files.isRegularFile(file) ? IoSupplier.create(file) : null;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
        Path file = root.resolve(type.getDirectory()).resolve(location.getNamespace()).resolve(location.getPath());
        return Files.isRegularFile(file) ? IoSupplier.create(file) : null;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        Path namespaceRoot = root.resolve(type.getDirectory()).resolve(namespace);
        String separator = namespaceRoot.getFileSystem().getSeparator();
        try (Stream<Path> files = Files.walk(namespaceRoot.resolve(path))) {
            List<Path> regular = files.filter(Files::isRegularFile).toList();
            for (Path file : regular) {
                String relative = namespaceRoot.relativize(file).toString().replace(separator, "/");
                ResourceLocation location = ResourceLocation.tryBuild(namespace, relative);
                if (location != null) output.accept(location, IoSupplier.create(file));
            }
        } catch (NoSuchFileException ignored) {
            // Nothing under that folder.
        } catch (IOException exception) {
            // Any read error other than a missing folder throws here; Minecraft logs it and
            // returns normally.
            throw new UncheckedIOException(exception);
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new HashSet<>();
        try (Stream<Path> children = Files.list(root.resolve(type.getDirectory()))) {
            children.filter(Files::isDirectory)
                    .map(child -> child.getFileName().toString().replace("/", ""))
                    .filter(ResourceLocation::isValidNamespace)
                    .forEach(namespaces::add);
        } catch (NoSuchFileException ignored) {
            // No folder of that type.
        } catch (IOException exception) {
            // Same here: Minecraft logs the error and returns the set.
            throw new UncheckedIOException(exception);
        }
        return namespaces;
    }

    @Override
    public String packId() {
        return id;
    }

    @Override
    public void close() {
    }
}
