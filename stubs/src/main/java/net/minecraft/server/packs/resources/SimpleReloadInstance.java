// Stand-in for the host (Minecraft), not its code: runs each listener's reload through a state factory;
// the barrier lets a listener's preparation through once every listener has reached it.
package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public class SimpleReloadInstance<S> implements ReloadInstance {
    private final CompletableFuture<List<S>> done;

    protected SimpleReloadInstance(Executor backgroundExecutor, Executor gameExecutor, ResourceManager resourceManager,
            List<PreparableReloadListener> listeners, StateFactory<S> stateFactory) {
        CompletableFuture<Void> allPrepared = new CompletableFuture<>();
        AtomicInteger waiting = new AtomicInteger(listeners.size());
        if (listeners.isEmpty()) allPrepared.complete(null);
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T preparation) {
                // One counter serves all listeners and counts every call; in Minecraft each
                // listener has its own barrier, and its arrival is recorded on the game executor.
                if (waiting.decrementAndGet() == 0) allPrepared.complete(null);
                return allPrepared.thenApply(ignored -> preparation);
            }
        };
        List<CompletableFuture<S>> states = new ArrayList<>();
        for (PreparableReloadListener listener : listeners) {
            states.add(stateFactory.create(barrier, resourceManager, listener, backgroundExecutor, gameExecutor));
        }
        this.done = CompletableFuture.allOf(states.toArray(CompletableFuture[]::new))
                .thenApply(ignored -> states.stream().map(CompletableFuture::join).toList());
    }

    @Override
    public CompletableFuture<?> done() {
        return done;
    }

    @FunctionalInterface
    protected interface StateFactory<S> {
        CompletableFuture<S> create(PreparableReloadListener.PreparationBarrier barrier, ResourceManager resourceManager,
                PreparableReloadListener listener, Executor backgroundExecutor, Executor gameExecutor);
    }
}
