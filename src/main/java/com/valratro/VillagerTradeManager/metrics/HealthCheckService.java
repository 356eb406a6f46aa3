/*
 * Builds a health report for the plugin from five checks and keeps the latest report for readers.
 * The checks cover plugin state, the database, the server, memory, and cache and query
 * performance. performHealthCheck runs the checks off the calling thread, then stores the result
 * and the time it finished; getLastHealthStatus and isHealthStatusCurrent read those two fields.
 * Each check adds a named component, with its own status and details, to one shared builder and
 * may also change the overall status. A check that throws records a DOWN component holding the
 * exception message instead of failing the whole report.
 */
package com.valratro.VillagerTradeManager.metrics;

import com.valratro.VillagerTradeManager.VillagerTradeManager;
import com.valratro.VillagerTradeManager.database.DatabaseManager;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Server;

public class HealthCheckService {
    
    private final VillagerTradeManager plugin;
    private final MetricsService metricsService;
    /**
     * Holds nothing until the first check completes, so getLastHealthStatus returns null before
     * then.
     */
    private final AtomicReference<HealthStatus> lastHealthStatus;
    private volatile Instant lastHealthCheck;
    
    public HealthCheckService(VillagerTradeManager plugin, MetricsService metricsService) {
        this.plugin = plugin;
        this.metricsService = metricsService;
        this.lastHealthStatus = new AtomicReference<>();
        // Set at construction, so isHealthStatusCurrent is true for the first 30 seconds even
        // though no status is stored yet; MetricsEndpoint covers this with a separate null check.
        this.lastHealthCheck = Instant.now();
    }
    
    public CompletableFuture<HealthStatus> performHealthCheck() {
        // With no executor given, supplyAsync runs the checks on the default async executor. The
        // stored status and timestamp change only after the whole check finishes, so readers see
        // the previous report until then.
        return CompletableFuture.supplyAsync(this::executeHealthCheck)
            .thenApply(status -> {
                lastHealthStatus.set(status);
                lastHealthCheck = Instant.now();
                return status;
            });
    }
    
    /**
     * Each check may overwrite the overall status, and the last write wins, but a DOWN is never
     * replaced. The plugin check runs first because it is the only one that can set UP again.
     */
    private HealthStatus executeHealthCheck() {
        // Example: the plugin check sets UP and an unresponsive database sets DOWN. Memory at 92%
        // then asks for DEGRADED and is ignored, so the report stays DOWN. With a healthy
        // database, the same memory reading would leave the report DEGRADED.
        HealthStatus.Builder statusBuilder = HealthStatus.builder()
            .timestamp(Instant.now())
            .overallStatus(HealthStatus.Status.UP);
        
        // Check plugin health
        checkPluginHealth(statusBuilder);
        
        // Check database health
        checkDatabaseHealth(statusBuilder);
        
        // Check server health
        checkServerHealth(statusBuilder);
        
        // Check memory usage
        checkMemoryHealth(statusBuilder);
        
        // Check performance metrics
        checkPerformanceHealth(statusBuilder);
        
        return statusBuilder.build();
    }
    
    private void checkPluginHealth(HealthStatus.Builder builder) {
        try {
            boolean pluginEnabled = plugin.isEnabled();
            boolean pluginValid = plugin.getPluginMeta() != null && plugin.getPluginMeta().getName() != null;
            
            builder.component("plugin", HealthComponent.builder()
                .status(pluginEnabled && pluginValid ? HealthStatus.Status.UP : HealthStatus.Status.DOWN)
                .details(Map.of(
                    "enabled", pluginEnabled,
                    "valid", pluginValid,
                    "version", plugin.getPluginMeta().getVersion()
                ))
                .build());
                
            if (pluginEnabled && pluginValid) {
                builder.overallStatus(HealthStatus.Status.UP);
            } else {
                builder.overallStatus(HealthStatus.Status.DOWN);
            }
            
        } catch (Exception e) {
            builder.component("plugin", HealthComponent.builder()
                .status(HealthStatus.Status.DOWN)
                .details(Map.of("error", e.getMessage()))
                .build());
            builder.overallStatus(HealthStatus.Status.DOWN);
        }
    }
    
    private void checkDatabaseHealth(HealthStatus.Builder builder) {
        try {
            DatabaseManager dbManager = plugin.getDatabaseManager();
            boolean connected = dbManager.isConnected();
            
            Map<String, Object> details = new HashMap<>();
            details.put("connected", connected);
            details.put("type", dbManager.getDatabaseType().toString());
            
            // Test database responsiveness
            Instant start = Instant.now();
            // Blocks this worker thread until the connection test completes, with no timeout. A
            // failed future makes get throw, which lands in the catch and marks the database DOWN.
            // The time measured around this call is reported as the response time.
            boolean responsive = dbManager.testConnection().get();
            Duration responseTime = Duration.between(start, Instant.now());
            
            details.put("responsive", responsive);
            details.put("responseTimeMs", responseTime.toMillis());
            
            // Get database statistics
            double successRate = metricsService.getQuerySuccessRate();
            details.put("querySuccessRate", successRate);
            
            // UP needs a query success rate strictly above 0.95, so a rate of exactly 0.95 gives
            // DEGRADED. DEGRADED only labels this component and leaves the overall status alone.
            HealthStatus.Status dbStatus = connected && responsive && successRate > 0.95 ? 
                HealthStatus.Status.UP : HealthStatus.Status.DEGRADED;
                
            // A lost connection or a failed test overrides the rate-based status, and it is the
            // only database result that lowers the whole report.
            if (!connected || !responsive) {
                dbStatus = HealthStatus.Status.DOWN;
                builder.overallStatus(HealthStatus.Status.DOWN);
            }
            
            builder.component("database", HealthComponent.builder()
                .status(dbStatus)
                .details(details)
                .build());
            
        } catch (Exception e) {
            builder.component("database", HealthComponent.builder()
                .status(HealthStatus.Status.DOWN)
                .details(Map.of("error", e.getMessage()))
                .build());
            builder.overallStatus(HealthStatus.Status.DOWN);
        }
    }
    
    private void checkServerHealth(HealthStatus.Builder builder) {
        try {
            Server server = plugin.getServer();
            boolean running = !server.isStopping();
            
            Map<String, Object> details = new HashMap<>();
            details.put("running", running);
            details.put("version", server.getVersion());
            details.put("bukkitVersion", server.getBukkitVersion());
            details.put("onlinePlayers", server.getOnlinePlayers().size());
            details.put("maxPlayers", server.getMaxPlayers());
            // getTPS returns the server's recent ticks-per-second averages as an array, stored
            // here unchanged; the loop below averages its entries.
            details.put("tps", server.getTPS()); // Ticks per second
            
            // Calculate average TPS
            double avgTps = 0;
            double[] tps = server.getTPS();
            for (double t : tps) {
                avgTps += t;
            }
            // Example: entries of 20, 18 and 10 average to 16.0, which passes the 15.0 threshold
            // below. An empty array would give 0/0, which is NaN; NaN fails the threshold and
            // yields DEGRADED.
            avgTps = avgTps / tps.length;
            details.put("averageTps", avgTps);
            
            // A slow server only marks this component DEGRADED. As with the database, only a
            // stopping server sets the overall status to DOWN.
            HealthStatus.Status serverStatus = running && avgTps > 15.0 ? 
                HealthStatus.Status.UP : HealthStatus.Status.DEGRADED;
                
            if (!running) {
                serverStatus = HealthStatus.Status.DOWN;
                builder.overallStatus(HealthStatus.Status.DOWN);
            }
            
            builder.component("server", HealthComponent.builder()
                .status(serverStatus)
                .details(details)
                .build());
            
        } catch (Exception e) {
            builder.component("server", HealthComponent.builder()
                .status(HealthStatus.Status.DOWN)
                .details(Map.of("error", e.getMessage()))
                .build());
            builder.overallStatus(HealthStatus.Status.DOWN);
        }
    }
    
    private void checkMemoryHealth(HealthStatus.Builder builder) {
        try {
            Runtime runtime = Runtime.getRuntime();
            long totalMemory = runtime.totalMemory();
            long freeMemory = runtime.freeMemory();
            long usedMemory = totalMemory - freeMemory;
            long maxMemory = runtime.maxMemory();
            
            // Usage is measured against maxMemory, the heap ceiling, not against the currently
            // allocated totalMemory. Example: 1,900 MB used of a 2,000 MB ceiling is 95.0%, which
            // is not above 95, so it falls into the DEGRADED branch.
            double memoryUsagePercent = (double) usedMemory / maxMemory * 100;
            
            Map<String, Object> details = new HashMap<>();
            details.put("totalMemory", totalMemory);
            details.put("freeMemory", freeMemory);
            details.put("usedMemory", usedMemory);
            details.put("maxMemory", maxMemory);
            details.put("memoryUsagePercent", memoryUsagePercent);
            
            HealthStatus.Status memoryStatus;
            // Unlike the database and server checks, memory pressure degrades the overall status
            // as well as the component.
            if (memoryUsagePercent > 95) {
                memoryStatus = HealthStatus.Status.DOWN;
                builder.overallStatus(HealthStatus.Status.DOWN);
            } else if (memoryUsagePercent > 90) {
                memoryStatus = HealthStatus.Status.DEGRADED;
                builder.overallStatus(HealthStatus.Status.DEGRADED);
            } else {
                memoryStatus = HealthStatus.Status.UP;
            }
            
            builder.component("memory", HealthComponent.builder()
                .status(memoryStatus)
                .details(details)
                .build());
                
        } catch (Exception e) {
            builder.component("memory", HealthComponent.builder()
                .status(HealthStatus.Status.DOWN)
                .details(Map.of("error", e.getMessage()))
                .build());
            builder.overallStatus(HealthStatus.Status.DOWN);
        }
    }
    
    private void checkPerformanceHealth(HealthStatus.Builder builder) {
        try {
            Map<String, Object> details = new HashMap<>();
            
            // Cache performance
            double cacheHitRatio = metricsService.getCacheHitRatio();
            details.put("cacheHitRatio", cacheHitRatio);
            
            // Query performance
            double querySuccessRate = metricsService.getQuerySuccessRate();
            details.put("querySuccessRate", querySuccessRate);
            
            // Overall performance score (0-1)
            double performanceScore = (cacheHitRatio + querySuccessRate) / 2;
            details.put("performanceScore", performanceScore);
            
            HealthStatus.Status perfStatus = performanceScore > 0.8 ? 
                HealthStatus.Status.UP : HealthStatus.Status.DEGRADED;
                
            builder.component("performance", HealthComponent.builder()
                .status(perfStatus)
                .details(details)
                .build());
                
            if (performanceScore < 0.5) {
                builder.overallStatus(HealthStatus.Status.DEGRADED);
            }
            
        } catch (Exception e) {
            // A failure here marks only this component DOWN and leaves the overall status as the
            // earlier checks set it.
            builder.component("performance", HealthComponent.builder()
                .status(HealthStatus.Status.DOWN)
                .details(Map.of("error", e.getMessage()))
                .build());
        }
    }
    
    public HealthStatus getLastHealthStatus() {
        return lastHealthStatus.get();
    }
    
    public Duration getTimeSinceLastCheck() {
        return Duration.between(lastHealthCheck, Instant.now());
    }
    
    public boolean isHealthStatusCurrent() {
        // getSeconds truncates, so a report up to 29.999 seconds old still counts as current.
        return getTimeSinceLastCheck().getSeconds() < 30; // Health check is current if < 30 seconds old
    }
    
    /**
     * An unchangeable snapshot: build copies the component map with Map.copyOf, so later builder
     * changes do not reach it, and the returned map rejects changes.
     */
    public static class HealthStatus {
        public enum Status {
            UP, DOWN, DEGRADED
        }
        
        private final Status overallStatus;
        private final Instant timestamp;
        private final Map<String, HealthComponent> components;
        
        private HealthStatus(Status overallStatus, Instant timestamp, Map<String, HealthComponent> components) {
            this.overallStatus = overallStatus;
            this.timestamp = timestamp;
            this.components = components;
        }
        
        public Status getOverallStatus() {
            return overallStatus;
        }
        
        public Instant getTimestamp() {
            return timestamp;
        }
        
        public Map<String, HealthComponent> getComponents() {
            return components;
        }
        
        public static Builder builder() {
            return new Builder();
        }
        
        public static class Builder {
            /**
             * Starts at UP, so a report in which no check sets a status reads as UP.
             */
            private Status overallStatus = Status.UP;
            private Instant timestamp;
            private final Map<String, HealthComponent> components = new HashMap<>();
            
            public Builder overallStatus(Status status) {
                // UP and DEGRADED can overwrite each other freely; only a stored DOWN blocks
                // further writes.
                if (this.overallStatus != Status.DOWN) {
                    this.overallStatus = status;
                }
                return this;
            }
            
            public Builder timestamp(Instant timestamp) {
                this.timestamp = timestamp;
                return this;
            }
            
            public Builder component(String name, HealthComponent component) {
                // Reusing a name replaces the earlier component.
                this.components.put(name, component);
                return this;
            }
            
            public HealthStatus build() {
                return new HealthStatus(overallStatus, timestamp, Map.copyOf(components));
            }
        }
    }
    
    /**
     * The result of one check: a status plus a detail map that is copied on build.
     */
    public static class HealthComponent {
        private final HealthStatus.Status status;
        private final Map<String, Object> details;
        
        private HealthComponent(HealthStatus.Status status, Map<String, Object> details) {
            this.status = status;
            this.details = details;
        }
        
        public HealthStatus.Status getStatus() {
            return status;
        }
        
        public Map<String, Object> getDetails() {
            return details;
        }
        
        public static Builder builder() {
            return new Builder();
        }
        
        public static class Builder {
            /**
             * Stays null until status is called; build does not require it.
             */
            private HealthStatus.Status status;
            private final Map<String, Object> details = new HashMap<>();
            
            public Builder status(HealthStatus.Status status) {
                this.status = status;
                return this;
            }
            
            public Builder details(Map<String, Object> details) {
                // Merges into the entries gathered so far instead of replacing them; a repeated
                // key keeps the latest value.
                this.details.putAll(details);
                return this;
            }
            
            public Builder detail(String key, Object value) {
                this.details.put(key, value);
                return this;
            }
            
            public HealthComponent build() {
                // Map.copyOf rejects null values, so build throws if any detail value is null.
                return new HealthComponent(status, Map.copyOf(details));
            }
        }
    }
}
