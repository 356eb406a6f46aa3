/*
 * Turns data from the health and metrics services into strings for outside monitoring. Health,
 * metric and plugin data become JSON built from plain maps with a Jackson ObjectMapper, while the
 * metrics service's Prometheus text is passed straight through. The health JSON reuses the last
 * stored report while it exists and is under 30 seconds old; otherwise it runs a new check and
 * waits for it. Each JSON method catches any exception and returns a small error object instead,
 * so callers always get a string. Readiness and liveness are plain booleans, and initialize and
 * shutdown only log when verbose startup logging is configured.
 */
package com.valratro.VillagerTradeManager.metrics;

import com.valratro.VillagerTradeManager.VillagerTradeManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

public class MetricsEndpoint {
    
    private final VillagerTradeManager plugin;
    private final MetricsService metricsService;
    private final HealthCheckService healthCheckService;
    private final ObjectMapper objectMapper;
    
    public MetricsEndpoint(VillagerTradeManager plugin,
                          MetricsService metricsService,
                          HealthCheckService healthCheckService) {
        this.plugin = plugin;
        this.metricsService = metricsService;
        this.healthCheckService = healthCheckService;
        // One mapper is created per endpoint and reused for every response.
        this.objectMapper = new ObjectMapper();
    }
    
    public void initialize() {
        if (plugin.getConfig().getBoolean("logging.startup_verbose", false)) {
            plugin.getLogger().info("Metrics endpoint service initialized");
        }
    }
    
    // Get health status as JSON for external monitoring
    public String getHealthStatusJson() {
        try {
            HealthCheckService.HealthStatus healthStatus = healthCheckService.getLastHealthStatus();
            
            // If no recent health check, perform one
            if (healthStatus == null || !healthCheckService.isHealthStatusCurrent()) {
                // get blocks the calling thread until every check, including the database
                // connection test, finishes. An exception from it is caught below and turned into
                // the error JSON.
                healthStatus = healthCheckService.performHealthCheck().get();
            }
            
            Map<String, Object> response = new HashMap<>();
            // Enum names are lowercased, so clients see "up", "down" or "degraded".
            response.put("status", healthStatus.getOverallStatus().toString().toLowerCase());
            response.put("timestamp", healthStatus.getTimestamp().toString());
            
            Map<String, Object> components = new HashMap<>();
            for (Map.Entry<String, HealthCheckService.HealthComponent> entry : healthStatus.getComponents().entrySet()) {
                Map<String, Object> componentData = new HashMap<>();
                componentData.put("status", entry.getValue().getStatus().toString().toLowerCase());
                // The component's detail map is written as a nested JSON object, and Jackson
                // serializes values such as the TPS array as they are.
                componentData.put("details", entry.getValue().getDetails());
                components.put(entry.getKey(), componentData);
            }
            response.put("components", components);
            
            return objectMapper.writeValueAsString(response);
            
        } catch (Exception e) {
            // Builds the error object directly as an ObjectNode, so this path does not depend on
            // writeValueAsString; a null exception message becomes a JSON null.
            return objectMapper.createObjectNode().put("status", "error").put("message", e.getMessage()).toString();
        }
    }
    
    // Get Prometheus-format metrics for scraping
    public String getMetricsPrometheus() {
        // Returns the metrics service's text unchanged; nothing here catches its errors.
        return metricsService.exportPrometheus();
    }
    
    // Get current metric values as JSON
    public String getMetricsJson() {
        try {
            Map<String, Object> metrics = new HashMap<>();
            
            // Get some key metric values directly (simplified)
            metrics.put("database", Map.of(
                "connections_active", 0L,
                "queries_total", 0L,
                "queries_failed", 0L
            ));
            
            metrics.put("cache", Map.of(
                "hits", 0L,
                "misses", 0L,
                "hit_ratio", metricsService.getCacheHitRatio()
            ));
            
            metrics.put("plugin", Map.of(
                "commands_executed", 0L,
                "migrations_completed", 0L,
                "health_status", 1.0
            ));
            
            // Calculate performance metrics
            metrics.put("performance", Map.of(
                "cache_hit_ratio", metricsService.getCacheHitRatio(),
                "query_success_rate", metricsService.getQuerySuccessRate()
            ));
            
            return objectMapper.writeValueAsString(metrics);
            
        } catch (Exception e) {
            return objectMapper.createObjectNode().put("error", e.getMessage()).toString();
        }
    }
    
    // Get plugin information
    public String getPluginInfoJson() {
        try {
            Map<String, Object> info = new HashMap<>();
            // Each getPluginMeta field goes straight into a HashMap, which accepts null values, so
            // an unset description or website is written as JSON null.
            info.put("name", plugin.getPluginMeta().getName());
            info.put("version", plugin.getPluginMeta().getVersion());
            info.put("description", plugin.getPluginMeta().getDescription());
            info.put("authors", plugin.getPluginMeta().getAuthors());
            info.put("website", plugin.getPluginMeta().getWebsite());
            
            // Runtime info
            Map<String, Object> server = new HashMap<>();
            server.put("version", plugin.getServer().getVersion());
            server.put("bukkit_version", plugin.getServer().getBukkitVersion());
            server.put("online_players", plugin.getServer().getOnlinePlayers().size());
            server.put("max_players", plugin.getServer().getMaxPlayers());
            // getTPS is an array and is serialized as a JSON array of numbers.
            server.put("tps", plugin.getServer().getTPS());
            info.put("server", server);
            
            // Database info
            info.put("database_type", plugin.getDatabaseManager().getDatabaseType().toString());
            
            // Current time in epoch seconds
            info.put("uptime_seconds", System.currentTimeMillis() / 1000);
            
            return objectMapper.writeValueAsString(info);
            
        } catch (Exception e) {
            return objectMapper.createObjectNode().put("error", e.getMessage()).toString();
        }
    }
    
    // Readiness check: database connected and plugin enabled
    public boolean isReady() {
        // A more comprehensive readiness check than just "alive"
        boolean databaseReady = plugin.getDatabaseManager().isConnected();
        // Both conditions must hold. Unlike getHealthStatusJson, this reads live state directly
        // and runs no health check.
        boolean pluginReady = plugin.isEnabled();
        return databaseReady && pluginReady;
    }
    
    // Liveness check - basic check that plugin is running
    public boolean isAlive() {
        return true; // If we got here, we're alive
    }
    
    public void shutdown() {
        // Logs only when verbose startup logging is enabled, the same as initialize.
        if (plugin.getConfig().getBoolean("logging.startup_verbose", false)) {
            plugin.getLogger().info("Metrics endpoint service shut down");
        }
    }
}
