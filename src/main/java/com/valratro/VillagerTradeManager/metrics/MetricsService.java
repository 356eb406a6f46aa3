package com.valratro.VillagerTradeManager.metrics;

import com.valratro.VillagerTradeManager.VillagerTradeManager;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Metrics service for monitoring VTM plugin performance and usage
 */
public class MetricsService implements MeterBinder {
    
    private final VillagerTradeManager plugin;
    private final MeterRegistry registry;
    
    // Performance metrics
    private final ConcurrentMap<String, AtomicLong> customCounters;
    private final ConcurrentMap<String, AtomicLong> customGauges;
    
    // Database metrics
    private final AtomicLong activeConnections;
    private final AtomicLong totalQueries;
    private final AtomicLong failedQueries;
    private final AtomicLong cacheHits;
    private final AtomicLong cacheMisses;
    
    // Usage metrics
    private final AtomicLong commandExecutions;
    private final AtomicLong migrationOperations;
    
    /**
     * Create metrics service
     */
    public MetricsService(VillagerTradeManager plugin) {
        this.plugin = plugin;
        // In-memory registry; other code reaches it through getRegistry.
        this.registry = new SimpleMeterRegistry();
        
        // Initialize counters
        this.customCounters = new ConcurrentHashMap<>();
        this.customGauges = new ConcurrentHashMap<>();
        
        // Initialize metrics
        this.activeConnections = new AtomicLong(0);
        this.totalQueries = new AtomicLong(0);
        this.failedQueries = new AtomicLong(0);
        this.cacheHits = new AtomicLong(0);
        this.cacheMisses = new AtomicLong(0);
        this.commandExecutions = new AtomicLong(0);
        this.migrationOperations = new AtomicLong(0);
        
        // Register native JVM metrics
        bindSystemMetrics();
        
        // Register VTM-specific metrics
        bindTo(registry);
    }
    
    /**
     * Bind system metrics to registry
     */
    private void bindSystemMetrics() {
        new JvmMemoryMetrics().bindTo(registry);
        new JvmThreadMetrics().bindTo(registry);
        new ProcessorMetrics().bindTo(registry);
    }
    
    /**
     * Registers gauges over the same AtomicLong instances, so binding a second registry shows the
     * same live values there too. The health gauge uses this service itself as its state object.
     */
    @Override
    public void bindTo(MeterRegistry registry) {
        // Database Metrics
        registry.gauge("vtm.database.connections.active", activeConnections, AtomicLong::get);
        registry.gauge("vtm.database.queries.total", totalQueries, AtomicLong::get);
        registry.gauge("vtm.database.queries.failed", failedQueries, AtomicLong::get);
        
        // Cache Metrics
        registry.gauge("vtm.cache.hits", cacheHits, AtomicLong::get);
        registry.gauge("vtm.cache.misses", cacheMisses, AtomicLong::get);
        
        // Usage Metrics
        registry.gauge("vtm.commands.executed", commandExecutions, AtomicLong::get);
        registry.gauge("vtm.migrations.completed", migrationOperations, AtomicLong::get);
        
        // Plugin Health Metrics
        registry.gauge("vtm.health.status", this, MetricsService::getHealthStatus);
    }
    
    // Database metrics recording
    public void recordConnectionOpened() {
        activeConnections.incrementAndGet();
    }
    
    public void recordConnectionClosed() {
        // Must be paired with recordConnectionOpened; an unmatched close takes the gauge below
        // zero.
        activeConnections.decrementAndGet();
    }
    
    public void recordQuerySuccess() {
        totalQueries.incrementAndGet();
    }
    
    public void recordQueryFailure() {
        // A failure also counts toward the total, which keeps failed at or below total so
        // getQuerySuccessRate stays between 0 and 1.
        totalQueries.incrementAndGet();
        failedQueries.incrementAndGet();
    }
    
    // Cache metrics recording
    public void recordCacheHit() {
        cacheHits.incrementAndGet();
    }
    
    public void recordCacheMiss() {
        cacheMisses.incrementAndGet();
    }
    
    // Usage metrics recording
    public void recordCommandExecution(String commandName) {
        commandExecutions.incrementAndGet();
        // Each distinct name adds its own registered gauge; for example "trade" becomes
        // vtm.commands.trade.
        getOrCreateCounter("vtm.commands." + commandName).incrementAndGet();
    }
    
    public void recordMigrationOperation(String operationType) {
        migrationOperations.incrementAndGet();
        getOrCreateCounter("vtm.migrations." + operationType).incrementAndGet();
    }
    
    /**
     * Record custom metric
     */
    public void recordCustomMetric(String name, long value) {
        // Overwrites rather than adds, so the last value wins.
        getOrCreateGauge(name).set(value);
    }
    
    /**
     * Increment counter by name
     */
    public void incrementCounter(String name) {
        getOrCreateCounter(name).incrementAndGet();
    }
    
    /**
     * Get or create counter metric
     */
    private AtomicLong getOrCreateCounter(String name) {
        // Registration runs inside computeIfAbsent, so each name is registered only when its entry
        // is created. Micrometer gauges hold their state weakly, and this map keeps the AtomicLong
        // reachable.
        return customCounters.computeIfAbsent(name, k -> {
            AtomicLong counter = new AtomicLong(0);
            registry.gauge(k, counter, AtomicLong::get);
            return counter;
        });
    }
    
    /**
     * Get or create gauge metric
     */
    private AtomicLong getOrCreateGauge(String name) {
        return customGauges.computeIfAbsent(name, k -> {
            AtomicLong gauge = new AtomicLong(0);
            // The AtomicLong is used directly as the gauge's Number value.
            registry.gauge(k, gauge);
            return gauge;
        });
    }
    
    /**
     * Get health status metric (1.0 = healthy, 0.0 = unhealthy)
     */
    private double getHealthStatus() {
        // Evaluated on every gauge read and on every export, so the database manager is queried
        // each time.
        boolean databaseHealthy = plugin.getDatabaseManager().isConnected();
        boolean pluginEnabled = plugin.isEnabled();
        
        return (databaseHealthy && pluginEnabled) ? 1.0 : 0.0;
    }
    
    /**
     * Get cache hit ratio
     */
    public double getCacheHitRatio() {
        long hits = cacheHits.get();
        long misses = cacheMisses.get();
        long total = hits + misses;
        
        // With no samples the ratio is 0.0. Example: 3 hits and 1 miss give 0.75.
        return total > 0 ? (double) hits / total : 0.0;
    }
    
    /**
     * Get query success rate
     */
    public double getQuerySuccessRate() {
        long total = totalQueries.get();
        long failed = failedQueries.get();
        
        // With no queries the rate is 1.0. Example: 10 total with 2 failed gives 0.8.
        return total > 0 ? (double) (total - failed) / total : 1.0;
    }
    
    /**
     * Get metrics registry for external access
     */
    public MeterRegistry getRegistry() {
        return registry;
    }
    
    /**
     * Export metrics in Prometheus format
     */
    public String exportPrometheus() {
        StringBuilder sb = new StringBuilder();
        sb.append("# VTM Plugin Metrics\n");
        // Only the fixed counters and the health status are written here; custom counters and
        // gauges are left out.
        sb.append("vtm_database_connections_active ").append(activeConnections.get()).append("\n");
        sb.append("vtm_database_queries_total ").append(totalQueries.get()).append("\n");
        sb.append("vtm_database_queries_failed ").append(failedQueries.get()).append("\n");
        sb.append("vtm_cache_hits ").append(cacheHits.get()).append("\n");
        sb.append("vtm_cache_misses ").append(cacheMisses.get()).append("\n");
        sb.append("vtm_commands_executed ").append(commandExecutions.get()).append("\n");
        sb.append("vtm_migrations_completed ").append(migrationOperations.get()).append("\n");
        sb.append("vtm_health_status ").append(getHealthStatus()).append("\n");
        
        return sb.toString();
    }
    
    /**
     * Reset metrics (use with caution)
     */
    public void reset() {
        activeConnections.set(0);
        totalQueries.set(0);
        failedQueries.set(0);
        cacheHits.set(0);
        cacheMisses.set(0);
        commandExecutions.set(0);
        migrationOperations.set(0);
        
        // The registered gauges keep reading these same values, so they are zeroed, not dropped.
        customCounters.values().forEach(counter -> counter.set(0));
        customGauges.values().forEach(gauge -> gauge.set(0));
        
    }
    
    /**
     * Cleanup old metrics (periodic maintenance)
     */
    public void periodicCleanup() {
        // Reset certain counters that shouldn't accumulate indefinitely
        commandExecutions.set(0); // Reset command execution counter
        // Command and cache counts restart here, so getCacheHitRatio covers only the time since
        // the last cleanup. Query and migration counts keep accumulating.
        cacheHits.set(0);
        cacheMisses.set(0);
        
        // Drop custom metrics that are still zero once there are many of them
        if (customCounters.size() > 1000) {
            // Runs only when there are more than 1000 entries (1001 triggers it, 1000 does not),
            // and removes only entries whose value is exactly zero, with their registered gauges,
            // so that a later use of the name registers it again.
            customCounters.entrySet().removeIf(entry -> entry.getValue().get() == 0
                    && registry.remove(registry.get(entry.getKey()).gauge()) != null);
        }
        
        if (customGauges.size() > 1000) {
            customGauges.entrySet().removeIf(entry -> entry.getValue().get() == 0
                    && registry.remove(registry.get(entry.getKey()).gauge()) != null);
        }
    }
}
