/*
 * Tracks which owners registered each listener, in weakly keyed maps that do not keep listeners
 * alive. record stores, per listener, either one OwnerRef or an array of them, with one canonical
 * ref per owner. reconcileAfterUnregister, removeOwner and removeOwnerRef shrink that entry back.
 * shouldUnregister checks whether an owner holds a listener, and unregisterKnown passes the
 * listener to each owner that is both a Consumer and a ToIntFunction, marking that owner as active
 * on the thread during the call. dispose retires an owner's ref so that lookups skip it.
 */
package com.nordetix.lightspeed.bootstrap.runtime.event;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.List;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;

public final class ListenerMembership {
    /**
     * SHARD_COUNT must stay a power of two for SHARD_MASK to keep the low six bits. For example,
     * hash 0x00010005 mixes to 0x00010004, which selects shard 4.
     */
    private static final int SHARD_COUNT = 64;
    private static final int SHARD_MASK = SHARD_COUNT - 1;
    /**
     * Listener shards map a listener to its OwnerRef or OwnerRef[]; owner shards map an owner to
     * its canonical OwnerRef.
     */
    private static final Shard[] LISTENER_SHARDS = new Shard[SHARD_COUNT];
    private static final Shard[] OWNER_SHARDS = new Shard[SHARD_COUNT];
    /**
     * Holds the owner that dispatchSingle is calling on this thread, so that shouldUnregister
     * approves that owner's own unregister from inside the callback.
     */
    private static final ThreadLocal<Object> ACTIVE_DISPATCH_OWNER = new ThreadLocal<>();

    static {
        for (var i = 0; i < SHARD_COUNT; i++) {
            LISTENER_SHARDS[i] = new Shard();
            OWNER_SHARDS[i] = new Shard();
        }
    }

    private ListenerMembership() {
    }

    public static void record(Object owner, Object listener) {
        if (owner == null || listener == null) return;
        // The same live owner always yields the same ref, so the identity checks below catch
        // duplicates.
        var ref = canonicalOwner(owner);
        var shard = listenerShard(listener);

        synchronized (shard) {
            var existing = shard.entries.get(listener);
            if (existing == null) {
                shard.entries.put(listener, ref);
                return;
            }

            if (existing instanceof OwnerRef singleRef) {
                // A disposed ref is replaced, as the array branch drops it.
                if (singleRef.disposed) {
                    shard.entries.put(listener, ref);
                    return;
                }
                // Only a different owner turns the entry into a two-element array; recording the
                // same owner again changes nothing.
                if (singleRef != ref && singleRef.get() != owner) {
                    shard.entries.put(listener, new OwnerRef[]{singleRef, ref});
                }
                return;
            }

            // The first pass returns early if the owner is already present and counts the live
            // refs (not disposed, referent not collected) to size the new array.
            var refs = (OwnerRef[]) existing;
            var live = 0;
            for (var candidate : refs) {
                if (candidate == ref || (!candidate.disposed && candidate.get() == owner)) return;
                if (!candidate.disposed && candidate.get() != null) live++;
            }

            // Dead refs are dropped and the new ref goes last: [A live, B disposed, C collected]
            // plus D becomes [A, D].
            var updated = new OwnerRef[live + 1];
            var write = 0;
            for (var candidate : refs) {
                if (!candidate.disposed && candidate.get() != null) updated[write++] = candidate;
            }
            updated[write] = ref;
            shard.entries.put(listener, updated);
        }
    }

    /**
     * The priorities argument is ignored; membership depends only on owner and listener.
     */
    public static void record(Object owner, Collection<? extends Collection<?>> priorities, Object listener) {
        record(owner, listener);
    }

    /**
     * The owner is dropped only once the listener is absent from every priority collection; a null
     * priorities list drops it at once.
     */
    public static void reconcileAfterUnregister(Object owner,
                                                List<? extends Collection<?>> priorities,
                                                Object listener) {
        if (owner == null || listener == null) return;
        if (priorities != null) {
            int priorityCount = priorities.size();
            for (var i = 0; i < priorityCount; i++) {
                if (priorities.get(i).contains(listener)) return;
            }
        }
        // Removes only this owner's ref; other owners of the listener stay.
        removeOwner(owner, listener);
    }

    public static boolean shouldUnregister(Object owner,
                                           Object listener,
                                           int availablePermits) {
        // Zero permits or a null argument answer true without consulting the map.
        if (availablePermits == 0 || owner == null || listener == null) return true;
        if (ACTIVE_DISPATCH_OWNER.get() == owner) return true;
        var shard = listenerShard(listener);
        synchronized (shard) {
            var entry = shard.entries.get(listener);
            // A listener that was never recorded is not unregistered.
            if (entry == null) return false;
            if (entry instanceof OwnerRef singleRef) {
                return !singleRef.disposed && singleRef.get() == owner;
            }
            for (var candidate : (OwnerRef[]) entry) {
                if (!candidate.disposed && candidate.get() == owner) return true;
            }
            return false;
        }
    }

    /**
     * Returns false as soon as a live owner lacks the Consumer and ToIntFunction shape; a null or
     * unknown listener counts as handled.
     */
    public static boolean unregisterKnown(int bus, Object listener) {
        if (listener == null) return true;
        var shard = listenerShard(listener);
        Object entry;
        // The entry is read under the lock, but the callbacks run after the lock is released.
        // Iterating the array stays sound because updates always store a new array and never edit
        // one in place.
        synchronized (shard) {
            entry = shard.entries.get(listener);
        }
        if (entry == null) return true;

        // Owners report their bus as a value compared with bus + 1, and 0 matches any bus. For bus
        // 2, an owner reporting 3 or 0 is called, while one reporting 5 is skipped but still
        // counts as success.
        var expectedBus = bus + 1;
        if (entry instanceof OwnerRef singleRef) {
            return dispatchSingle(singleRef, expectedBus, listener);
        }

        var refs = (OwnerRef[]) entry;
        for (var ref : refs) {
            if (!dispatchSingle(ref, expectedBus, listener)) return false;
        }
        return true;
    }

    public static void dispose(Object owner) {
        if (owner == null) return;
        var shard = ownerShard(owner);
        synchronized (shard) {
            var removed = shard.entries.remove(owner);
            if (removed instanceof OwnerRef ref) ref.disposed = true;
        }
    }

    /**
     * Disposed or collected refs are pruned from the listener's entry and count as handled.
     */
    private static boolean dispatchSingle(OwnerRef ref, int expectedBus, Object listener) {
        if (ref.disposed) {
            removeOwnerRef(ref, listener);
            return true;
        }
        var owner = ref.get();
        if (owner == null) {
            removeOwnerRef(ref, listener);
            return true;
        }
        if (!(owner instanceof Consumer<?> consumer && owner instanceof ToIntFunction<?> busSource)) return false;

        var ownerBus = busSource.applyAsInt(null);
        if (ownerBus != 0 && ownerBus != expectedBus) return true;

        // The previous owner is restored afterwards, so nested dispatches unwind correctly; the
        // value is removed when there was none, leaving no thread-local value behind.
        var previous = ACTIVE_DISPATCH_OWNER.get();
        ACTIVE_DISPATCH_OWNER.set(owner);
        try {
            ((Consumer<Object>) consumer).accept(listener);
        } finally {
            if (previous == null) ACTIVE_DISPATCH_OWNER.remove();
            else ACTIVE_DISPATCH_OWNER.set(previous);
        }
        return true;
    }

    private static void removeOwner(Object owner, Object listener) {
        var shard = listenerShard(listener);
        synchronized (shard) {
            var entry = shard.entries.get(listener);
            if (entry == null) return;
            if (entry instanceof OwnerRef singleRef) {
                // A single entry is also dropped when its ref is already dead.
                if (singleRef.disposed || singleRef.get() == owner || singleRef.get() == null) {
                    shard.entries.remove(listener);
                }
                return;
            }
            compactArray(shard, listener, (OwnerRef[]) entry, owner, null);
        }
    }

    /**
     * Matches by ref identity, so a newer ref for the same owner survives.
     */
    private static void removeOwnerRef(OwnerRef target, Object listener) {
        var shard = listenerShard(listener);
        synchronized (shard) {
            var entry = shard.entries.get(listener);
            if (entry == null) return;
            if (entry instanceof OwnerRef singleRef) {
                if (singleRef == target) shard.entries.remove(listener);
                return;
            }
            compactArray(shard, listener, (OwnerRef[]) entry, null, target);
        }
    }

    /**
     * Skips removeRef, disposed refs, collected owners and removeOwner. When none remain the key
     * is removed, and when one remains the bare ref is stored. When nothing was dropped the array
     * stays as is; otherwise a smaller copy is stored, so [A, B, C] minus B becomes [A, C].
     */
    private static void compactArray(Shard shard,
                                     Object listener,
                                     OwnerRef[] refs,
                                     Object removeOwner,
                                     OwnerRef removeRef) {
        var remaining = 0;
        OwnerRef lastAlive = null;
        for (var ref : refs) {
            if (ref == removeRef || ref.disposed) continue;
            var owner = ref.get();
            if (owner == null || owner == removeOwner) continue;
            remaining++;
            lastAlive = ref;
        }
        if (remaining == 0) {
            shard.entries.remove(listener);
            return;
        }
        if (remaining == 1) {
            shard.entries.put(listener, lastAlive);
            return;
        }
        if (remaining == refs.length) return;

        var updated = new OwnerRef[remaining];
        var write = 0;
        for (var ref : refs) {
            if (ref == removeRef || ref.disposed) continue;
            var owner = ref.get();
            if (owner != null && owner != removeOwner) updated[write++] = ref;
        }
        shard.entries.put(listener, updated);
    }

    /**
     * dispose removes the owner's entry and flags its ref, so the next record creates a fresh ref.
     */
    private static OwnerRef canonicalOwner(Object owner) {
        var shard = ownerShard(owner);
        synchronized (shard) {
            var ref = (OwnerRef) shard.entries.get(owner);
            if (ref == null || ref.disposed) {
                ref = new OwnerRef(owner);
                shard.entries.put(owner, ref);
            }
            return ref;
        }
    }

    private static Shard listenerShard(Object object) {
        // Uses hashCode, which matches how WeakHashMap finds the listener within the shard.
        var hash = object.hashCode();
        return LISTENER_SHARDS[(hash ^ (hash >>> 16)) & SHARD_MASK];
    }

    private static Shard ownerShard(Object object) {
        // Owners are spread by identity hash.
        var hash = System.identityHashCode(object);
        return OWNER_SHARDS[(hash ^ (hash >>> 16)) & SHARD_MASK];
    }

    private static final class Shard {
        /**
         * WeakHashMap is not thread-safe, so every access synchronizes on its Shard.
         */
        final WeakHashMap<Object, Object> entries = new WeakHashMap<>(16);
    }

    private static final class OwnerRef extends WeakReference<Object> {
        /**
         * Volatile because dispose sets it under an owner-shard lock while readers hold
         * listener-shard locks.
         */
        volatile boolean disposed;

        OwnerRef(Object owner) {
            super(owner);
        }
    }
}
