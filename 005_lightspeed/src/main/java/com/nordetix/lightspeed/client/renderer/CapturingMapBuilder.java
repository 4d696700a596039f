package com.nordetix.lightspeed.client.renderer;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

/**
 * An {@link ImmutableMap.Builder} whose {@code put} stores the registered value into the active capture scope, if
 * one exists, so it can be handed out through a {@link DeferredRendererMap}. Without an active scope the value is
 * put into the builder as usual.
 */
public final class CapturingMapBuilder<K, V> extends ImmutableMap.Builder<K, V> {
    /**
     * Stack of active capture scopes. A stack supports nested captures; access is synchronized so a value put from
     * another thread is never routed into an unrelated scope.
     */
    private final Deque<Slot<V>> captureStack = new ArrayDeque<>();
    /**
     * Renderer-loading context that was live when this builder was created. Every {@link #captureSingle}
     * re-establishes this baseline before running its producer.
     */
    private final RendererLoadingContext.Snapshot baselineContext;
    /**
     * Null until attachDeferredMap is called, so deferredMap() returns null for a builder that
     * never had a map attached.
     */
    private Map<K, V> deferredMap;

    public CapturingMapBuilder() {
        this.baselineContext = RendererLoadingContext.capture();
    }

    @Override
    public ImmutableMap.Builder<K, V> put(K key, V value) {
        synchronized (this.captureStack) {
            Slot<V> slot = this.captureStack.peek();
            // Only the innermost scope receives the value. A second put in the same scope
            // overwrites the first, so captureSingle returns the last value put.
            if (slot != null) {
                slot.value = value;
                slot.assigned = true;
                return this;
            }
        }
        // Reached only when no capture is active. The value goes into the builder as usual.
        return super.put(key, value);
    }

    public void attachDeferredMap(Map<K, V> deferredMap) {
        this.deferredMap = deferredMap;
    }

    public Map<K, V> deferredMap() {
        return this.deferredMap;
    }

    /**
     * Returns the baseline renderer-loading context captured when this builder was created.
     */
    public RendererLoadingContext.Snapshot baselineContext() {
        return this.baselineContext;
    }

    /**
     * Runs {@code producer} with this builder as the active capture target and returns the single renderer it
     * registers, or {@code null} if it registers none. Reentrant via a stack.
     */
    V captureSingle(Runnable producer) {
        // The lock is held while the producer runs, so puts from other threads wait until this
        // capture ends. Puts made by the producer on the same thread re-enter the monitor.
        synchronized (this.captureStack) {
            Slot<V> slot = new Slot<>();
            this.captureStack.push(slot);
            try {
                // Re-establish the builder-creation context so the capture does not depend on the current frame.
                RendererLoadingContext.runPreserving(this.baselineContext, producer);
                return slot.assigned ? slot.value : null;
            } finally {
                // Popped in finally, so a throwing producer cannot leave its slot on the stack to
                // swallow later puts.
                this.captureStack.pop();
            }
        }
    }

    private static final class Slot<V> {
        V value;
        boolean assigned;
    }
}
