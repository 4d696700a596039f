package com.nordetix.lightspeed.cache;

import com.mojang.logging.LogUtils;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Holds two string-keyed caches, one soft and one weak. Entries are dropped once the garbage
 * collector clears their referent and the reference is drained from its queue.
 */
public class MemoryManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    // Cache size constants
    public static final int STRING_CACHE_SIZE = 5000;
    public static final int MODEL_CACHE_SIZE = 500;
    public static final int PATH_CACHE_SIZE = 1000;
    
    // Soft and weak reference queues for cleanup
    private static final ReferenceQueue<Object> SOFT_QUEUE = new ReferenceQueue<>();
    /**
     * After clearing a referent, the garbage collector enqueues its reference here. processQueues
     * drains these queues.
     */
    private static final ReferenceQueue<Object> WEAK_QUEUE = new ReferenceQueue<>();
    
    // Keyed references for proper cleanup
    private static class KeyedSoftReference extends SoftReference<Object> {
        /**
         * The key is kept on the reference itself, because the referent is gone by the time the
         * reference is dequeued.
         */
        final String key;
        
        KeyedSoftReference(String key, Object referent) {
            super(referent, SOFT_QUEUE);
            this.key = key;
        }
    }
    
    private static class KeyedWeakReference extends WeakReference<Object> {
        final String key;
        
        KeyedWeakReference(String key, Object referent) {
            super(referent, WEAK_QUEUE);
            this.key = key;
        }
    }
    
    // Memory-efficient caches
    private static final Map<String, KeyedSoftReference> SOFT_CACHE = new ConcurrentHashMap<>();
    private static final Map<String, KeyedWeakReference> WEAK_CACHE = new ConcurrentHashMap<>();
    
    // Memory monitoring
    private static final Runtime runtime = Runtime.getRuntime();
    
    /**
     * Get cached object with soft reference (survives short-term memory pressure)
     */
    @SuppressWarnings("unchecked")
    public static <T> T getSoftCached(String key) {
        // Every get and put drains both queues first, so entries whose referents were collected
        // are removed before the map is read.
        processQueues();
        KeyedSoftReference ref = SOFT_CACHE.get(key);
        if (ref != null) {
            Object value = ref.get();
            if (value != null) {
                return (T) value;
            } else {
                // Reference was cleared, remove from cache
                SOFT_CACHE.remove(key, ref);
            }
        }
        return null;
    }
    
    /**
     * Cache object with soft reference
     */
    public static <T> void cacheSoft(String key, T value) {
        processQueues();
        if (value != null) {
            // KeyedSoftReference automatically registers with SOFT_QUEUE
            SOFT_CACHE.put(key, new KeyedSoftReference(key, value));
        }
    }
    
    /**
     * Get cached object with weak reference (cleared more aggressively)
     */
    @SuppressWarnings("unchecked")
    public static <T> T getWeakCached(String key) {
        processQueues();
        KeyedWeakReference ref = WEAK_CACHE.get(key);
        if (ref != null) {
            Object value = ref.get();
            if (value != null) {
                return (T) value;
            } else {
                // Reference was cleared, remove from cache
                WEAK_CACHE.remove(key, ref);
            }
        }
        return null;
    }
    
    /**
     * Cache object with weak reference
     */
    public static <T> void cacheWeak(String key, T value) {
        processQueues();
        if (value != null) {
            // KeyedWeakReference automatically registers with WEAK_QUEUE
            WEAK_CACHE.put(key, new KeyedWeakReference(key, value));
        }
    }
    
    /**
     * Process reference queues to clean up expired references
     */
    private static void processQueues() {
        // Clean up expired soft references
        KeyedSoftReference softRef;
        // This cast holds because only KeyedSoftReference instances are constructed with
        // SOFT_QUEUE. The same holds for KeyedWeakReference and WEAK_QUEUE.
        while ((softRef = (KeyedSoftReference) SOFT_QUEUE.poll()) != null) {
            // Removed only while the map still holds this reference, not a newer value for the key
            SOFT_CACHE.remove(softRef.key, softRef);
        }
        
        // Clean up expired weak references
        KeyedWeakReference weakRef;
        while ((weakRef = (KeyedWeakReference) WEAK_QUEUE.poll()) != null) {
            // Removed only while the map still holds this reference, not a newer value for the key
            WEAK_CACHE.remove(weakRef.key, weakRef);
        }
    }
    
    /**
     * Get current memory usage as percentage
     */
    public static double getMemoryUsagePercent() {
        long maxMemory = runtime.maxMemory();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        long usedMemory = totalMemory - freeMemory;
        
        // For example, 3072 MB used of a 4096 MB maximum gives 75.0. maxMemory is the -Xmx
        // ceiling, not the currently committed heap.
        return (double) usedMemory / maxMemory * 100.0;
    }
    
    /**
     * Check if memory pressure is high (>80% usage)
     */
    public static boolean isMemoryPressure() {
        // Strictly above 80. Exactly 80.0 is not treated as pressure.
        return getMemoryUsagePercent() > 80.0;
    }
    
    /**
     * Clean up expired references and stale cache entries
     */
    public static void cleanupExpiredReferences() {
        processQueues();
        
        int softRemoved = 0;
        int weakRemoved = 0;
        
        // Clean up null references in soft cache
        for (Map.Entry<String, KeyedSoftReference> entry : SOFT_CACHE.entrySet()) {
            if (entry.getValue().get() == null) {
                SOFT_CACHE.remove(entry.getKey(), entry.getValue());
                softRemoved++;
            }
        }
        
        // Clean up null references in weak cache
        for (Map.Entry<String, KeyedWeakReference> entry : WEAK_CACHE.entrySet()) {
            if (entry.getValue().get() == null) {
                WEAK_CACHE.remove(entry.getKey(), entry.getValue());
                weakRemoved++;
            }
        }
        
        if (softRemoved > 0 || weakRemoved > 0) {
            LOGGER.info("Cleaned up {} soft references, {} weak references", softRemoved, weakRemoved);
        }
    }
    
    /**
     * Clear all caches
     */
    public static void clearAllCaches() {
        int softSize = SOFT_CACHE.size();
        int weakSize = WEAK_CACHE.size();
        
        SOFT_CACHE.clear();
        WEAK_CACHE.clear();
        
        // Clear reference queues
        while (SOFT_QUEUE.poll() != null) {}
        while (WEAK_QUEUE.poll() != null) {}
        
        LOGGER.info("Cleared memory caches: {} soft, {} weak", softSize, weakSize);
    }
    
    /**
     * Get memory statistics
     */
    public static String getMemoryStats() {
        processQueues();
        
        // Each figure is truncated to whole megabytes on its own, so used can differ by 1 MB from
        // the exact difference.
        long maxMemory = runtime.maxMemory() / 1024 / 1024; // MB
        long totalMemory = runtime.totalMemory() / 1024 / 1024; // MB
        long freeMemory = runtime.freeMemory() / 1024 / 1024; // MB
        long usedMemory = totalMemory - freeMemory;
        
        return String.format(
            "Memory: used=%dMB, free=%dMB, total=%dMB, max=%dMB (%.1f%% used), " +
            "soft_cache=%d, weak_cache=%d",
            usedMemory, freeMemory, totalMemory, maxMemory, getMemoryUsagePercent(),
            SOFT_CACHE.size(), WEAK_CACHE.size()
        );
    }
}
