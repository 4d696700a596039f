// Stand-in for the host (Minecraft), not its code: a running resource reload.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;

public interface ReloadInstance {
    CompletableFuture<?> done();

    default boolean isDone() {
        return done().isDone();
    }
}
