package com.valratro.VillagerTradeManager.cache;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Provides comprehensive metrics for cache performance monitoring
 */
public class CacheMetrics {

    // Hit/miss tracking
    private final AtomicLong hits = new AtomicLong(0);
    /**
     * Misses and hits both feed totalRequests, so the hit rate and miss rate add up to 100
     * whenever any request has been recorded.
     */
    private final AtomicLong misses = new AtomicLong(0);
    private final AtomicLong evictions = new AtomicLong(0);

    // Size tracking
    private final AtomicLong currentSize = new AtomicLong(0);
    private final AtomicLong maxSize = new AtomicLong(0);

    // Response time tracking
    private final AtomicLong totalRequests = new AtomicLong(0);
    /**
     * Hit, miss and eviction times are summed separately so that each average divides only by its
     * own count. The unit is whatever the callers pass in.
     */
    private final AtomicLong totalHitTime = new AtomicLong(0);
    private final AtomicLong totalMissTime = new AtomicLong(0);
    private final AtomicLong totalEvictionTime = new AtomicLong(0);

    // Memory tracking
    private final AtomicLong estimatedMemoryUsage = new AtomicLong(0);

    // Adaptive sizing metrics
    private final AtomicLong sizeAdjustments = new AtomicLong(0);
    /**
     * Starts at construction time, so before any adjustment it reports when this object was
     * created rather than zero.
     */
    private final AtomicLong lastSizeAdjustment = new AtomicLong(System.currentTimeMillis());

    // Timestamp tracking
    private volatile long lastResetTime = System.currentTimeMillis();

    /**
     * Records a cache hit
     * @param accessTime time taken to access the cache
     */
    public void recordHit(long accessTime) {
        hits.incrementAndGet();
        totalRequests.incrementAndGet();
        totalHitTime.addAndGet(accessTime);
    }

    /**
     * Records a cache miss
     * @param accessTime time taken to access the cache
     */
    public void recordMiss(long accessTime) {
        misses.incrementAndGet();
        totalRequests.incrementAndGet();
        totalMissTime.addAndGet(accessTime);
    }

    public long getHits() {
        return hits.get();
    }

    public long getMisses() {
        return misses.get();
    }

    /**
     * Records a cache eviction
     * @param evictionTime time taken to perform eviction
     */
    public void recordEviction(long evictionTime) {
        evictions.incrementAndGet();
        totalEvictionTime.addAndGet(evictionTime);
    }

    /**
     * Updates the current cache size
     * @param newSize the new cache size
     */
    public void updateSize(int newSize) {
        // maxSize is the highest size ever reported here, not a configured capacity. It only
        // grows, except on reset.
        currentSize.set(newSize);

        // Update max size if needed
        if (newSize > maxSize.get()) {
            maxSize.set(newSize);
        }
    }

    /**
     * Records a size adjustment
     */
    public void recordSizeAdjustment() {
        sizeAdjustments.incrementAndGet();
        lastSizeAdjustment.set(System.currentTimeMillis());
    }

    /**
     * Updates the estimated memory usage
     * @param memoryBytes estimated memory usage in bytes
     */
    public void updateMemoryUsage(long memoryBytes) {
        estimatedMemoryUsage.set(memoryBytes);
    }

    /**
     * Calculates the current hit rate
     * @return hit rate as a percentage (0-100)
     */
    public double getHitRate() {
        long total = totalRequests.get();
        // With no requests yet, this reports 0 rather than dividing by zero.
        if (total == 0) return 0.0;

        // Example: 3 hits out of 4 requests gives 75.0.
        return (double) hits.get() / total * 100.0;
    }

    /**
     * Calculates the current miss rate
     * @return miss rate as a percentage (0-100)
     */
    public double getMissRate() {
        long total = totalRequests.get();
        if (total == 0) return 0.0;

        return (double) misses.get() / total * 100.0;
    }

    /**
     * Calculates the average hit response time
     * @return average hit time
     */
    public double getAverageHitTime() {
        long hitCount = hits.get();
        if (hitCount == 0) return 0.0;

        return (double) totalHitTime.get() / hitCount;
    }

    /**
     * Calculates the average miss response time
     * @return average miss time
     */
    public double getAverageMissTime() {
        long missCount = misses.get();
        if (missCount == 0) return 0.0;

        return (double) totalMissTime.get() / missCount;
    }

    /**
     * Calculates the average eviction time
     * @return average eviction time
     */
    public double getAverageEvictionTime() {
        long evictionCount = evictions.get();
        if (evictionCount == 0) return 0.0;

        return (double) totalEvictionTime.get() / evictionCount;
    }

    /**
     * Calculates the current eviction rate
     * @return evictions per request
     */
    public double getEvictionRate() {
        long total = totalRequests.get();
        if (total == 0) return 0.0;

        // Unlike the other rates, this is a fraction, not a percentage. For example, 5 evictions
        // over 200 requests gives 0.025.
        return (double) evictions.get() / total;
    }

    /**
     * Gets the current cache utilization
     * @return utilization as a percentage (0-100)
     */
    public double getUtilization() {
        long max = maxSize.get();
        // Utilization is measured against the peak size, not a limit. A current size of 40 after a
        // peak of 80 gives 50.0. Before any size update both are 0, so this returns 0.
        if (max == 0) return 0.0;

        return (double) currentSize.get() / max * 100.0;
    }

    /**
     * Checks if hit rate is above target
     * @param targetPercentage target hit rate percentage
     * @return true if current hit rate is above target
     */
    public boolean isHitRateAboveTarget(double targetPercentage) {
        // Inclusive: a hit rate exactly equal to the target counts as above it.
        return getHitRate() >= targetPercentage;
    }

    /**
     * Gets a snapshot of current metrics
     * @return CacheMetricsSnapshot with current metric values
     */
    public CacheMetricsSnapshot getSnapshot() {
        // Each value is read separately. A snapshot taken while other threads are recording may
        // therefore mix counts from slightly different moments.
        return new CacheMetricsSnapshot(
                hits.get(),
                misses.get(),
                evictions.get(),
                currentSize.get(),
                maxSize.get(),
                totalRequests.get(),
                getHitRate(),
                getAverageHitTime(),
                getAverageMissTime(),
                getAverageEvictionTime(),
                estimatedMemoryUsage.get(),
                sizeAdjustments.get(),
                lastSizeAdjustment.get(),
                System.currentTimeMillis() - lastResetTime
        );
    }

    /**
     * Resets all metrics
     */
    public void reset() {
        hits.set(0);
        misses.set(0);
        evictions.set(0);
        totalRequests.set(0);
        totalHitTime.set(0);
        totalMissTime.set(0);
        totalEvictionTime.set(0);
        // Don't reset current size, but max size to current
        maxSize.set(currentSize.get());
        sizeAdjustments.set(0);
        // estimatedMemoryUsage and lastSizeAdjustment survive a reset. The snapshot uptime counts
        // from this reset, not from construction.
        lastResetTime = System.currentTimeMillis();
    }

    /**
     * Immutable snapshot of cache metrics
     */
    public static class CacheMetricsSnapshot {
        public final long hits;
        public final long misses;
        public final long evictions;
        public final long currentSize;
        public final long maxSize;
        public final long totalRequests;
        public final double hitRate;
        public final double averageHitTime;
        public final double averageMissTime;
        public final double averageEvictionTime;
        public final long estimatedMemoryUsage;
        public final long sizeAdjustments;
        public final long lastSizeAdjustment;
        public final long uptimeMillis;

        public CacheMetricsSnapshot(long hits, long misses, long evictions, long currentSize,
                                    long maxSize, long totalRequests, double hitRate,
                                    double averageHitTime, double averageMissTime,
                                    double averageEvictionTime, long estimatedMemoryUsage,
                                    long sizeAdjustments, long lastSizeAdjustment, long uptimeMillis) {
            this.hits = hits;
            this.misses = misses;
            this.evictions = evictions;
            this.currentSize = currentSize;
            this.maxSize = maxSize;
            this.totalRequests = totalRequests;
            this.hitRate = hitRate;
            this.averageHitTime = averageHitTime;
            this.averageMissTime = averageMissTime;
            this.averageEvictionTime = averageEvictionTime;
            this.estimatedMemoryUsage = estimatedMemoryUsage;
            this.sizeAdjustments = sizeAdjustments;
            this.lastSizeAdjustment = lastSizeAdjustment;
            this.uptimeMillis = uptimeMillis;
        }
    }
}
