// Stand-in for the host (NeoForge FML), not its code: one mod file (a jar or a directory) whose classes
// the scanner visits.
package net.neoforged.fml.loading.moddiscovery;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class ModFile {
    private final Path filePath;

    public ModFile(Path filePath) {
        this.filePath = filePath;
    }

    public Path getFilePath() {
        return filePath;
    }

    /** Hands every .class file of the mod file to the visitor. */
    public void scanFile(Consumer<Path> pathConsumer) {
        try (FileSystem archive = Files.isRegularFile(filePath) ? FileSystems.newFileSystem(filePath) : null) {
            Path root = archive == null ? filePath : archive.getPath("/");
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(path -> path.toString().endsWith(".class")).sorted().forEach(pathConsumer);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
