// Stand-in for the host (NeoForge FML), not its code: a registered config and the TOML file that holds it.
package net.neoforged.fml.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    public enum Type {
        COMMON
    }

    private final Type type;
    private final ModConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, String fileName) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }


    /** Reads the file under configDir into the spec, filling and writing back missing values. */
    public Path load(Path configDir) throws IOException {
        Files.createDirectories(configDir);
        Path file = configDir.resolve(fileName);
        CommentedFileConfig data = CommentedFileConfig.builder(file).sync().build();
        data.load();
        spec.acceptConfig(data);
        data.save();
        return file;
    }
}
