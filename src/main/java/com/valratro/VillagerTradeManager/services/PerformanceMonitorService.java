/*
 * Counts trade detections, hash-cache lookups and database operations in lock-free atomic counters
 * that other code bumps through the record methods, and turns them into rates and averages on
 * demand. getPerformanceStats derives the ratios from a single round of counter reads. The
 * constructor schedules a repeating async task that builds those stats and logs them when both
 * config switches allow. arePerformanceTargetsMet compares the same stats against fixed
 * thresholds, and resetCounters zeroes the totals so later ratios cover only events recorded after
 * it.
 */
package com.valratro.VillagerTradeManager.services;

import com.valratro.VillagerTradeManager.VillagerTradeManager;
import com.valratro.VillagerTradeManager.scheduler.TaskScheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Performance monitoring service for dynamic trade detection system
 * Provides metrics tracking and performance analysis
 */
public class PerformanceMonitorService {

    private final VillagerTradeManager plugin;
    private final TaskScheduler taskScheduler;

    // Performance metrics counters
    private final AtomicLong totalTradeDetections = new AtomicLong(0);
    /**
     * While no reset runs concurrently, this equals hashCacheHits plus hashCacheMisses, since
     * recordHashComputation bumps this and exactly one of the other two.
     */
    private final AtomicLong totalHashComputations = new AtomicLong(0);
    private final AtomicLong hashCacheHits = new AtomicLong(0);
    private final AtomicLong hashCacheMisses = new AtomicLong(0);
    /**
     * Sum of every processingTimeMs passed in; dividing it by totalTradeDetections gives the
     * average, so a single large input shifts the average directly.
     */
    private final AtomicLong tradeProcessingTime = new AtomicLong(0);
    private final AtomicLong databaseBatchOperations = new AtomicLong(0);
    private final AtomicLong databaseSingleOperations = new AtomicLong(0);

    // Performance tracking
    private final Map<String, Long> performanceMetrics = new ConcurrentHashMap<>();

    /**
     * Reporting is scheduled during construction, so the plugin's config and the scheduler must
     * already be usable when this object is built.
     */
    public PerformanceMonitorService(VillagerTradeManager plugin, TaskScheduler taskScheduler) {
        this.plugin = plugin;
        this.taskScheduler = taskScheduler;

        // Start periodic performance reporting
        startMetricsReporting();
    }

    /**
     * Records a trade detection event with timing information
     */
    public void recordTradeDetection(long processingTimeMs) {
        totalTradeDetections.incrementAndGet();
        tradeProcessingTime.addAndGet(processingTimeMs);
    }

    /**
     * Records hash computation with cache hit/miss information
     */
    public void recordHashComputation(boolean wasCacheHit) {
        totalHashComputations.incrementAndGet();
        if (wasCacheHit) {
            hashCacheHits.incrementAndGet();
        } else {
            hashCacheMisses.incrementAndGet();
        }
    }

    /**
     * Records database operation type
     */
    public void recordDatabaseOperation(boolean wasBatch) {
        if (wasBatch) {
            databaseBatchOperations.incrementAndGet();
        } else {
            databaseSingleOperations.incrementAndGet();
        }
    }

    /**
     * Gets current performance statistics
     */
    public Map<String, Object> getPerformanceStats() {
        Map<String, Object> stats = new ConcurrentHashMap<>();

        // Each counter is read on its own rather than as one snapshot, so while other threads are
        // recording, hits plus misses can briefly differ from the total read here.
        long totalDetections = totalTradeDetections.get();
        long totalHashes = totalHashComputations.get();
        long cacheHits = hashCacheHits.get();
        long cacheMisses = hashCacheMisses.get();

        // Trade detection metrics
        stats.put("total_trade_detections", totalDetections);
        stats.put("total_hash_computations", totalHashes);
        // For example, 45 hits out of 50 computations gives 0.9. With no computations yet, the
        // rate is 0.0 instead of dividing by zero. Both branches are double, so the stored value
        // is always a Double, which the casts in logPerformanceMetrics and
        // arePerformanceTargetsMet rely on.
        stats.put("hash_cache_hit_rate", totalHashes > 0 ? (double) cacheHits / totalHashes : 0.0);
        stats.put("hash_cache_hits", cacheHits);
        stats.put("hash_cache_misses", cacheMisses);

        // Performance metrics
        stats.put("average_processing_time_ms", totalDetections > 0 ? (double) tradeProcessingTime.get() / totalDetections : 0.0);

        // Database metrics
        stats.put("database_batch_operations", databaseBatchOperations.get());
        stats.put("database_single_operations", databaseSingleOperations.get());
        long totalDbOps = databaseBatchOperations.get() + databaseSingleOperations.get();
        // Share of database operations done as batches: 7 batch and 3 single gives 0.7, exactly
        // meeting the 0.70 target. It is 0.0 when nothing has been recorded.
        stats.put("database_efficiency_ratio", totalDbOps > 0 ? (double) databaseBatchOperations.get() / totalDbOps : 0.0);

        return stats;
    }

    /**
     * Resets all performance counters
     */
    public void resetCounters() {
        // Counters are cleared one at a time, so a record call running alongside can leave, for
        // instance, a detection count of 0 next to a nonzero processing time.
        totalTradeDetections.set(0);
        totalHashComputations.set(0);
        hashCacheHits.set(0);
        hashCacheMisses.set(0);
        tradeProcessingTime.set(0);
        databaseBatchOperations.set(0);
        databaseSingleOperations.set(0);
    }

    /**
     * Starts periodic metrics reporting
     */
    private void startMetricsReporting() {
        // Report metrics every 5 minutes
        taskScheduler.runAsyncRepeating(() -> {
            // Both config keys are reread on every run, so toggling them takes effect at the next
            // interval without rescheduling. Because delay and period are equal, the first check
            // comes one full interval after construction. Stats are built only when monitoring is
            // enabled and logged only when metrics logging is also on.
            if (plugin.getConfig().getBoolean("performance.monitoring_enabled", true)) {
                Map<String, Object> stats = getPerformanceStats();
                if (plugin.getConfig().getBoolean("logging.performance_metrics", false)) {
                    logPerformanceMetrics(stats);
                }
            }
        }, 6000L, 6000L); // 5 minutes = 6000 ticks
    }

    /**
     * Logs performance metrics to console/log file
     */
    private void logPerformanceMetrics(Map<String, Object> stats) {
        plugin.getLogger().info("=== Dynamic Trade Detection Performance Metrics ===");
        plugin.getLogger().info(String.format("Trade Detections: %d (avg %.2f ms)",
            stats.get("total_trade_detections"), stats.get("average_processing_time_ms")));
        // The hit rate is stored as a fraction and scaled by 100 for display, so 0.9 prints as
        // 90.00%.
        plugin.getLogger().info(String.format("Hash Cache: %.2f%% hit rate (%d hits, %d misses)",
            (Double) stats.get("hash_cache_hit_rate") * 100,
            stats.get("hash_cache_hits"), stats.get("hash_cache_misses")));
        plugin.getLogger().info(String.format("Database Ops: %d batch, %d single (%.2f%% efficiency)",
            stats.get("database_batch_operations"), stats.get("database_single_operations"),
            (Double) stats.get("database_efficiency_ratio") * 100));
        plugin.getLogger().info("==================================================");
    }

    /**
     * Checks if performance targets are being met
     */
    public boolean arePerformanceTargetsMet() {
        Map<String, Object> stats = getPerformanceStats();

        // Performance targets
        double MAX_AVERAGE_PROCESSING_TIME_MS = 5.0;
        double MIN_HASH_CACHE_HIT_RATE = 0.80; // 80%
        double MIN_DATABASE_EFFICIENCY_RATIO = 0.70; // 70% batch operations

        // These casts succeed even with zero recorded events, because getPerformanceStats stores
        // 0.0 as a Double in that case.
        double avgProcessingTime = (Double) stats.get("average_processing_time_ms");
        double hashHitRate = (Double) stats.get("hash_cache_hit_rate");
        double dbEfficiency = (Double) stats.get("database_efficiency_ratio");

        // With nothing recorded, the average time of 0.0 passes but a hit rate and efficiency of
        // 0.0 fail. A fresh or just-reset monitor therefore returns false and logs two warnings.
        boolean processingTimeOk = avgProcessingTime <= MAX_AVERAGE_PROCESSING_TIME_MS;
        boolean cacheHitRateOk = hashHitRate >= MIN_HASH_CACHE_HIT_RATE;
        boolean dbEfficiencyOk = dbEfficiency >= MIN_DATABASE_EFFICIENCY_RATIO;

        if (!processingTimeOk) {
            plugin.getLogger().warning(String.format("Performance target missed: Average processing time %.2f ms > %.2f ms",
                avgProcessingTime, MAX_AVERAGE_PROCESSING_TIME_MS));
        }
        if (!cacheHitRateOk) {
            plugin.getLogger().warning(String.format("Performance target missed: Hash cache hit rate %.2f%% < %.2f%%",
                hashHitRate * 100, MIN_HASH_CACHE_HIT_RATE * 100));
        }
        if (!dbEfficiencyOk) {
            plugin.getLogger().warning(String.format("Performance target missed: Database efficiency %.2f%% < %.2f%%",
                dbEfficiency * 100, MIN_DATABASE_EFFICIENCY_RATIO * 100));
        }

        // All three targets must hold. Each missed target has already logged its own warning
        // above, so one call can emit up to three warnings.
        return processingTimeOk && cacheHitRateOk && dbEfficiencyOk;
    }
}
