package com.nordetix.lightspeed.cache;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Manages pooling and thread-local reuse of Gson instances
 */
public class GsonPoolManager {
    /**
     * Shared by every method here to report pool statistics.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
 
    // ThreadLocal cache for Gson instances
    private static final ThreadLocal<Gson> THREAD_LOCAL_GSON = ThreadLocal.withInitial(GsonPoolManager::createDefaultGson);
    /**
     * Each thread builds its own default and lenient instance on its first get(). They stay with
     * that thread until clearThreadLocal runs on it.
     */
    private static final ThreadLocal<Gson> THREAD_LOCAL_LENIENT_GSON = ThreadLocal.withInitial(GsonPoolManager::createLenientGson);
    
    // Instance pool for controlled reuse
    private static final int POOL_SIZE = Math.max(4, Runtime.getRuntime().availableProcessors());
    /**
     * Capacity is fixed when the class loads: at least 4, otherwise one per available processor.
     * offer() on a full queue returns false and never blocks.
     */
    private static final BlockingQueue<Gson> GSON_POOL = new ArrayBlockingQueue<>(POOL_SIZE);
    private static final BlockingQueue<Gson> LENIENT_GSON_POOL = new ArrayBlockingQueue<>(POOL_SIZE);
    
    // Feature toggle
    public static boolean enableGsonPooling = true;
    
    // Performance metrics
    private static final AtomicInteger poolHits = new AtomicInteger(0);
    private static final AtomicInteger poolMisses = new AtomicInteger(0);
    /**
     * Counts every thread-local fetch, including those made by withPooledGson. No counter moves
     * while pooling is disabled.
     */
    private static final AtomicInteger threadLocalHits = new AtomicInteger(0);
 
    /**
     * Get a Gson instance from ThreadLocal cache
     */
    public static Gson getThreadLocalGson() {
        // With pooling off, every call builds a fresh instance and the counters stay unchanged.
        if (!enableGsonPooling) {
            return createDefaultGson();
        }
        
        threadLocalHits.incrementAndGet();
        return THREAD_LOCAL_GSON.get();
    }
 
    /**
     * Get a lenient Gson instance from ThreadLocal cache
     */
    public static Gson getThreadLocalLenientGson() {
        if (!enableGsonPooling) {
            return createLenientGson();
        }
        
        threadLocalHits.incrementAndGet();
        return THREAD_LOCAL_LENIENT_GSON.get();
    }
    
    /**
     * Borrow a Gson instance from the pool
     */
    public static Gson borrowGsonFromPool() {
        if (!enableGsonPooling) {
            return createDefaultGson();
        }
        
        // poll() does not wait. An empty pool yields null and falls through to a new instance.
        Gson gson = GSON_POOL.poll();
        if (gson != null) {
            poolHits.incrementAndGet();
            return gson;
        }
        
        // Pool empty, create new instance
        poolMisses.incrementAndGet();
        // The new instance enters the pool only if the caller later hands it back through
        // returnGsonToPool.
        return createDefaultGson();
    }
    
    /**
     * Borrow a lenient Gson instance from the pool
     */
    public static Gson borrowLenientGsonFromPool() {
        if (!enableGsonPooling) {
            return createLenientGson();
        }
        
        Gson gson = LENIENT_GSON_POOL.poll();
        if (gson != null) {
            poolHits.incrementAndGet();
            return gson;
        }
        
        // Pool empty, create new instance
        poolMisses.incrementAndGet();
        return createLenientGson();
    }
    
    /**
     * Return a Gson instance to the pool
     */
    public static void returnGsonToPool(Gson gson) {
        // If pooling is off at return time, the instance is dropped even if it came from the pool.
        if (!enableGsonPooling || gson == null) {
            return;
        }
        
        // Try to return to pool, if full, just let it be garbage collected
        GSON_POOL.offer(gson);
    }
    
    /**
     * Return a lenient Gson instance to the pool
     */
    public static void returnLenientGsonToPool(Gson gson) {
        if (!enableGsonPooling || gson == null) {
            return;
        }
        
        // When the pool already holds POOL_SIZE instances, offer() returns false and the instance
        // is left for garbage collection.
        LENIENT_GSON_POOL.offer(gson);
    }
    
    /**
     * Execute a Gson operation with automatic pool management
     */
    public static <T> T withPooledGson(GsonOperation<T> operation) {
        // When enabled, this uses the thread-local instance rather than the borrow/return pool, so
        // pool hits and misses are not counted.
        if (!enableGsonPooling) {
            Gson gson = createDefaultGson();
            try {
                return operation.execute(gson);
            } catch (Exception e) {
                // Checked and unchecked exceptions alike are wrapped, so callers always see a
                // RuntimeException carrying the original as its cause.
                throw new RuntimeException("Failed to execute Gson operation", e);
            }
        }
        
        // Use the thread-local instance
        Gson gson = getThreadLocalGson();
        try {
            return operation.execute(gson);
        } catch (Exception e) {
            throw new RuntimeException("Failed to execute Gson operation", e);
        }
    }
    
    /**
     * Execute a lenient Gson operation with automatic pool management
     */
    public static <T> T withPooledLenientGson(GsonOperation<T> operation) {
        if (!enableGsonPooling) {
            Gson gson = createLenientGson();
            try {
                return operation.execute(gson);
            } catch (Exception e) {
                throw new RuntimeException("Failed to execute lenient Gson operation", e);
            }
        }
        
        // Use the thread-local instance
        Gson gson = getThreadLocalLenientGson();
        try {
            return operation.execute(gson);
        } catch (Exception e) {
            throw new RuntimeException("Failed to execute lenient Gson operation", e);
        }
    }
    
    /**
     * Functional interface for Gson operations
     */
    @FunctionalInterface
    public interface GsonOperation<T> {
        /**
         * May throw any checked exception. The with* helpers convert it to a RuntimeException.
         */
        T execute(Gson gson) throws Exception;
    }
    
    /**
     * Create a default Gson instance
     */
    private static Gson createDefaultGson() {
        return new GsonBuilder()
            .disableHtmlEscaping()
            .create();
    }
    
    /**
     * Create a lenient Gson instance
     */
    private static Gson createLenientGson() {
        // Lenient parsing also accepts JSON that strict Gson rejects, such as unquoted names or
        // comments.
        return new GsonBuilder()
            .disableHtmlEscaping()
            .setLenient()
            .create();
    }
    
    /**
     * Clear ThreadLocal caches for current thread
     */
    public static void clearThreadLocal() {
        // Affects only the calling thread. That thread's next fetch builds new instances.
        THREAD_LOCAL_GSON.remove();
        THREAD_LOCAL_LENIENT_GSON.remove();
    }
    
    /**
     * Get performance statistics
     */
    public static String getPoolStats() {
        int totalRequests = poolHits.get() + poolMisses.get() + threadLocalHits.get();
        // The denominator includes thread-local fetches. For example, 3 pool hits, 1 miss and 6
        // thread-local fetches give 3 * 100 / 10 = 30.0%.
        double poolHitRate = totalRequests > 0 ? poolHits.get() * 100.0 / totalRequests : 0.0;
        
        return String.format(
            "Gson Pool: pool_size=%d/%d, lenient_size=%d/%d, hits=%d, misses=%d, threadLocal=%d (hit_rate=%.1f%%)",
            GSON_POOL.size(), POOL_SIZE,
            LENIENT_GSON_POOL.size(), POOL_SIZE,
            poolHits.get(), poolMisses.get(), threadLocalHits.get(), poolHitRate
        );
    }
    
    /**
     * Log performance statistics
     */
    public static void logStats() {
        LOGGER.info(getPoolStats());
    }
    
    /**
     * Reset performance counters
     */
    public static void resetStats() {
        // Each counter is reset separately, so an increment from another thread can land between
        // these resets.
        poolHits.set(0);
        poolMisses.set(0);
        threadLocalHits.set(0);
    }
}
