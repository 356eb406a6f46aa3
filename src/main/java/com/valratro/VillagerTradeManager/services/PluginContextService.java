/*
 * Builds a nested map describing the running plugin: its metadata, server and per-world details,
 * database and feature switches read from config with defaults, JVM heap and server TPS, and
 * villager counts across every loaded world. gatherPluginContext calls the private gatherers in
 * turn and nests each returned map under its own key, giving a tree of maps, numbers and strings.
 * analyzeFunction is independent of that: it matches a free-text query against keywords and
 * returns one of several fixed descriptive texts, falling back to a general summary.
 */
package com.valratro.VillagerTradeManager.services;

import com.valratro.VillagerTradeManager.VillagerTradeManager;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Villager;

/**
 * Service for gathering comprehensive plugin context information
 * Provides detailed information about plugin state, server environment, and configuration
 */
public class PluginContextService {

    private final VillagerTradeManager plugin;

    public PluginContextService(VillagerTradeManager plugin) {
        this.plugin = plugin;
    }

    /**
     * Gathers comprehensive plugin context information
     */
    public Map<String, Object> gatherPluginContext() {
        // A new HashMap is built on every call, so each caller gets its own map and nothing is
        // cached between calls.
        Map<String, Object> context = new HashMap<>();

        // Basic plugin information
        context.put("plugin_version", plugin.getPluginMeta().getVersion());
        context.put("plugin_name", plugin.getPluginMeta().getName());
        context.put("plugin_enabled", plugin.isEnabled());

        // Server information
        context.put("server_version", Bukkit.getVersion());
        context.put("bukkit_version", Bukkit.getBukkitVersion());
        context.put("server_name", Bukkit.getServer().getName());
        context.put("online_players", Bukkit.getOnlinePlayers().size());
        context.put("max_players", Bukkit.getMaxPlayers());

        // World information
        context.put("worlds", gatherWorldInformation());

        // Database information
        context.put("database_type", plugin.getConfig().getString("database.type", "sqlite"));
        context.put("database_status", getDatabaseStatus());

        // Configuration status
        context.put("trade_management_enabled", plugin.getConfig().getBoolean("core.trade_management_enabled", true));
        context.put("dynamic_trades_enabled", plugin.getConfig().getBoolean("dynamic_trades.enabled", true));
        context.put("trade_enhancements_enabled", plugin.getConfig().getBoolean("trade_enhancements.enabled", true));
        context.put("metrics_enabled", plugin.getConfig().getBoolean("metrics.enabled", false));

        // Performance metrics
        context.put("performance_metrics", gatherPerformanceMetrics());

        // Villager statistics
        context.put("villager_statistics", gatherVillagerStatistics());

        // AI Assistant configuration
        context.put("ai_assistant_enabled", plugin.getConfig().getBoolean("ai_assistant.enabled", true));
        context.put("groq_enabled", plugin.getConfig().getBoolean("ai_assistant.groq.enabled", true));

        return context;
    }

    /**
     * Gathers information about all loaded worlds
     */
    private Map<String, Object> gatherWorldInformation() {
        // Keyed by world name, with each value a small map that repeats the name inside it.
        Map<String, Object> worldsInfo = new HashMap<>();

        for (World world : Bukkit.getWorlds()) {
            Map<String, Object> worldData = new HashMap<>();
            worldData.put("name", world.getName());
            worldData.put("environment", world.getEnvironment().name());
            worldData.put("difficulty", world.getDifficulty().name());
            // Chunk and entity counts are taken at call time and change as chunks load and
            // entities spawn, so they describe a single moment.
            worldData.put("loaded_chunks", world.getLoadedChunks().length);
            worldData.put("entities", world.getEntities().size());

            worldsInfo.put(world.getName(), worldData);
        }

        return worldsInfo;
    }

    /**
     * Reports the database status based on whether the database service is available
     */
    private String getDatabaseStatus() {
        try {
            // Any exception while fetching the service is logged and reported as "Unknown", the
            // same string as a null service, so callers cannot tell the two cases apart from the
            // result.
            DatabaseService databaseService =
                plugin.getDatabaseService();

            if (databaseService == null) {
                return "Unknown";
            }

            // "Connected" is returned as soon as the service object is non-null; no query or
            // connection check is made here.
            return "Connected";
        } catch (Exception e) {
            plugin.getLogger().warning("Error checking database status: " + e.getMessage());
            return "Unknown";
        }
    }

    /**
     * Gathers memory and TPS metrics, plus plugin metric hints if the metrics system is enabled
     */
    private Map<String, Object> gatherPerformanceMetrics() {
        Map<String, Object> metrics = new HashMap<>();

        // Memory usage
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();

        // Integer division truncates to whole megabytes, so 1610612736 bytes gives 1536.
        metrics.put("heap_used_mb", heapUsage.getUsed() / 1024 / 1024);
        metrics.put("heap_max_mb", heapUsage.getMax() / 1024 / 1024);
        // Cast to double before dividing so the fraction is kept: 512 MB used of 2048 MB max gives
        // 25.0.
        metrics.put("heap_percentage", (double) heapUsage.getUsed() / heapUsage.getMax() * 100);

        // Server performance
        try {
            // The three array slots are stored as the 1, 5 and 15 minute averages. Each is a
            // two-decimal string such as "19.98", not a number.
            double[] tps = Bukkit.getServer().getTPS();
            metrics.put("server_tps_1m", String.format("%.2f", tps[0]));
            metrics.put("server_tps_5m", String.format("%.2f", tps[1]));
            metrics.put("server_tps_15m", String.format("%.2f", tps[2]));
        } catch (Exception e) {
            // On any failure, only this single key is written in place of the three server_tps_*
            // keys, so readers must handle either shape.
            metrics.put("server_tps", "Unavailable");
        }

        // Plugin-specific metrics (if available)
        if (plugin.getConfig().getBoolean("metrics.enabled", false)) {
            // These entries are fixed text, not measured values, and appear only when
            // metrics.enabled is true.
            metrics.put("plugin_cache_hit_rate", "Available via /metrics endpoint");
            metrics.put("database_query_count", "Available via /metrics endpoint");
        }

        return metrics;
    }

    /**
     * Gathers statistics about villagers in loaded worlds
     */
    private Map<String, Object> gatherVillagerStatistics() {
        Map<String, Object> stats = new HashMap<>();
        AtomicInteger totalVillagers = new AtomicInteger(0);
        AtomicInteger tradingVillagers = new AtomicInteger(0);
        Map<String, Integer> professionCounts = new HashMap<>();

        // Iterate through all worlds and count villagers
        for (World world : Bukkit.getWorlds()) {
            // Walks every entity in every loaded world on each call, so the cost grows with the
            // total entity count.
            for (Entity entity : world.getEntities()) {
                if (entity instanceof Villager villager) {
                    totalVillagers.incrementAndGet();

                    // Count by profession
                    if (villager.getProfession() != null) {
                        // The namespaced key string, such as "minecraft:farmer", is the map key.
                        // getOrDefault makes a profession's first villager count as 0 + 1.
                        String profession = villager.getProfession().getKey().asString();
                        professionCounts.put(profession, professionCounts.getOrDefault(profession, 0) + 1);
                    }

                    // Count trading villagers
                    if (!villager.getRecipes().isEmpty()) {
                        tradingVillagers.incrementAndGet();
                    }
                }
            }
        }

        stats.put("total_villagers", totalVillagers.get());
        stats.put("trading_villagers", tradingVillagers.get());
        stats.put("profession_distribution", professionCounts);

        return stats;
    }

    /**
     * Provides detailed analysis of specific plugin functions or features
     */
    public String analyzeFunction(String functionName) {
        // Null, empty or whitespace-only input gets the general summary instead of a keyword
        // match.
        if (functionName == null || functionName.trim().isEmpty()) {
            return getGeneralPluginCapabilities();
        }

        // Lowercasing before matching makes the keywords case-insensitive, so "Trade Service"
        // becomes "trade service".
        String lowerFunction = functionName.toLowerCase().trim();

        // Analyze specific function types
        if (lowerFunction.contains("command") || lowerFunction.contains("handler")) {
            return analyzeCommandHandlers(lowerFunction);
        } else if (lowerFunction.contains("service")) {
            return analyzeServices(lowerFunction);
        } else if (lowerFunction.contains("database") || lowerFunction.contains("db")) {
            return analyzeDatabaseCapabilities(lowerFunction);
        } else if (lowerFunction.contains("trade")) {
            return analyzeTradeCapabilities(lowerFunction);
        } else if (lowerFunction.contains("config")) {
            return analyzeConfigurationCapabilities(lowerFunction);
        } else {
            return getGeneralPluginCapabilities();
        }
    }

    /**
     * Analyzes command handler capabilities
     */
    private String analyzeCommandHandlers(String query) {
        // Returns the same fixed text for any query. This helper and the other analyze helpers
        // below do not read their query argument.
        return "The plugin features a comprehensive command system with specialized handlers for:\n" +
               "• Trade Management: setprice, listtrades, resetprice\n" +
               "• Villager Inspection: inspectvillager, analyzetrades\n" +
               "• Stock Control: restock, stock management commands\n" +
               "• Administration: banitem, exporttrades, importtrades\n" +
               "• Help System: AI-powered assistance with askquestion\n" +
               "Each handler includes proper permission checking, tab completion, and error handling.";
    }

    /**
     * Analyzes service capabilities
     */
    private String analyzeServices(String query) {
        return "Core services include:\n" +
               "• TradeService: Manages villager trade operations and pricing\n" +
               "• DatabaseService: Handles all database operations with connection pooling\n" +
               "• PriceCalculationService: Dynamic pricing with reputation and demand factors\n" +
               "• StockService: Manages trade stock levels and restocking\n" +
               "• MetricsService: Performance monitoring and health checks\n" +
               "• ConfigurationService: Dynamic configuration management\n" +
               "All services implement proper error handling and resource management.";
    }

    /**
     * Analyzes database capabilities
     */
    private String analyzeDatabaseCapabilities(String query) {
        return "Database capabilities:\n" +
               "• Multi-platform support: SQLite, PostgreSQL, Supabase\n" +
               "• Connection pooling with HikariCP\n" +
               "• Prepared statements for security\n" +
               "• Transaction management\n" +
               "• Schema versioning and migrations\n" +
               "• Query optimization and indexing\n" +
               "• Backup and restore functionality";
    }

    /**
     * Analyzes trade system capabilities
     */
    private String analyzeTradeCapabilities(String query) {
        return "Trade system features:\n" +
               "• Dynamic trade detection and learning\n" +
               "• Custom pricing by profession and item\n" +
               "• Trade enhancement chains and prerequisites\n" +
               "• Stock management with automatic restocking\n" +
               "• Wandering trader support\n" +
               "• Biome and dimension modifiers\n" +
               "• Reputation-based pricing adjustments";
    }

    /**
     * Analyzes configuration capabilities
     */
    private String analyzeConfigurationCapabilities(String query) {
        return "Configuration system:\n" +
               "• Hierarchical YAML configuration\n" +
               "• Runtime configuration reloading\n" +
               "• Validation with detailed error messages\n" +
               "• Environment-specific settings\n" +
               "• Database-persisted overrides\n" +
               "• Comprehensive documentation\n" +
               "• Backup and restore capabilities";
    }

    /**
     * Provides general plugin capabilities overview
     */
    private String getGeneralPluginCapabilities() {
        // Returned both for blank input and for queries that match none of the keywords in
        // analyzeFunction.
        return "Villager Trade Manager is a comprehensive Minecraft plugin that provides:\n\n" +
               "🎯 CORE FEATURES:\n" +
               "• Complete villager trade management and customization\n" +
               "• Dynamic pricing system with reputation and demand factors\n" +
               "• Advanced stock management with automatic restocking\n" +
               "• Trade enhancement system with chains and prerequisites\n" +
               "• Wandering trader support and tracking\n\n" +
               "🛠️ TECHNICAL CAPABILITIES:\n" +
               "• Multi-database support (SQLite, PostgreSQL, Supabase)\n" +
               "• High-performance caching with adaptive strategies\n" +
               "• Comprehensive metrics and monitoring\n" +
               "• Async operations for optimal server performance\n" +
               "• Folia compatibility for modern servers\n\n" +
               "🤖 AI ASSISTANT:\n" +
               "• Intelligent help system with Groq API integration\n" +
               "• Plugin-specific context awareness\n" +
               "• Function analysis capabilities\n" +
               "• Comprehensive knowledge base";
    }
}
