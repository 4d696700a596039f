package com.nordetix.lightspeed.example;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Does the host's part for the mod, step by step, and prints what the mod did. The game directory
 * is the first argument, or a new temporary folder.
 */
public final class HostExample {
    private HostExample() {
    }

    public static void main(String[] args) throws Throwable {
        Path gameDir = args.length > 0 ? Path.of(args[0]) : Files.createTempDirectory("lightspeed-game");
        EarlyBootstrapRun.run(gameDir);
        ResourceCaching.run(gameDir);
        ModStart.run(gameDir);
        ClientTexturesRun.run();
        ClientShadersRun.run(gameDir);
        ClientRenderersRun.run(gameDir);
        ClientStartupRun.run(gameDir);
        AgentRun.run(gameDir);
        TransformerRun.run();
        RegistryShapesRun.run();
        System.exit(0);
    }
}
