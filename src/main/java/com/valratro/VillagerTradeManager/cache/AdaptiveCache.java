/*
 * Keeps key-value pairs under a size limit that moves between a floor and a ceiling with the
 * observed hit rate. get runs under the shared read lock and updates per-entry access statistics,
 * while put, remove and clear take the exclusive write lock. put does the maintenance: when a new
 * key arrives at the limit it evicts the lowest-scored of a sample of entries. At most once per
 * adjustment interval it also compares the CacheMetrics hit rate with the last one and grows or
 * shrinks the limit. Every mutating method keeps the entry, access-time and frequency maps in
 * step.
 */
package com.valratro.VillagerTradeManager.cache;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AdaptiveCache<K, V> {

    private final CacheMetrics metrics;
    /**
     * Several readers can hold the read lock together, so get relies on the concurrent maps and on
     * CacheEntry's synchronized recordAccess rather than on mutual exclusion.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();


    private final Map<K, CacheEntry<V>> cache = new ConcurrentHashMap<>();
    private final Map<K, Long> accessTimes = new ConcurrentHashMap<>();
    /**
     * Read by eviction scoring; a key with no counter scores as never read.
     */
    private final Map<K, AtomicInteger> accessFrequencies = new ConcurrentHashMap<>();

    private volatile int minSize;
    private volatile int maxSize;
    /**
     * Eviction enforces currentMaxSize; adaptive sizing moves it between minSize and maxSize.
     */
    private volatile int currentMaxSize;

    private final long sizeAdjustmentIntervalMs;
    private final double targetHitRate;
    private final double sizeAdjustmentFactor;

    private volatile long lastSizeAdjustment = System.currentTimeMillis();
    /**
     * The baseline starts at 0.0, so the first check that runs compares the hit rate against zero.
     */
    private volatile double currentHitRate = 0.0;
    private volatile boolean adaptiveSizingEnabled = true;

    /**
     * The two weights sum to 1.0, so the combined eviction score stays between 0 and 1.
     */
    private static final double FREQUENCY_WEIGHT = 0.6;
    private static final double RECENCY_WEIGHT = 0.4;
    private static final int MIN_SIZE_ADJUSTMENT_INTERVAL = 30000;
    /**
     * The hit rate must move by more than this since the last check, in either direction, before
     * the limit changes.
     */
    private static final double HIT_RATE_IMPROVEMENT_THRESHOLD = 2.0;

    private static class CacheEntry<V> {
        final V value;
        final long creationTime;
        volatile long lastAccessTime;
        volatile int accessCount;

        CacheEntry(V value) {
            this.value = value;
            this.creationTime = System.currentTimeMillis();
            this.lastAccessTime = this.creationTime;
            this.accessCount = 1;
        }

        /**
         * Synchronized because several readers can call this on the same entry at once; otherwise
         * accessCount++ could lose increments.
         */
        synchronized void recordAccess() {
            this.lastAccessTime = System.currentTimeMillis();
            this.accessCount++;
        }
    }

    public AdaptiveCache(int initialMinSize, int initialMaxSize, double targetHitRate,
                         long sizeAdjustmentIntervalMs, double sizeAdjustmentFactor) {
        this.minSize = initialMinSize;
        this.maxSize = initialMaxSize;
        this.currentMaxSize = initialMaxSize;
        this.targetHitRate = targetHitRate;
        // Intervals below 30000 ms are raised to 30000, and the factor is clamped into 0.1 to 0.5,
        // so 0.8 becomes 0.5.
        this.sizeAdjustmentIntervalMs = Math.max(sizeAdjustmentIntervalMs, MIN_SIZE_ADJUSTMENT_INTERVAL);
        this.sizeAdjustmentFactor = Math.max(0.1, Math.min(sizeAdjustmentFactor, 0.5));
        this.metrics = new CacheMetrics();
    }

    public AdaptiveCache(int initialMaxSize) {
        // The floor is a tenth of the ceiling but at least 10, so 500 gives 50 and 50 gives 10.
        this(Math.max(10, initialMaxSize / 10), initialMaxSize, 85.0, 60000, 0.2);
    }

    /**
     * A miss returns null, which looks the same as a stored null value.
     */
    public V get(K key) {
        long startTime = System.nanoTime();

        lock.readLock().lock();
        try {
            CacheEntry<V> entry = cache.get(key);
            if (entry != null) {
                entry.recordAccess();
                accessTimes.put(key, entry.lastAccessTime);
                accessFrequencies.computeIfAbsent(key, k -> new AtomicInteger(0)).incrementAndGet();

                long accessTime = System.nanoTime() - startTime;
                metrics.recordHit(accessTime);

                return entry.value;
            } else {
                long accessTime = System.nanoTime() - startTime;
                metrics.recordMiss(accessTime);

                return null;
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    public void put(K key, V value) {
        lock.writeLock().lock();
        try {
            // Only a new key at or above the limit triggers eviction, so overwriting an existing
            // key never evicts.
            if (cache.size() >= currentMaxSize && !cache.containsKey(key)) {
                performEviction();
            }

            CacheEntry<V> entry = cache.computeIfAbsent(key, k -> new CacheEntry<>(value));
            // Compares by reference. Putting the same object again keeps the entry and its
            // statistics, while any other object, even an equal one, gets a fresh entry whose
            // count restarts at 1.
            if (entry.value != value) {
                entry = new CacheEntry<>(value);
                cache.put(key, entry);
            }

            accessTimes.put(key, entry.lastAccessTime);
            // Copies the entry's count into the frequency map, which resets it to 1 for a new or
            // replaced entry.
            accessFrequencies.computeIfAbsent(key, k -> new AtomicInteger(0)).set(entry.accessCount);

            metrics.updateSize(cache.size());
            updateMemoryUsage();

            // Resizing is only checked here, so a cache that is read but never written keeps its
            // limit.
            checkAdaptiveSizing();

        } finally {
            lock.writeLock().unlock();
        }
    }

    public V remove(K key) {
        lock.writeLock().lock();
        try {
            CacheEntry<V> entry = cache.remove(key);
            if (entry != null) {
                accessTimes.remove(key);
                accessFrequencies.remove(key);
                metrics.updateSize(cache.size());
                updateMemoryUsage();
                return entry.value;
            }
            return null;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public boolean containsKey(K key) {
        return cache.containsKey(key);
    }

    public int size() {
        return cache.size();
    }

    public int getMaxSize() {
        return currentMaxSize;
    }

    public CacheMetrics getMetrics() {
        return metrics;
    }

    public void clear() {
        lock.writeLock().lock();
        try {
            cache.clear();
            accessTimes.clear();
            accessFrequencies.clear();
            metrics.updateSize(0);
            updateMemoryUsage();
        } finally {
            lock.writeLock().unlock();
        }
    }

    private void performEviction() {
        long startTime = System.nanoTime();

        // Sized so the cache ends one below the limit, leaving room for the key being added. At
        // 100 entries with limit 100 it evicts 1; after the limit shrinks to 100 with 120 entries
        // it evicts 21, leaving 99.
        int evictionsNeeded = Math.max(1, cache.size() - currentMaxSize + 1);

        // Highest score at the head, so polling keeps the lowest-scored entries for eviction
        PriorityQueue<Map.Entry<K, Double>> evictionCandidates = new PriorityQueue<>(
            evictionsNeeded + 1,
            (e1, e2) -> Double.compare(e2.getValue(), e1.getValue())
        );

        long currentTime = System.currentTimeMillis();

        int sampleSize = 0;
        // Only the first entries in map iteration order are scored: with 1000 entries and one
        // eviction needed, 50 are sampled.
        int maxSamples = Math.min(cache.size(), Math.max(50, evictionsNeeded * 5));

        for (Map.Entry<K, CacheEntry<V>> cacheEntry : cache.entrySet()) {
            K key = cacheEntry.getKey();
            CacheEntry<V> entry = cacheEntry.getValue();

            long timeSinceAccess = currentTime - entry.lastAccessTime;

            // Recency falls linearly to 0 over one adjustment interval, and frequency tops out at
            // 100 reads. With a 60000 ms interval, an entry read 30 times and last read 15000 ms
            // ago scores 0.6 × 0.3 + 0.4 × 0.75 = 0.48.
            double recencyScore = Math.max(0, 1.0 - (double) timeSinceAccess / sizeAdjustmentIntervalMs);

            int frequency = accessFrequencies.getOrDefault(key, new AtomicInteger(0)).get();
            double frequencyScore = Math.min(1.0, frequency / 100.0);

            double combinedScore = FREQUENCY_WEIGHT * frequencyScore + RECENCY_WEIGHT * recencyScore;

            evictionCandidates.offer(new AbstractMap.SimpleEntry<>(key, combinedScore));

            if (evictionCandidates.size() > evictionsNeeded) {
                evictionCandidates.poll();
            }

            if (++sampleSize >= maxSamples) {
                break;
            }
        }

        // Every remaining candidate is removed, so the queue's iteration order does not matter.
        for (Map.Entry<K, Double> candidate : evictionCandidates) {
            K keyToEvict = candidate.getKey();
            cache.remove(keyToEvict);
            accessTimes.remove(keyToEvict);
            accessFrequencies.remove(keyToEvict);
        }

        long evictionTime = System.nanoTime() - startTime;
        metrics.recordEviction(evictionTime);
        metrics.updateSize(cache.size());
    }

    /**
     * Only called from put while the write lock is held.
     */
    private void checkAdaptiveSizing() {
        if (!adaptiveSizingEnabled) return;

        long currentTime = System.currentTimeMillis();
        // lastSizeAdjustment moves with each new baseline hit rate, so the rate is compared once
        // per interval.
        if (currentTime - lastSizeAdjustment < sizeAdjustmentIntervalMs) return;

        double newHitRate = metrics.getHitRate();
        double hitRateChange = newHitRate - currentHitRate;

        // Returning here leaves lastSizeAdjustment unchanged, so while there are fewer than 100
        // total requests, every later put runs the check again.
        if (metrics.getSnapshot().totalRequests < 100) {
            return;
        }

        int newMaxSize = currentMaxSize;

        // With factor 0.2, a limit of 200 grows to 240, capped at maxSize, or shrinks to 160,
        // floored at minSize. The int cast drops fractions. If neither condition holds, the limit
        // stays.
        if (hitRateChange > HIT_RATE_IMPROVEMENT_THRESHOLD) {
            if (newHitRate >= targetHitRate) {
                newMaxSize = (int) Math.min(maxSize, currentMaxSize * (1.0 + sizeAdjustmentFactor));
            }
        } else if (hitRateChange < -HIT_RATE_IMPROVEMENT_THRESHOLD) {
            if (newHitRate < targetHitRate) {
                newMaxSize = (int) Math.max(minSize, currentMaxSize * (1.0 - sizeAdjustmentFactor));
            }
        }

        if (newMaxSize != currentMaxSize) {
            currentMaxSize = newMaxSize;
            metrics.recordSizeAdjustment();

            // After a shrink below the current entry count, the excess is evicted at once.
            if (cache.size() > currentMaxSize) {
                performEviction();
            }
        }

        currentHitRate = newHitRate;
        lastSizeAdjustment = currentTime;
    }

    private void updateMemoryUsage() {
        // A flat estimate of 1024 bytes per entry, not a measurement: 300 entries report 307200.
        long estimatedBytes = cache.size() * 1024L;
        metrics.updateMemoryUsage(estimatedBytes);
    }

    public void setAdaptiveSizingEnabled(boolean enabled) {
        this.adaptiveSizingEnabled = enabled;
    }

    /**
     * Clamps the current limit into the new range without evicting. With limit 500,
     * setSizeBounds(50, 400) sets it to 400, and the next put of a new key removes the excess.
     */
    public void setSizeBounds(int minSize, int maxSize) {
        this.minSize = Math.max(1, minSize);
        this.maxSize = Math.max(minSize, maxSize);
        this.currentMaxSize = Math.min(Math.max(currentMaxSize, minSize), maxSize);
    }

    /**
     * Read without the lock, so the values may come from slightly different moments. "maxSize" is
     * the current adaptive limit and "absoluteMaxSize" is the ceiling.
     */
    public Map<String, Object> getStatistics() {
        CacheMetrics.CacheMetricsSnapshot snapshot = metrics.getSnapshot();
        Map<String, Object> stats = new HashMap<>();

        stats.put("currentSize", cache.size());
        stats.put("maxSize", currentMaxSize);
        stats.put("minSize", minSize);
        stats.put("absoluteMaxSize", maxSize);
        stats.put("hitRate", snapshot.hitRate);
        stats.put("missRate", metrics.getMissRate());
        stats.put("evictionRate", metrics.getEvictionRate());
        stats.put("averageHitTime", snapshot.averageHitTime);
        stats.put("averageMissTime", snapshot.averageMissTime);
        stats.put("totalRequests", snapshot.totalRequests);
        stats.put("totalEvictions", snapshot.evictions);
        stats.put("estimatedMemoryUsage", snapshot.estimatedMemoryUsage);
        stats.put("sizeAdjustments", snapshot.sizeAdjustments);
        stats.put("adaptiveSizingEnabled", adaptiveSizingEnabled);
        stats.put("targetHitRate", targetHitRate);

        return stats;
    }
}
