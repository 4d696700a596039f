// Stand-in for the host (NeoForge FML), not its code: the game's folders, under the working directory
// unless the host sets them.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config"),
    MODSDIR("mods");

    private final String relative;
    private Path path;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        if (path == null) {
            Path game = this == GAMEDIR ? Path.of("").toAbsolutePath() : GAMEDIR.get();
            path = relative.isEmpty() ? game : game.resolve(relative);
        }
        return path;
    }

    /** Points every folder at the given game directory, as the launcher does with --gameDir. */
    public static void setGameDirectory(Path gameDir) {
        for (FMLPaths value : values()) {
            value.path = null;
        }
        GAMEDIR.path = gameDir.toAbsolutePath();
    }
}
