/*
 * Layers optional mechanics on top of villager trading: prerequisites, random availability and
 * price jitter, hint-based discovery, parent-to-child trade chains, biome and dimension modifiers,
 * and per-player unlock criteria. Each mechanic has its own flag, and the integration methods at
 * the end also check a master switch. The constructor reads the flags from plugin config, creates
 * the SQL tables, loads world_trade_variations rows into the two modifier maps, then puts the
 * built-in defaults over them and saves the result. Callers filter with isTradeAvailable, reprice
 * with applyAllEnhancements and report with onTradeCompleted. onTradeCompleted writes discovery,
 * adds one trades_completed progress point and then checks chains against that count.
 */
package com.valratro.VillagerTradeManager.services;

import com.valratro.VillagerTradeManager.VillagerTradeManager;
import com.valratro.VillagerTradeManager.cache.AdaptiveCache;
import com.valratro.VillagerTradeManager.constants.VillagerTradeConstants;
import com.valratro.VillagerTradeManager.exception.DatabaseException;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;

/**
 * Advanced trade enhancement service providing sophisticated trade mechanics
 * including prerequisites, randomization, discovery, progressive unlocking,
 * trade chains, and world-based variations.
 */
public class TradeEnhancementService {
    
    /**
     * Supplies config values and the logger used throughout; debug output is gated by
     * logging.debug_trades or logging.debug_database read from its config on each call.
     */
    @SuppressWarnings("unused")
    private final VillagerTradeManager plugin;
    /**
     * All persistence goes through this. executeQuery hands the ResultSet to a handler lambda
     * whose return value becomes the call's result, and any trailing arguments fill ? placeholders
     * in order. executeUpdate takes a lambda that binds the statement parameters.
     */
    private final DatabaseService databaseService;
    /**
     * Only setEnhancementsEnabled writes through this service.
     */
    private final SettingsService settingsService;
    /**
     * May be null; each reputation read in this class checks for that first, then treats
     * reputation as 0, skips the reputation adjustment, or counts the requirement as met.
     */
    private final ReputationService reputationService;
    @SuppressWarnings("unused")
    private final TradeService tradeService;
    
    // Configuration
    private boolean enhancementsEnabled = true;
    /**
     * Each flag is tested at the top of most of its feature's public methods, and the integration
     * methods test the same flags again before calling in. All start true and are overwritten from
     * config in the constructor.
     */
    private boolean prerequisitesEnabled = true;
    private boolean randomizationEnabled = true;
    private boolean discoveryEnabled = true;
    private boolean tradeChainsEnabled = true;
    private boolean worldVariationsEnabled = true;
    private boolean progressiveUnlockingEnabled = true;
    
    // Randomization settings
    private double tradeAvailabilityRandomness = 0.15; // 15% chance for trades to be temporarily unavailable
    /**
     * Half-width of the price band: with 0.20 a roll lands between 0.80 and 1.20 times the base
     * price, before reputation narrows the band and the world factor scales it.
     */
    private double priceRandomnessFactor = 0.20; // +/-20% price variation
    /**
     * Upper bound on how many shuffled candidates generateRandomTrades rolls for; zero or less
     * makes that method return an empty list at once.
     */
    private int maxRandomTradesPerVillager = 2;
    
    // Discovery settings
    private int discoveryHintsPerTrade = 3;
    /**
     * Chance, per provideTradeHint call that is past its cooldown, that a hint is produced and
     * progress is written.
     */
    private double discoveryRevealChance = 0.25; // 25% chance to reveal hint when villager is interacted with
    /**
     * Minutes that must pass after last_hint_time before provideTradeHint rolls again; multiplied
     * by ONE_MINUTE_MS to compare with millisecond timestamps.
     */
    private long hintCooldownMinutes = 30;
    
    // Trade chain settings
    private int maxChainDepth = 5;
    private boolean allowCircularChains = false;
    
    // World variation settings
    private Map<String, Double> biomeTradeModifiers = new ConcurrentHashMap<>();
    /**
     * Keyed by NORMAL, NETHER and THE_END as produced by getDimensionKey, plus any world names or
     * dimension types loaded from the database. Both maps are ConcurrentHashMap, so trade-time
     * lookups can overlap with writes from addWorldVariation.
     */
    private Map<String, Double> dimensionTradeModifiers = new ConcurrentHashMap<>();
    
    // Advanced caching for performance optimization
    private final AdaptiveCache<String, TradePrerequisite> prerequisiteCache;
    /**
     * Written by createTradeChain and getChainUnlocks and cleared per key by removeTradeChain; the
     * chain queries in this class go to the database each time, and getCacheStatistics reports the
     * cache's size.
     */
    private final AdaptiveCache<String, TradeChain> tradeChainCache;
    /**
     * Maps a player UUID string to that player's fully discovered trade IDs. getDiscoveredTrades
     * hands out copies, and recordTradeDiscovery replaces the stored list instead of editing it.
     */
    private final AdaptiveCache<String, List<String>> playerDiscoveryCache;

    // Table names
    private static final String TABLE_TRADE_PREREQUISITES = "trade_prerequisites";
    /**
     * These names are spliced into the SQL text; trade_unlock_criteria has no constant and is
     * written out in each of its queries.
     */
    private static final String TABLE_TRADE_CHAINS = "trade_chains";
    private static final String TABLE_PLAYER_DISCOVERIES = "player_trade_discoveries";
    private static final String TABLE_WORLD_VARIATIONS = "world_trade_variations";
    private static final String TABLE_UNLOCK_PROGRESS = "trade_unlock_progress";

    /**
     * Step order matters. The schema must exist before loadConfiguration queries
     * world_trade_variations. The defaults are put after that load, so DESERT, NETHER and the
     * other built-in keys end up with their built-in values at every start; those values are then
     * written back together with every other entry in both maps.
     */
    public TradeEnhancementService(VillagerTradeManager plugin, 
                                 DatabaseService databaseService, 
                                 SettingsService settingsService,
                                 ReputationService reputationService,
                                 TradeService tradeService) {
        this.plugin = plugin;
        this.databaseService = databaseService;
        this.settingsService = settingsService;
        this.reputationService = reputationService;
        this.tradeService = tradeService;
        
        // Initialize advanced adaptive caching system
        // Prerequisites: frequently accessed, medium time frames
        this.prerequisiteCache = new AdaptiveCache<>(
            200,    // minCapacity
            500,    // maxCapacity
            80.0,   // targetHitRate
            1800000, // maxExpirationTime (30 minutes)
            0.15    // adaptationRate
        );
        
        // Trade chains: persistent data, should be cached longer
        this.tradeChainCache = new AdaptiveCache<>(
            100,    // minCapacity
            300,    // maxCapacity
            85.0,   // targetHitRate
            3600000, // maxExpirationTime (1 hour)
            0.1     // adaptationRate (more conservative)
        );
        
        // Player discovery: can be evicted more aggressively
        this.playerDiscoveryCache = new AdaptiveCache<>(
            150,    // minCapacity
            400,    // maxCapacity
            75.0,   // targetHitRate
            7200000, // maxExpirationTime (2 hours)
            0.12    // adaptationRate
        );
        
        // Load configuration
        initializeConfiguration();
        
        // Initialize database schema
        initializeDatabaseSchema();
        
        // Load existing configuration
        loadConfiguration();
        
        // Initialize default configurations
        initializeDefaultVariations();
    }
    
    /**
     * Initialize database tables and indexes for trade enhancement features
     */
    private void initializeDatabaseSchema() {
        // Every statement uses IF NOT EXISTS, so this runs on each start without touching existing
        // rows. The first failure skips all remaining statements and is only logged, leaving the
        // service running against whatever tables already exist.
        try {
            // Create trade_prerequisites table
            databaseService.executeUpdate(
                "CREATE TABLE IF NOT EXISTS " + TABLE_TRADE_PREREQUISITES + " (" +
                "prerequisite_id TEXT PRIMARY KEY, " +
                "trade_id TEXT NOT NULL, " +
                "prerequisite_type TEXT NOT NULL, " +
                "required_value TEXT, " +
                "description TEXT, " +
                "created_at INTEGER NOT NULL)"
            , null, "initializeDatabaseSchema");
            
            // Create index for trade prerequisites
            databaseService.executeUpdate(
                "CREATE INDEX IF NOT EXISTS idx_prereq_trade ON " + TABLE_TRADE_PREREQUISITES + " (trade_id)"
            , null, "initializeDatabaseSchema");
            
            // Create trade_chains table
            databaseService.executeUpdate(
                "CREATE TABLE IF NOT EXISTS " + TABLE_TRADE_CHAINS + " (" +
                "chain_id TEXT PRIMARY KEY, " +
                "parent_trade_id TEXT NOT NULL, " +
                "child_trade_id TEXT NOT NULL, " +
                "unlock_order INTEGER NOT NULL, " +
                "required_completions INTEGER DEFAULT 1, " +
                "created_at INTEGER NOT NULL)"
            , null, "initializeDatabaseSchema");
            
            // Create index for trade chains
            databaseService.executeUpdate(
                "CREATE UNIQUE INDEX IF NOT EXISTS idx_chain_unique ON " + TABLE_TRADE_CHAINS + " (parent_trade_id, child_trade_id)"
            , null, "initializeDatabaseSchema");
            // The parent_trade_id index serves getChainUnlocks and getNextUnlockOrder, which both
            // filter on that column.
            databaseService.executeUpdate(
                "CREATE INDEX IF NOT EXISTS idx_chain_parent ON " + TABLE_TRADE_CHAINS + " (parent_trade_id)"
            , null, "initializeDatabaseSchema");
            databaseService.executeUpdate(
                "CREATE INDEX IF NOT EXISTS idx_chain_child ON " + TABLE_TRADE_CHAINS + " (child_trade_id)"
            , null, "initializeDatabaseSchema");
            
            // Create player_trade_discoveries table
            databaseService.executeUpdate(
                "CREATE TABLE IF NOT EXISTS " + TABLE_PLAYER_DISCOVERIES + " (" +
                "player_uuid TEXT NOT NULL, " +
                "trade_id TEXT NOT NULL, " +
                "discovery_level INTEGER DEFAULT 0, " +
                "hints_received INTEGER DEFAULT 0, " +
                "last_hint_time INTEGER, " +
                "fully_discovered BOOLEAN DEFAULT FALSE, " +
                "discovered_at INTEGER, " +
                "PRIMARY KEY (player_uuid, trade_id))"
            , null, "initializeDatabaseSchema");
            
            // Create indices for player discoveries
            databaseService.executeUpdate(
                "CREATE INDEX IF NOT EXISTS idx_discovery_player ON " + TABLE_PLAYER_DISCOVERIES + " (player_uuid)"
            , null, "initializeDatabaseSchema");
            // The primary key on player and trade gives one row per pair, and INSERT OR REPLACE
            // overwrites that whole row on each hint or full discovery.
            databaseService.executeUpdate(
                "CREATE INDEX IF NOT EXISTS idx_discovery_trade ON " + TABLE_PLAYER_DISCOVERIES + " (trade_id)"
            , null, "initializeDatabaseSchema");
            
            // Create world_trade_variations table
            databaseService.executeUpdate(
                "CREATE TABLE IF NOT EXISTS " + TABLE_WORLD_VARIATIONS + " (" +
                "variation_id TEXT PRIMARY KEY, " +
                "world_name TEXT, " +
                "biome_name TEXT, " +
                "dimension_type TEXT, " +
                "trade_modifier REAL DEFAULT 1.0, " +
                "availability_modifier REAL DEFAULT 1.0, " +
                "special_trades TEXT, " +
                "created_at INTEGER NOT NULL)"
            , null, "initializeDatabaseSchema");
            
            // Create index for world variations
            databaseService.executeUpdate(
                "CREATE INDEX IF NOT EXISTS idx_variation_world ON " + TABLE_WORLD_VARIATIONS + " (world_name)"
            , null, "initializeDatabaseSchema");
            // The world_name and biome_name indexes serve getSpecialTradesForLocation, which
            // filters on both columns.
            databaseService.executeUpdate(
                "CREATE INDEX IF NOT EXISTS idx_variation_biome ON " + TABLE_WORLD_VARIATIONS + " (biome_name)"
            , null, "initializeDatabaseSchema");
            
            // Create trade_unlock_progress table
            databaseService.executeUpdate(
                "CREATE TABLE IF NOT EXISTS " + TABLE_UNLOCK_PROGRESS + " (" +
                "player_uuid TEXT NOT NULL, " +
                "trade_id TEXT NOT NULL, " +
                "progress_type TEXT NOT NULL, " +
                "progress_value INTEGER DEFAULT 0, " +
                "last_updated INTEGER NOT NULL, " +
                "PRIMARY KEY (player_uuid, trade_id, progress_type))"
            , null, "initializeDatabaseSchema");
            
            // Create trade_unlock_criteria table
            databaseService.executeUpdate(
                "CREATE TABLE IF NOT EXISTS trade_unlock_criteria (" +
                "trade_id TEXT NOT NULL, " +
                "criteria_type TEXT NOT NULL, " +
                "criteria_value TEXT, " +
                "created_at INTEGER NOT NULL, " +
                "PRIMARY KEY (trade_id, criteria_type))"
            , null, "initializeDatabaseSchema");
            
        } catch (DatabaseException e) {
            // Logged but not rethrown, so construction continues and later queries fail one by one
            // through their own catches.
            plugin.getLogger().severe("Failed to initialize trade enhancement database schema: " + e.getMessage());
        }
    }
    
    /**
     * Initialize configuration from plugin config
     */
    private void initializeConfiguration() {
        // Load enablement settings
        enhancementsEnabled = plugin.getConfig().getBoolean("trade_enhancements.enabled", true);
        // Every key falls back to the same default as its field initializer, so a config without a
        // trade_enhancements section keeps the built-in behaviour.
        prerequisitesEnabled = plugin.getConfig().getBoolean("trade_enhancements.prerequisites.enabled", true);
        randomizationEnabled = plugin.getConfig().getBoolean("trade_enhancements.randomization.enabled", true);
        discoveryEnabled = plugin.getConfig().getBoolean("trade_enhancements.discovery.enabled", true);
        tradeChainsEnabled = plugin.getConfig().getBoolean("trade_enhancements.chains.enabled", true);
        worldVariationsEnabled = plugin.getConfig().getBoolean("trade_enhancements.world_variations.enabled", true);
        progressiveUnlockingEnabled = plugin.getConfig().getBoolean("trade_enhancements.progressive_unlocking.enabled", true);
        
        // Load randomization settings
        tradeAvailabilityRandomness = plugin.getConfig().getDouble("trade_enhancements.randomization.availability_factor", 0.15);
        // Read without range checks; isTradeRandomlyAvailable and applyPriceRandomization use
        // these directly as fractions of 1.0.
        priceRandomnessFactor = plugin.getConfig().getDouble("trade_enhancements.randomization.price_factor", 0.20);
        maxRandomTradesPerVillager = plugin.getConfig().getInt("trade_enhancements.randomization.max_random_trades", 2);
        
        // Load discovery settings
        discoveryHintsPerTrade = plugin.getConfig().getInt("trade_enhancements.discovery.hints_per_trade", 3);
        discoveryRevealChance = plugin.getConfig().getDouble("trade_enhancements.discovery.reveal_chance", 0.25);
        // getLong keeps this a long, so the later multiplication by ONE_MINUTE_MS is done in long
        // arithmetic.
        hintCooldownMinutes = plugin.getConfig().getLong("trade_enhancements.discovery.hint_cooldown_minutes", 30);
        
        // Load trade chain settings
        maxChainDepth = plugin.getConfig().getInt("trade_enhancements.chains.max_depth", 5);
        allowCircularChains = plugin.getConfig().getBoolean("trade_enhancements.chains.allow_circular", false);
    }
    
    /**
     * Load configuration from database
     */
    private void loadConfiguration() {
        // Runs once, from the constructor. A failed query leaves the maps as they were, and the
        // defaults put afterwards still apply.
        try {
            // Load world variations
            String sql = "SELECT * FROM " + TABLE_WORLD_VARIATIONS;
            // The handler only fills the maps and returns null, because the caller does not use
            // the query result.
            databaseService.executeQuery(sql, (ResultSet rs) -> {
                while (rs.next()) {
                    String worldName = rs.getString("world_name");
                    String biomeName = rs.getString("biome_name");
                    String dimensionType = rs.getString("dimension_type");
                    // JDBC getDouble returns 0.0 for SQL NULL; since the column defaults to 1.0,
                    // only a NULL stored on purpose reaches the maps as 0.0.
                    double tradeModifier = rs.getDouble("trade_modifier");
                    
                    if (worldName != null) {
                        // One row can fill several keys: its world name, its biome name and its
                        // dimension type, all with the same trade_modifier.
                        dimensionTradeModifiers.put(worldName, tradeModifier);
                    }
                    if (biomeName != null) {
                        biomeTradeModifiers.put(biomeName, tradeModifier);
                    }
                    if (dimensionType != null) {
                        dimensionTradeModifiers.put(dimensionType, tradeModifier);
                    }
                }
                return null;
            }, "loadConfiguration");
        } catch (DatabaseException e) {
            // Only a warning; any entries read before the failure stay in the maps.
            plugin.getLogger().warning("Failed to load trade enhancement configuration: " + e.getMessage());
        }
    }
    
    /**
     * Initialize default world and biome variations
     */
    private void initializeDefaultVariations() {
        // Default biome modifiers
        biomeTradeModifiers.put("DESERT", 1.2);
        // These puts run after loadConfiguration, so a stored value for any of these five biome
        // keys is replaced by the built-in one at every start.
        biomeTradeModifiers.put("SAVANNA", 0.9);
        biomeTradeModifiers.put("TAIGA", 1.1);
        biomeTradeModifiers.put("SNOWY_TUNDRA", 1.3);
        biomeTradeModifiers.put("MUSHROOM_FIELDS", 0.7);
        
        // Default dimension modifiers
        dimensionTradeModifiers.put("NORMAL", 1.0);
        // Example: for a player with reputation 0 and no villager, an End world gives an
        // availability chance of 0.85 × 2.0 = 1.7, which the cap turns into 1.0.
        dimensionTradeModifiers.put("NETHER", 1.5);
        dimensionTradeModifiers.put("THE_END", 2.0);
        
        // Save defaults to database
        saveDefaultVariations();
    }
    
    /**
     * Save default variations to database
     */
    private void saveDefaultVariations() {
        // One timestamp serves every row written in this pass. Every entry now in both maps is
        // saved, including ones just loaded from the database, so a world-name entry loaded into
        // dimensionTradeModifiers is written back as a dimension row.
        long currentTime = System.currentTimeMillis();
        
        // Save biome variations
        biomeTradeModifiers.forEach((biome, modifier) -> {
            try {
                databaseService.executeUpdate(
                    "INSERT OR REPLACE INTO " + TABLE_WORLD_VARIATIONS +
                    " (variation_id, world_name, biome_name, dimension_type, trade_modifier, availability_modifier, special_trades, created_at) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    (pstmt) -> {
                        // A fixed variation_id built from the lower-cased key makes INSERT OR
                        // REPLACE keep one row per key across restarts, for example biome_desert,
                        // instead of adding a row on each start.
                        pstmt.setString(1, "biome_" + biome.toLowerCase());
                        pstmt.setString(2, null);
                        pstmt.setString(3, biome);
                        pstmt.setString(4, null);
                        pstmt.setDouble(5, modifier);
                        pstmt.setDouble(6, 1.0);
                        pstmt.setString(7, null);
                        pstmt.setLong(8, currentTime);
                    }, "saveDefaultVariations"
                );
            } catch (DatabaseException e) {
                // The catch is per entry, so one failed write is logged and the loop carries on
                // with the next entry.
                plugin.getLogger().warning("Failed to save biome variation: " + biome);
            }
        });
        
        // Save dimension variations
        dimensionTradeModifiers.forEach((dimension, modifier) -> {
            try {
                databaseService.executeUpdate(
                    "INSERT OR REPLACE INTO " + TABLE_WORLD_VARIATIONS +
                    " (variation_id, world_name, biome_name, dimension_type, trade_modifier, availability_modifier, special_trades, created_at) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    (pstmt) -> {
                        pstmt.setString(1, "dimension_" + dimension.toLowerCase());
                        pstmt.setString(2, null);
                        pstmt.setString(3, null);
                        pstmt.setString(4, dimension);
                        pstmt.setDouble(5, modifier);
                        pstmt.setDouble(6, 1.0);
                        pstmt.setString(7, null);
                        pstmt.setLong(8, currentTime);
                    }, "saveDefaultVariations"
                );
            } catch (DatabaseException e) {
                plugin.getLogger().warning("Failed to save dimension variation: " + dimension);
            }
        });
    }
    
    /**
     * Escapes single quotes for use inside an SQL string literal
     */
    private static String escapeSql(String value) {
        // Doubling each single quote keeps the value inside its quoted literal; for example it's
        // becomes it''s. A null argument comes back as null, and string concatenation then writes
        // the text null between the quotes.
        return value == null ? null : value.replace("'", "''");
    }
    
    // === CONFIGURATION MANAGEMENT ===
    
    /**
     * Checks if trade enhancements are enabled
     */
    public boolean isEnhancementsEnabled() {
        return enhancementsEnabled;
    }
    
    /**
     * Sets trade enhancements enabled/disabled
     */
    public void setEnhancementsEnabled(boolean enabled) {
        // Takes effect in memory at once. The value is also saved under trade_enhancements_enabled
        // through SettingsService, while the constructor reads trade_enhancements.enabled from
        // plugin config.
        this.enhancementsEnabled = enabled;
        settingsService.saveSettingToDatabase("trade_enhancements_enabled", String.valueOf(enabled));
    }
    
    /**
     * Gets cache statistics and performance metrics
     */
    public Map<String, Object> getCacheStatistics() {
        // Builds a flat map with size, capacity and hit rate for each of the three caches. The hit
        // rates come from each cache's own statistics map under hitRate, and Map.get yields null
        // if that key is absent.
        Map<String, Object> stats = new HashMap<>();
        
        // Basic cache information
        stats.put("prerequisiteCacheSize", prerequisiteCache.size());
        stats.put("prerequisiteCacheMax", prerequisiteCache.getMaxSize());
        stats.put("tradeChainCacheSize", tradeChainCache.size());
        stats.put("tradeChainCacheMax", tradeChainCache.getMaxSize());
        stats.put("playerDiscoveryCacheSize", playerDiscoveryCache.size());
        stats.put("playerDiscoveryCacheMax", playerDiscoveryCache.getMaxSize());
        
        // Performance statistics from adaptive caches
        Map<String, Object> prereqStats = prerequisiteCache.getStatistics();
        Map<String, Object> chainStats = tradeChainCache.getStatistics();
        Map<String, Object> discoveryStats = playerDiscoveryCache.getStatistics();
        
        stats.put("prerequisiteCacheHitRate", prereqStats.get("hitRate"));
        stats.put("tradeChainCacheHitRate", chainStats.get("hitRate"));
        stats.put("playerDiscoveryCacheHitRate", discoveryStats.get("hitRate"));
        
        return stats;
    }
    
    /**
     * Gracefully shutdown the service and clear all caches
     */
    public void shutdown() {
        // Clear all adaptive caches
        prerequisiteCache.clear();
        // Afterwards the empty modifier maps make every biome and dimension lookup fall back to
        // 1.0, until addWorldVariation puts entries back or a new instance loads them.
        tradeChainCache.clear();
        playerDiscoveryCache.clear();
        
        // Clear world/biome/dimension modifier maps
        biomeTradeModifiers.clear();
        dimensionTradeModifiers.clear();
        
        plugin.getLogger().info("TradeEnhancementService caches cleared during shutdown");
    }
    
    // === CONDITIONAL TRADE PREREQUISITES ===
    
    /**
     * Adds a trade prerequisite
     */
    public void addTradePrerequisite(String tradeId, PrerequisiteType type, String requiredValue, String description) {
        // When prerequisites are disabled the call is dropped entirely, and nothing is stored or
        // cached.
        if (!prerequisitesEnabled) return;
        
        // The ID embeds the current millisecond, so two calls for the same trade and type normally
        // create two prerequisites rather than replacing one; for example trade t1 with
        // LEVEL_BASED gives t1_level_based_ followed by the millis.
        String prerequisiteId = generatePrerequisiteId(tradeId, type);
        TradePrerequisite prerequisite = new TradePrerequisite(prerequisiteId, tradeId, type, requiredValue, description);
        
        try {
            databaseService.executeUpdate(
                "INSERT OR REPLACE INTO " + TABLE_TRADE_PREREQUISITES +
                " (prerequisite_id, trade_id, prerequisite_type, required_value, description, created_at) " +
                "VALUES (?, ?, ?, ?, ?, ?)",
                (pstmt) -> {
                    pstmt.setString(1, prerequisiteId);
                    pstmt.setString(2, tradeId);
                    pstmt.setString(3, type.name());
                    pstmt.setString(4, requiredValue);
                    pstmt.setString(5, description);
                    // created_at is taken from the object built above, so the row and the cached
                    // copy carry the same time.
                    pstmt.setLong(6, prerequisite.getCreatedAt());
                }, "addTradePrerequisite"
            );
            
            // Update adaptive cache
            prerequisiteCache.put(prerequisiteId, prerequisite);
            
            // This method gates its debug line on logging.debug_database, while the trade-flow
            // methods use logging.debug_trades.
            if (plugin.getConfig().getBoolean("logging.debug_database", false)) {
                plugin.getLogger().fine("Added prerequisite " + prerequisiteId + " for trade: " + tradeId);
            }
            
        } catch (DatabaseException e) {
            plugin.getLogger().warning("Failed to add trade prerequisite: " + e.getMessage());
        }
    }
    
    /**
     * Removes a trade prerequisite
     */
    public void removeTradePrerequisite(String prerequisiteId) {
        // Remove from adaptive cache
        prerequisiteCache.remove(prerequisiteId);
        
        // The cache entry goes first, so if the delete fails, the next getTradePrerequisites call
        // reads the row again and puts it back in the cache.
        try {
            databaseService.executeUpdate(
                "DELETE FROM " + TABLE_TRADE_PREREQUISITES + " WHERE prerequisite_id = ?",
                (pstmt) -> pstmt.setString(1, prerequisiteId), "removeTradePrerequisite"
            );
            
        } catch (DatabaseException e) {
            plugin.getLogger().warning("Failed to remove trade prerequisite: " + e.getMessage());
        }
    }
    
    /**
     * Gets all prerequisites for a trade
     */
    public List<TradePrerequisite> getTradePrerequisites(String tradeId) {
        // Always reads the database rather than the cache, refreshing the cache with each row. If
        // the query fails, the list holds whatever rows were collected, possibly none.
        List<TradePrerequisite> prerequisites = new ArrayList<>();
        
        try {
            String sql = "SELECT * FROM " + TABLE_TRADE_PREREQUISITES + " WHERE trade_id = ?";
            databaseService.executeQuery(sql, (ResultSet rs) -> {
                while (rs.next()) {
                    String prerequisiteId = rs.getString("prerequisite_id");
                    String typeStr = rs.getString("prerequisite_type");
                    String requiredValue = rs.getString("required_value");
                    String description = rs.getString("description");
                    
                    try {
                        // A stored type name that no longer matches an enum constant is logged and
                        // skipped, so the remaining prerequisites still load.
                        PrerequisiteType type = PrerequisiteType.valueOf(typeStr);
                        // The rebuilt object gets a fresh createdAt, since created_at is not read
                        // back from the row.
                        TradePrerequisite prereq = new TradePrerequisite(prerequisiteId, tradeId, type, requiredValue, description);
                        prerequisites.add(prereq);
                        
                        // Update adaptive cache
                        prerequisiteCache.put(prerequisiteId, prereq);
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("Invalid prerequisite type: " + typeStr);
                    }
                }
                return null;
            }, "getTradePrerequisites", tradeId);
            
        } catch (DatabaseException e) {
            plugin.getLogger().warning("Failed to load trade prerequisites: " + e.getMessage());
        }
        
        return prerequisites;
    }
    
    /**
     * Checks if all prerequisites for a trade are met by a player
     */
    public boolean arePrerequisitesMet(String tradeId, Player player, Villager villager, Map<String, Object> context) {
        if (!prerequisitesEnabled) return true;
        
        // Each call queries the database through getTradePrerequisites. A trade without
        // prerequisites is allowed; otherwise checking stops at the first unmet prerequisite in
        // query order.
        List<TradePrerequisite> prerequisites = getTradePrerequisites(tradeId);
        if (prerequisites.isEmpty()) return true;
        
        for (TradePrerequisite prereq : prerequisites) {
            // Passing this service lets REPUTATION_BASED checks reach reputationService from
            // inside the static nested class.
            if (!prereq.isMet(player, villager, context, this)) {
                if (plugin.getConfig().getBoolean("logging.debug_trades", false)) {
                    plugin.getLogger().fine("Prerequisite not met for trade " + tradeId + ": " + prereq.getDescription());
                }
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Gets unfulfilled prerequisites with descriptions
     */
    public List<String> getUnmetPrerequisites(String tradeId, Player player, Villager villager, Map<String, Object> context) {
        // Unlike arePrerequisitesMet, this checks every prerequisite and collects each failing
        // one's description in query order. With prerequisites disabled the list is empty, which
        // matches arePrerequisitesMet returning true.
        List<String> unmet = new ArrayList<>();
        if (!prerequisitesEnabled) return unmet;
        
        List<TradePrerequisite> prerequisites = getTradePrerequisites(tradeId);
        for (TradePrerequisite prereq : prerequisites) {
            if (!prereq.isMet(player, villager, context, this)) {
                unmet.add(prereq.getDescription());
            }
        }
        
        return unmet;
    }
    
    /**
     * Generates a unique prerequisite ID
     */
    private String generatePrerequisiteId(String tradeId, PrerequisiteType type) {
        return tradeId + "_" + type.name().toLowerCase() + "_" + System.currentTimeMillis();
    }
    
    // === RANDOM TRADE AVAILABILITY ===
    
    /**
     * Checks if a trade should be randomly available based on various factors
     */
    public boolean isTradeRandomlyAvailable(String tradeId, Player player, Villager villager) {
        // Builds a probability from the base chance plus additive bonuses, multiplies it by the
        // world factor, caps it at 1.0 and compares one uniform roll against it.
        if (!randomizationEnabled) return true;
        
        // Base availability chance
        double baseChance = 1.0 - tradeAvailabilityRandomness;
        
        // Reputation bonus (higher reputation = more likely to have rare trades)
        if (player != null) {
            int reputation = reputationService != null ? 
                reputationService.getPlayerReputation(player.getUniqueId()) : 0;
            // The bonus is reputation/1000, capped only from above: 50 gives 0.05 and 500 gives
            // 0.1. A negative reputation such as -300 lowers the chance by 0.3.
            double reputationModifier = Math.min(reputation / 1000.0, 0.1); // Max 10% bonus
            baseChance += reputationModifier;
        }
        
        // Villager level bonus
        if (villager != null) {
            // Minecraft villager levels run from 1 to 5, so this adds between 0.02 and 0.10.
            double levelModifier = villager.getVillagerLevel() * 0.02; // 2% per level
            baseChance += levelModifier;
        }
        
        // World-based modifiers
        double worldModifier = getWorldAvailabilityModifier(player != null ? player.getLocation().getWorld() : null, 
                                                           player != null ? player.getLocation().getBlock().getBiome() : null);
        // The world factor multiplies the whole sum, bonuses included; with a null player both
        // lookups receive null and the factor is 1.0.
        baseChance *= worldModifier;
        
        // Random roll
        double random = ThreadLocalRandom.current().nextDouble();
        // Example with defaults: 0.85 + 0.05 (reputation 50) + 0.06 (level 3) = 0.96, and times
        // 1.2 in a desert this is 1.152. Capped to 1.0, any roll in [0, 1) passes. A chance at or
        // below 0 makes every roll fail.
        boolean available = random < Math.min(baseChance, 1.0);
        
        if (plugin.getConfig().getBoolean("logging.debug_trades", false) && !available) {
            plugin.getLogger().fine("Trade " + tradeId + " randomly unavailable (chance: " + 
                                   String.format("%.2f", baseChance) + ")");
        }
        
        return available;
    }
    
    /**
     * Applies price randomization to a trade
     */
    public int applyPriceRandomization(int basePrice, String tradeId, Player player, Villager villager) {
        // A price of zero or less is returned unchanged, as is every price when randomization is
        // off.
        if (!randomizationEnabled || basePrice <= 0) return basePrice;
        
        // Base randomization range
        double variance = priceRandomnessFactor;
        
        // Reputation affects price stability (higher reputation = more stable/favorable prices)
        double minMultiplier = 1.0 - variance;
        double maxMultiplier = 1.0 + variance;
        
        if (player != null && reputationService != null) {
            int reputation = reputationService.getPlayerReputation(player.getUniqueId());
            // Reputation narrows the band: 1000 gives min(0.5, 0.2) = 0.2, so variance is 0.2 ×
            // 0.8 = 0.16 and the band is 0.84–1.16. A negative reputation widens it; -2000 gives
            // -1.0 and a variance of 0.4.
            double reputationDiscount = Math.min(reputation / 2000.0, 0.2); // Max 20% discount
            variance *= (1.0 - reputationDiscount);
            minMultiplier = 1.0 - variance;
            maxMultiplier = 1.0 + variance;
        }
        
        // Calculate random price based on multiplier range
        double multiplier = minMultiplier + (ThreadLocalRandom.current().nextDouble() * (maxMultiplier - minMultiplier));
        
        // World-based price modifiers
        double worldModifier = getWorldPriceModifier(player != null ? player.getLocation().getWorld() : null,
                                                    player != null ? player.getLocation().getBlock().getBiome() : null);
        // The world factor is applied after the roll, so it shifts the whole band; for example
        // 0.84–1.16 in a Nether world becomes 1.26–1.74.
        multiplier *= worldModifier;
        
        // Example: a base of 10 with multiplier 1.5 gives 15. Math.max keeps the result at 1 or
        // more, even when a tiny multiplier rounds to 0.
        int randomizedPrice = (int) Math.max(1, Math.round(basePrice * multiplier));
        
        // Only changes of more than 10% of the base price are logged.
        if (plugin.getConfig().getBoolean("logging.debug_trades", false) && 
            Math.abs(randomizedPrice - basePrice) > basePrice * 0.1) {
            plugin.getLogger().fine("Trade " + tradeId + " price randomized: " + basePrice + " -> " + 
                                   randomizedPrice + " (multiplier: " + String.format("%.2f", multiplier) + ")");
        }
        
        return randomizedPrice;
    }
    
    /**
     * Generates random additional trades for a villager
     */
    public List<String> generateRandomTrades(String profession, int villagerLevel, Player player) {
        // Returns an empty list when randomization is off, when the cap is zero or less, or when
        // the profession has too few eligible trades.
        List<String> randomTrades = new ArrayList<>();
        if (!randomizationEnabled || maxRandomTradesPerVillager <= 0) return randomTrades;
        
        // TradeRegistry supplies the profession's trade IDs; a null or empty result ends here with
        // an empty list.
        List<String> availableTrades = TradeRegistry.getTradesForProfession(profession);
        if (availableTrades == null || availableTrades.isEmpty()) return randomTrades;
        
        // Filter trades appropriate for villager level
        availableTrades = availableTrades.stream()
            .filter(tradeId -> {
                // Assume trade tier based on level requirement in trade ID
                int tradeTier = extractTradeTierFromId(tradeId);
                // The tier comes from extractTradeTierFromId; for example a level-2 villager keeps
                // tiers 1 to 3.
                return tradeTier <= villagerLevel + 1; // Allow one level above
            })
            .collect(Collectors.toList());
        
        // Three or fewer eligible trades give no random trades at all.
        if (availableTrades.size() <= 3) return randomTrades; // Too few to randomize
        
        // Determine how many random trades to add
        int numRandomTrades = Math.min(maxRandomTradesPerVillager, 
                                     Math.max(1, availableTrades.size() / 4));
        
        // Randomly select trades
        Collections.shuffle(availableTrades);
        
        // Example: 10 eligible trades and a cap of 2 give min(2, max(1, 10/4 = 2)) = 2 candidates
        // from the front of the shuffled list, each kept on a 30% roll, so the result holds 0, 1
        // or 2 IDs.
        for (int i = 0; i < numRandomTrades && i < availableTrades.size(); i++) {
            // Additional random check based on trade availability
            if (ThreadLocalRandom.current().nextDouble() < 0.3) { // 30% chance for each trade
                randomTrades.add(availableTrades.get(i));
            }
        }
        
        if (plugin.getConfig().getBoolean("logging.debug_trades", false) && !randomTrades.isEmpty()) {
            plugin.getLogger().fine("Generated " + randomTrades.size() + " random trades for " + profession + " level " + villagerLevel);
        }
        
        return randomTrades;
    }
    
    /**
     * Gets availability modifier based on world and biome
     */
    private double getWorldAvailabilityModifier(World world, Biome biome) {
        // Uses the same lookup as getWorldPriceModifier and applyWorldVariations, so one biome or
        // dimension entry scales both the availability chance and the price; a desert in a Nether
        // world gives 1.2 × 1.5 = 1.8.
        double modifier = 1.0;
        
        // Biome modifier
        if (biome != null) {
            // Biomes are looked up by their upper-case key such as DESERT; a key absent from the
            // map counts as 1.0.
            modifier *= biomeTradeModifiers.getOrDefault(biome.getKey().getKey().toUpperCase(), 1.0);
        }
        
        // Dimension modifier
        if (world != null) {
            String dimensionKey = getDimensionKey(world);
            modifier *= dimensionTradeModifiers.getOrDefault(dimensionKey, 1.0);
        }
        
        return modifier;
    }
    
    /**
     * Gets price modifier based on world and biome
     */
    private double getWorldPriceModifier(World world, Biome biome) {
        // Biome factor times dimension factor, each 1.0 when absent; the formula matches
        // getWorldAvailabilityModifier.
        double modifier = 1.0;
        
        // Biome price modifier
        if (biome != null) {
            modifier *= biomeTradeModifiers.getOrDefault(biome.getKey().getKey().toUpperCase(), 1.0);
        }
        
        // Dimension price modifier  
        if (world != null) {
            String dimensionKey = getDimensionKey(world);
            modifier *= dimensionTradeModifiers.getOrDefault(dimensionKey, 1.0);
        }
        
        return modifier;
    }
    
    /**
     * Gets dimension key for configuration lookup
     */
    private String getDimensionKey(World world) {
        // NORMAL is the answer both for a null world and for any world that passes neither test
        // below.
        if (world == null) return "NORMAL";
        
        String worldName = world.getName().toLowerCase();
        // Nether is matched by substring of the lower-cased world name and tested first, so a
        // name containing "nether" maps to NETHER; any other world of the End environment maps to
        // THE_END.
        if (worldName.contains("nether")) {
            return "NETHER";
        } else if (world.getEnvironment() == World.Environment.THE_END) {
            return "THE_END";
        } else {
            return "NORMAL";
        }
    }
    
    /**
     * Extracts trade tier from trade ID (assumes naming convention)
     */
    private int extractTradeTierFromId(String tradeId) {
        // A null ID counts as tier 1.
        if (tradeId == null) return 1;
        
        // Look for level indicators in trade ID
        if (tradeId.contains("_l5") || tradeId.contains("master")) return 5;
        if (tradeId.contains("_l4") || tradeId.contains("expert")) return 4;
        if (tradeId.contains("_l3") || tradeId.contains("journeyman")) return 3;
        if (tradeId.contains("_l2") || tradeId.contains("apprentice")) return 2;
        
        return 1; // Default to level 1
    }
    
    // === TRADE DISCOVERY SYSTEM ===
    
    /**
     * Records that a player has discovered a trade
     */
    public void recordTradeDiscovery(Player player, String tradeId) {
        // Check then write: once the row says fully discovered the method returns early, so later
        // completions change nothing here.
        if (!discoveryEnabled || player == null) return;
        
        UUID playerId = player.getUniqueId();
        
        try {
            // Check if already discovered
            boolean isFullyDiscovered = databaseService.executeQuery(
                "SELECT fully_discovered FROM " + TABLE_PLAYER_DISCOVERIES + 
                " WHERE player_uuid = '" + playerId.toString() + "' AND trade_id = '" + escapeSql(tradeId) + "'",
                (ResultSet rs) -> {
                    // No row yet counts as not discovered.
                    if (rs.next()) {
                        return rs.getBoolean("fully_discovered");
                    }
                    return false;
                }, "checkFullyDiscovered");
            
            if (isFullyDiscovered) {
                return; // Already discovered
            }
            
            // Record discovery
            databaseService.executeUpdate(
                "INSERT OR REPLACE INTO " + TABLE_PLAYER_DISCOVERIES +
                " (player_uuid, trade_id, discovery_level, hints_received, last_hint_time, fully_discovered, discovered_at) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?)",
                (pstmt) -> {
                    pstmt.setString(1, playerId.toString());
                    pstmt.setString(2, tradeId);
                    // Level and hints jump straight to the per-trade maximum, 3 by default, so
                    // getDiscoveryProgress then reports 3/3 = 1.0.
                    pstmt.setInt(3, discoveryHintsPerTrade);
                    pstmt.setInt(4, discoveryHintsPerTrade);
                    pstmt.setLong(5, System.currentTimeMillis());
                    pstmt.setBoolean(6, true);
                    // INSERT OR REPLACE overwrites the whole row, so discovered_at becomes now
                    // even if earlier hints had set it.
                    pstmt.setLong(7, System.currentTimeMillis());
                }, "recordTradeDiscovery"
            );
            
            // Update discovery cache with adaptive management
            List<String> discoveredTrades = playerDiscoveryCache.get(playerId.toString());
            // A cache miss loads the player's whole list from the database, this trade included.
            if (discoveredTrades == null) {
                discoveredTrades = getDiscoveredTrades(player);
            }
            // After a cache miss the freshly loaded list already holds the trade, so this branch
            // normally runs on a cache hit. The list is copied before adding so that the cached
            // list object is never edited in place.
            if (!discoveredTrades.contains(tradeId)) {
                discoveredTrades = new ArrayList<>(discoveredTrades); // Create modifiable copy
                discoveredTrades.add(tradeId);
                playerDiscoveryCache.put(playerId.toString(), discoveredTrades);
            }
            
            if (plugin.getConfig().getBoolean("logging.debug_trades", false)) {
                plugin.getLogger().fine("Player " + player.getName() + " fully discovered trade: " + tradeId);
            }
            
        } catch (DatabaseException e) {
            plugin.getLogger().warning("Failed to record trade discovery: " + e.getMessage());
        }
    }
    
    /**
     * Provides a hint about a hidden trade to a player
     */
    public Optional<String> provideTradeHint(Player player, String tradeId) {
        // Returns a hint only when the cooldown has passed and a discoveryRevealChance roll
        // succeeds. Each success writes one more hint to the row, while every other path returns
        // empty without writing.
        if (!discoveryEnabled || player == null) return Optional.empty();
        
        UUID playerId = player.getUniqueId();
        
        try {
            // Check current discovery status
            Map<String, Object> discoveryData = databaseService.executeQuery(
                "SELECT discovery_level, hints_received, last_hint_time, discovered_at FROM " + TABLE_PLAYER_DISCOVERIES +
                " WHERE player_uuid = '" + playerId.toString() + "' AND trade_id = '" + escapeSql(tradeId) + "'",
                (ResultSet rs) -> {
                    // Null means the player has no row for this trade yet; later steps treat that
                    // as zero hints and no cooldown.
                    if (rs.next()) {
                        Map<String, Object> data = new HashMap<>();
                        data.put("discovery_level", rs.getInt("discovery_level"));
                        data.put("hints_received", rs.getInt("hints_received"));
                        data.put("last_hint_time", rs.getLong("last_hint_time"));
                        data.put("discovered_at", rs.getLong("discovered_at"));
                        return data;
                    }
                    return null;
                }, "checkDiscoveryStatus");
            
            // Check cooldown
            if (discoveryData != null) {
                // JDBC getLong returns 0 for a NULL last_hint_time, so such a row is always past
                // the cooldown.
                long lastHintTime = (Long) discoveryData.get("last_hint_time");
                long timeSinceLastHint = System.currentTimeMillis() - lastHintTime;
                // Example: with a 30-minute cooldown, a hint given 20 minutes ago returns empty
                // without rolling.
                if (timeSinceLastHint < hintCooldownMinutes * VillagerTradeConstants.ONE_MINUTE_MS) {
                    return Optional.empty();
                }
            }
            
            // Random chance to provide hint
            if (ThreadLocalRandom.current().nextDouble() < discoveryRevealChance) {
                // The hint text is built from the hints counted before this one, so its level
                // equals the new hint count stored below.
                String hint = generateTradeHint(tradeId, discoveryData);
                
                // Update discovery progress
                int newHintsReceived = discoveryData != null ? 
                    ((Integer) discoveryData.get("hints_received")) + 1 : 1;
                
                // Example with 3 hints per trade: the first success stores level 1 and hints 1,
                // the second level 2, and the third level 3 with fully_discovered true. Further
                // successes keep raising hints_received, while the level stays at 3.
                databaseService.executeUpdate(
                    "INSERT OR REPLACE INTO " + TABLE_PLAYER_DISCOVERIES +
                    " (player_uuid, trade_id, discovery_level, hints_received, last_hint_time, fully_discovered, discovered_at) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?)",
                    (pstmt) -> {
                        pstmt.setString(1, playerId.toString());
                        pstmt.setString(2, tradeId);
                        pstmt.setInt(3, Math.min(newHintsReceived, discoveryHintsPerTrade));
                        pstmt.setInt(4, newHintsReceived);
                        pstmt.setLong(5, System.currentTimeMillis());
                        pstmt.setBoolean(6, newHintsReceived >= discoveryHintsPerTrade);
                        // Once a row exists, discovered_at keeps its stored time; the first hint
                        // sets it to now.
                        pstmt.setLong(7, discoveryData != null ? 
                            ((Long) discoveryData.get("discovered_at")) : System.currentTimeMillis());
                    }, "provideTradeHint"
                );
                
                if (plugin.getConfig().getBoolean("logging.debug_trades", false)) {
                    plugin.getLogger().fine("Provided hint for trade " + tradeId + " to player " + player.getName());
                }
                
                return Optional.of(hint);
            }
            
        } catch (DatabaseException e) {
            plugin.getLogger().warning("Failed to provide trade hint: " + e.getMessage());
        }
        
        return Optional.empty();
    }
    
    /**
     * Gets all discovered trades for a player
     */
    public List<String> getDiscoveredTrades(Player player) {
        // Every branch returns a fresh list, so callers may change the result without touching the
        // cached copy.
        if (!discoveryEnabled || player == null) return new ArrayList<>();
        
        UUID playerId = player.getUniqueId();
        
        String cacheKey = playerId.toString();
        
        // Check cache first with adaptive cache
        List<String> cached = playerDiscoveryCache.get(cacheKey);
        if (cached != null) {
            return new ArrayList<>(cached); // Return copy
        }
        
        List<String> discoveredTrades = new ArrayList<>();
        
        try {
            // Only rows marked fully discovered count; rows that hold hints alone are left out.
            databaseService.executeQuery(
                "SELECT trade_id FROM " + TABLE_PLAYER_DISCOVERIES + 
                " WHERE player_uuid = ? AND fully_discovered = 1",
                (ResultSet rs) -> {
                    while (rs.next()) {
                        discoveredTrades.add(rs.getString("trade_id"));
                    }
                    return null;
                }, "getDiscoveredTrades", playerId.toString());
            
            // Update cache with adaptive management
            playerDiscoveryCache.put(cacheKey, new ArrayList<>(discoveredTrades));
            
        } catch (DatabaseException e) {
            // On failure nothing is cached, so the next call queries again; the caller gets
            // whatever rows were read.
            plugin.getLogger().warning("Failed to load discovered trades: " + e.getMessage());
        }
        
        return discoveredTrades;
    }
    
    /**
     * Gets discovery progress for a trade
     */
    public double getDiscoveryProgress(Player player, String tradeId) {
        // No row gives 0.0; otherwise the result is hints received divided by hints per trade,
        // capped at 1.0.
        if (!discoveryEnabled || player == null) return 0.0;
        
        try {
            Integer hintsReceived = databaseService.executeQuery(
                "SELECT hints_received FROM " + TABLE_PLAYER_DISCOVERIES +
                " WHERE player_uuid = '" + player.getUniqueId().toString() + "' AND trade_id = '" + escapeSql(tradeId) + "'",
                (ResultSet rs) -> {
                    if (rs.next()) {
                        return rs.getInt("hints_received");
                    }
                    return 0;
                }, "getDiscoveryProgress");
            
            // The cast to double avoids integer division, which would turn 2/3 into 0 instead of
            // about 0.67.
            return Math.min((double) hintsReceived / discoveryHintsPerTrade, 1.0);
            
        } catch (DatabaseException e) {
            plugin.getLogger().warning("Failed to get discovery progress: " + e.getMessage());
            return 0.0;
        }
    }
    
    /**
     * Generates a progressive hint about a trade
     */
    private String generateTradeHint(String tradeId, Map<String, Object> discoveryData) {
        // The level is the number of the hint about to be given: no row gives 1, a row with 1 hint
        // gives 2, and 2 or more hints fall to the default and most revealing text.
        int hintLevel = discoveryData != null ? 
            ((Integer) discoveryData.get("hints_received")) + 1 : 1;
        
        TradeRegistry.TradeDefinition tradeDefinition = TradeRegistry.getTradeDefinition(tradeId);
        
        // Without a registry definition the text stays the same generic line at every level.
        if (tradeDefinition == null) {
            return "\u00a7e[Discovery] \u00a7fA mysterious trade awaits...";
        }
        
        switch (hintLevel) {
            case 1:
                return "\u00a7e[Discovery] \u00a7fYou sense that " + tradeDefinition.getProfession().toLowerCase() + 
                      "s might offer something related to " + getItemCategoryHint(tradeDefinition) + "...";
            case 2:
                return "\u00a7e[Discovery] \u00a7fThe " + tradeDefinition.getProfession().toLowerCase() + 
                      " seems to be preparing a trade involving " + getItemTypeHint(tradeDefinition) + "...";
            default:
                // Only this level names the trade, through TradeRegistry.getTradeDescription.
                return "\u00a7e[Discovery] \u00a7fYou've almost uncovered the " + tradeDefinition.getProfession().toLowerCase() + 
                      "'s " + TradeRegistry.getTradeDescription(tradeId).toLowerCase() + " trade!";
        }
    }
    
    /**
     * Gets item category hint for trade
     */
    private String getItemCategoryHint(TradeRegistry.TradeDefinition definition) {
        // Analyze the output material to determine category
        String outputMaterial = definition.getOutputMaterial().name().toLowerCase();
        
        // The order of the branches settles overlaps: any name containing axe, pickaxe included,
        // is tools before armor is tested. For example IRON_CHESTPLATE gives armor and
        // ENCHANTED_BOOK gives magical items.
        if (outputMaterial.contains("sword") || outputMaterial.contains("axe") || 
            outputMaterial.contains("pickaxe") || outputMaterial.contains("shovel")) {
            return "tools";
        } else if (outputMaterial.contains("helmet") || outputMaterial.contains("chestplate") || 
                   outputMaterial.contains("leggings") || outputMaterial.contains("boots")) {
            return "armor";
        } else if (outputMaterial.contains("wool") || outputMaterial.contains("carpet") || 
                   outputMaterial.contains("bed") || outputMaterial.contains("banner")) {
            return "decorative items";
        } else if (outputMaterial.contains("potion") || outputMaterial.contains("book")) {
            return "magical items";
        } else {
            return "useful items";
        }
    }
    
    /**
     * Gets item type hint for trade
     */
    private String getItemTypeHint(TradeRegistry.TradeDefinition definition) {
        // Underscores become spaces before matching, and the first matching word wins; for example
        // DIAMOND_SWORD gives something shiny and IRON_AXE something metallic.
        Material material = definition.getOutputMaterial();
        String name = material.name().toLowerCase().replace("_", " ");
        
        // Extract key words from material name
        if (name.contains("diamond")) return "something shiny";
        if (name.contains("iron")) return "something metallic";
        if (name.contains("gold")) return "something golden";
        // wood is tested before stone, so a name holding both is called wooden.
        if (name.contains("wood") || name.contains("plank")) return "something wooden";
        if (name.contains("stone")) return "something stony";
        
        return "something special";
    }
    
    // === TRADE CHAIN SYSTEM ===
    
    /**
     * Creates a trade chain linking two trades
     */
    public void createTradeChain(String parentTradeId, String childTradeId, int requiredCompletions) {
        // Returns without storing anything when chains are disabled; database failures are logged,
        // not thrown.
        if (!tradeChainsEnabled) return;
        
        // The chain ID includes the current millisecond, so it differs on each call even for the
        // same pair of trades.
        String chainId = generateChainId(parentTradeId, childTradeId);
        // Read before the insert: a parent whose links have orders 1 and 2 gives the new link
        // order 3.
        int unlockOrder = getNextUnlockOrder(parentTradeId);
        
        TradeChain chain = new TradeChain(chainId, parentTradeId, childTradeId, unlockOrder, requiredCompletions);
        
        try {
            // The unique index on parent and child makes INSERT OR REPLACE delete any existing
            // link between the same two trades and insert this one, so a repeated call relinks the
            // pair under a new ID and order instead of adding a duplicate.
            databaseService.executeUpdate(
                "INSERT OR REPLACE INTO " + TABLE_TRADE_CHAINS +
                " (chain_id, parent_trade_id, child_trade_id, unlock_order, required_completions, created_at) " +
                "VALUES (?, ?, ?, ?, ?, ?)",
                (pstmt) -> {
                    pstmt.setString(1, chainId);
                    pstmt.setString(2, parentTradeId);
                    pstmt.setString(3, childTradeId);
                    pstmt.setInt(4, unlockOrder);
                    pstmt.setInt(5, requiredCompletions);
                    pstmt.setLong(6, chain.getCreatedAt());
                }, "createTradeChain"
            );
            
            // Update adaptive cache
            tradeChainCache.put(chainId, chain);
            
            if (plugin.getConfig().getBoolean("logging.debug_trades", false)) {
                plugin.getLogger().fine("Created trade chain: " + parentTradeId + " -> " + childTradeId + 
                                       " (order: " + unlockOrder + ", completions: " + requiredCompletions + ")");
            }
            
        } catch (DatabaseException e) {
            plugin.getLogger().warning("Failed to create trade chain: " + e.getMessage());
        }
    }
    
    /**
     * Checks if player has unlocked trades through chains
     */
    public List<String> getChainUnlocks(String parentTradeId, Player player) {
        // Loads every link under the given parent in unlock_order and returns the child IDs whose
        // completion threshold the player has reached. Every met child is returned on each call,
        // including ones met on earlier calls. Links are cached again as they are read.
        if (!tradeChainsEnabled) return new ArrayList<>();
        
        List<String> unlockedTrades = new ArrayList<>();
        
        try {
            List<TradeChain> chains = databaseService.executeQuery(
                "SELECT * FROM " + TABLE_TRADE_CHAINS + 
                " WHERE parent_trade_id = '" + escapeSql(parentTradeId) + "' ORDER BY unlock_order",
                (ResultSet rs) -> {
                    List<TradeChain> result = new ArrayList<>();
                    while (rs.next()) {
                        String chainId = rs.getString("chain_id");
                        String childTradeId = rs.getString("child_trade_id");
                        int unlockOrder = rs.getInt("unlock_order");
                        int requiredCompletions = rs.getInt("required_completions");
                        
                        // The parent ID comes from the argument rather than the row; the WHERE
                        // clause makes the two equal.
                        TradeChain chain = new TradeChain(chainId, parentTradeId, childTradeId, unlockOrder, requiredCompletions);
                        result.add(chain);
                        
                        // Update cache
                        tradeChainCache.put(chainId, chain);
                    }
                    return result;
                }, "getChainUnlocks");
            
            // Check completion requirements
            for (TradeChain chain : chains) {
                // Each link costs one more query, inside isChainCompleted.
                if (isChainCompleted(chain, player)) {
                    unlockedTrades.add(chain.getChildTradeId());
                }
            }
            
        } catch (DatabaseException e) {
            plugin.getLogger().warning("Failed to get chain unlocks: " + e.getMessage());
        }
        
        return unlockedTrades;
    }
    
    /**
     * Checks if a trade chain has been completed by the player
     */
    public boolean isChainCompleted(TradeChain chain, Player player) {
        // A null player never completes a chain.
        if (player == null) return false;
        
        try {
            // Completions of the parent trade are counted as trades_completed unlock progress
            Integer completions = databaseService.executeQuery(
                "SELECT progress_value as completions FROM " + TABLE_UNLOCK_PROGRESS +
                " WHERE player_uuid = ? AND trade_id = ? AND progress_type = 'trades_completed'",
                (ResultSet rs) -> rs.next() ? rs.getInt("completions") : 0, "checkChainCompletion",
                player.getUniqueId().toString(), chain.getParentTradeId());
            
            // Example: with required_completions at its column default of 1, a single recorded
            // completion of the parent meets the link; no progress row counts as 0.
            return completions >= chain.getRequiredCompletions();
            
        } catch (DatabaseException e) {
            plugin.getLogger().warning("Failed to check chain completion: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Gets chain progress percentage
     */
    public double getChainProgress(TradeChain chain, Player player) {
        if (player == null) return 0.0;
        
        try {
            Integer currentCompletions = databaseService.executeQuery(
                "SELECT progress_value as completions FROM " + TABLE_UNLOCK_PROGRESS +
                " WHERE player_uuid = ? AND trade_id = ? AND progress_type = 'trades_completed'",
                (ResultSet rs) -> rs.next() ? rs.getInt("completions") : 0, "getChainProgress",
                player.getUniqueId().toString(), chain.getParentTradeId());
            
            // Example: one completion and requiredCompletions 2 give 0.5; the result never
            // exceeds 1.0.
            return Math.min((double) currentCompletions / chain.getRequiredCompletions(), 1.0);
            
        } catch (DatabaseException e) {
            plugin.getLogger().warning("Failed to get chain progress: " + e.getMessage());
            return 0.0;
        }
    }
    
    /**
     * Gets all trade chains
     */
    public List<TradeChain> getAllTradeChains() {
        // Reads straight from the database, grouped by parent and in unlock order within each
        // parent. Unlike getChainUnlocks it does not refresh the cache; a failed query returns the
        // chains read so far.
        List<TradeChain> chains = new ArrayList<>();
        
        try {
            String sql = "SELECT * FROM " + TABLE_TRADE_CHAINS + " ORDER BY parent_trade_id, unlock_order";
            databaseService.executeQuery(sql, (ResultSet rs) -> {
                while (rs.next()) {
                    String chainId = rs.getString("chain_id");
                    String parentTradeId = rs.getString("parent_trade_id");
                    String childTradeId = rs.getString("child_trade_id");
                    int unlockOrder = rs.getInt("unlock_order");
                    int requiredCompletions = rs.getInt("required_completions");
                    
                    TradeChain chain = new TradeChain(chainId, parentTradeId, childTradeId, unlockOrder, requiredCompletions);
                    chains.add(chain);
                }
                return null;
            }, "getAllTradeChains");
            
        } catch (DatabaseException e) {
            plugin.getLogger().warning("Failed to get all trade chains: " + e.getMessage());
        }
        
        return chains;
    }
    
    /**
     * Removes a trade chain
     */
    public void removeTradeChain(String chainId) {
        // Remove from adaptive cache
        tradeChainCache.remove(chainId);
        
        // The cache entry is dropped first, so a failed delete leaves the row in place, and
        // getChainUnlocks will cache it again.
        try {
            databaseService.executeUpdate(
                "DELETE FROM " + TABLE_TRADE_CHAINS + " WHERE chain_id = ?",
                (pstmt) -> pstmt.setString(1, chainId), "removeTradeChain"
            );
            
        } catch (DatabaseException e) {
            plugin.getLogger().warning("Failed to remove trade chain: " + e.getMessage());
        }
    }
    
    /**
     * Generates a unique chain ID
     */
    private String generateChainId(String parentTradeId, String childTradeId) {
        return parentTradeId + "_to_" + childTradeId + "_" + System.currentTimeMillis();
    }
    
    /**
     * Gets the next unlock order for trades from a parent
     */
    private int getNextUnlockOrder(String parentTradeId) {
        try {
            // MAX over no rows yields one row holding NULL, which getInt reads as 0, so a parent's
            // first link gets order 1; a failed query also returns 1.
            Integer maxOrder = databaseService.executeQuery(
                "SELECT MAX(unlock_order) as max_order FROM " + TABLE_TRADE_CHAINS +
                " WHERE parent_trade_id = '" + escapeSql(parentTradeId) + "'",
                (ResultSet rs) -> rs.next() ? rs.getInt("max_order") : 0, "getNextUnlockOrder");
            
            return maxOrder + 1;
            
        } catch (DatabaseException e) {
            plugin.getLogger().warning("Failed to get next unlock order: " + e.getMessage());
            return 1;
        }
    }
    
    // === WORLD-BASED TRADE VARIATIONS ===
    
    /**
     * Applies world-based variations to a trade recipe
     */
    public MerchantRecipe applyWorldVariations(MerchantRecipe originalRecipe, String tradeId, Player player, Villager villager) {
        // Returns either the same recipe object or a new, repriced copy, and applyAllEnhancements
        // tells the two apart by reference. A null recipe or disabled variations return the input
        // unchanged.
        if (!worldVariationsEnabled || originalRecipe == null) return originalRecipe;
        
        double priceModifier = 1.0;
        List<String> specialTrades = new ArrayList<>();
        
        // Get player world and biome
        World world = player != null ? player.getWorld() : (villager != null ? villager.getWorld() : null);
        Biome biome = player != null ? player.getLocation().getBlock().getBiome() : 
                                      (villager != null ? villager.getLocation().getBlock().getBiome() : null);
        
        // Apply biome modifiers
        if (biome != null) {
            priceModifier *= biomeTradeModifiers.getOrDefault(biome.getKey().getKey().toUpperCase(), 1.0);
        }
        
        // Apply dimension modifiers
        if (world != null) {
            String dimensionKey = getDimensionKey(world);
            priceModifier *= dimensionTradeModifiers.getOrDefault(dimensionKey, 1.0);
        }
        
        // Check for special world-based trades
        if (world != null && biome != null) {
            // Matches rows for this world or for any world, and for this biome or for any biome;
            // dimension_type is not part of the match.
            specialTrades = getSpecialTradesForLocation(world.getName(), biome.getKey().getKey().toUpperCase());
        }
        
        // Apply price modifiers if significant
        if (Math.abs(priceModifier - 1.0) > 0.05) { // 5% threshold
            // Only changes beyond 5% reprice: SAVANNA at 0.9 does, a stored 1.03 does not.
            // Example: 10 emeralds in a desert of a Nether world give 1.2 × 1.5 = 1.8 and 18
            // emeralds, before the cap applied in createModifiedRecipe.
            int basePrice = calculateBasePrice(originalRecipe);
            int modifiedPrice = (int) Math.max(1, Math.round(basePrice * priceModifier));
            
            // Create modified recipe
            MerchantRecipe modifiedRecipe = createModifiedRecipe(originalRecipe, modifiedPrice);
            
            if (plugin.getConfig().getBoolean("logging.debug_trades", false)) {
                plugin.getLogger().fine("Applied world variation to trade " + tradeId + ": price " + 
                                       basePrice + " -> " + modifiedPrice + " (modifier: " + 
                                       String.format("%.2f", priceModifier) + ")");
            }
            
            return modifiedRecipe;
        }
        
        return originalRecipe;
    }
    
    /**
     * Gets special trades available in specific world/biome combinations
     */
    public List<String> getSpecialTradesForLocation(String worldName, String biomeName) {
        // Names are spliced into the SQL text after escapeSql. Each matching row holds a
        // comma-separated list; items are trimmed, blanks dropped and repeats skipped in
        // first-seen order, so "a, b,,a" yields [a, b].
        List<String> specialTrades = new ArrayList<>();
        
        try {
            String sql = "SELECT special_trades FROM " + TABLE_WORLD_VARIATIONS +
                        " WHERE (world_name = '" + escapeSql(worldName) + "' OR world_name IS NULL) " +
                        " AND (biome_name = '" + escapeSql(biomeName) + "' OR biome_name IS NULL)" +
                        " AND special_trades IS NOT NULL";
            
            databaseService.executeQuery(sql, (ResultSet rs) -> {
                while (rs.next()) {
                    String tradesStr = rs.getString("special_trades");
                    if (tradesStr != null && !tradesStr.trim().isEmpty()) {
                        String[] trades = tradesStr.split(",");
                        for (String trade : trades) {
                            String trimmed = trade.trim();
                            if (!trimmed.isEmpty() && !specialTrades.contains(trimmed)) {
                                specialTrades.add(trimmed);
                            }
                        }
                    }
                }
                return null;
            }, "getSpecialTradesForLocation");
            
        } catch (DatabaseException e) {
            plugin.getLogger().warning("Failed to get special trades for location: " + e.getMessage());
        }
        
        return specialTrades;
    }
    
    /**
     * Adds a world-based trade variation
     */
    public void addWorldVariation(String worldName, String biomeName, String dimensionType, 
                                 double tradeModifier, double availabilityModifier, List<String> specialTrades) {
        // Each call normally adds a new row, since the variation ID carries the current
        // millisecond.
        if (!worldVariationsEnabled) return;
        
        String variationId = generateVariationId(worldName, biomeName, dimensionType);
        
        try {
            // A null or empty list is stored as NULL, and getSpecialTradesForLocation then skips
            // the row.
            String specialTradesStr = specialTrades != null && !specialTrades.isEmpty() ? 
                                     String.join(",", specialTrades) : null;
            
            databaseService.executeUpdate(
                "INSERT OR REPLACE INTO " + TABLE_WORLD_VARIATIONS +
                " (variation_id, world_name, biome_name, dimension_type, trade_modifier, availability_modifier, special_trades, created_at) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                (pstmt) -> {
                    pstmt.setString(1, variationId);
                    pstmt.setString(2, worldName);
                    pstmt.setString(3, biomeName);
                    pstmt.setString(4, dimensionType);
                    pstmt.setDouble(5, tradeModifier);
                    pstmt.setDouble(6, availabilityModifier);
                    pstmt.setString(7, specialTradesStr);
                    pstmt.setLong(8, System.currentTimeMillis());
                }, "addWorldVariation"
            );
            
            // Update in-memory maps
            if (biomeName != null) {
                // Lookups use the upper-cased biome key, so only an upper-case biomeName such as
                // DESERT changes prices straight away. worldName is not put into the maps here; it
                // reaches dimensionTradeModifiers only when loadConfiguration runs in a new
                // instance.
                biomeTradeModifiers.put(biomeName, tradeModifier);
            }
            if (dimensionType != null) {
                dimensionTradeModifiers.put(dimensionType, tradeModifier);
            }
            
            if (plugin.getConfig().getBoolean("logging.debug_trades", false)) {
                plugin.getLogger().fine("Added world variation: " + variationId + 
                                       " (trade_mod: " + tradeModifier + ", avail_mod: " + availabilityModifier + ")");
            }
            
        } catch (DatabaseException e) {
            plugin.getLogger().warning("Failed to add world variation: " + e.getMessage());
        }
    }
    
    /**
     * Gets statistics about world variations
     */
    public Map<String, Object> getWorldVariationStats() {
        // The map sizes reflect memory, defaults included; totalVariations counts database rows
        // and is 0 when that query fails.
        Map<String, Object> stats = new HashMap<>();
        
        stats.put("biomeModifiers", biomeTradeModifiers.size());
        stats.put("dimensionModifiers", dimensionTradeModifiers.size());
        
        try {
            Integer totalVariations = databaseService.executeQuery(
                "SELECT COUNT(*) as count FROM " + TABLE_WORLD_VARIATIONS,
                (ResultSet rs) -> rs.next() ? rs.getInt("count") : 0, "getWorldVariationStats");
            
            stats.put("totalVariations", totalVariations);
            
        } catch (DatabaseException e) {
            plugin.getLogger().warning("Failed to get world variation stats: " + e.getMessage());
            stats.put("totalVariations", 0);
        }
        
        return stats;
    }
    
    /**
     * Generates a unique variation ID
     */
    private String generateVariationId(String worldName, String biomeName, String dimensionType) {
        // Example: world named world, no biome and dimension NETHER give variation_world_NETHER_
        // followed by the current millis.
        StringBuilder id = new StringBuilder("variation_");
        if (worldName != null) id.append(worldName).append("_");
        if (biomeName != null) id.append(biomeName).append("_");
        if (dimensionType != null) id.append(dimensionType).append("_");
        id.append(System.currentTimeMillis());
        return id.toString();
    }
    
    /**
     * Creates a modified recipe with new price
     */
    private MerchantRecipe createModifiedRecipe(MerchantRecipe originalRecipe, int newPrice) {
        // Builds a fresh recipe with the original's result, uses, max uses and experience settings
        // but a price multiplier of 0. It then copies the ingredients and rewrites only the first
        // emerald stack.
        MerchantRecipe modifiedRecipe = createMerchantRecipe(
            originalRecipe.getResult(),
            getRecipeUses(originalRecipe),
            getRecipeMaxUses(originalRecipe),
            getRecipeHasExperienceReward(originalRecipe),
            getRecipeVillagerExperience(originalRecipe),
            0.0f
        );
        
        // Create new ingredients list with modified price
        List<ItemStack> ingredients = new ArrayList<>(originalRecipe.getIngredients());
        
        // Update the price on the first emerald ingredient
        for (int i = 0; i < ingredients.size(); i++) {
            ItemStack ingredient = ingredients.get(i);
            if (ingredient.getType() == Material.EMERALD) {
                // The stack size is capped at MAX_EMERALD_COST. Later emerald stacks and
                // non-emerald ingredients keep their amounts, and a recipe without emeralds keeps
                // all its ingredients unchanged.
                ingredients.set(i, new ItemStack(Material.EMERALD, Math.min(newPrice, VillagerTradeConstants.MAX_EMERALD_COST)));
                break;
            }
        }
        
        modifiedRecipe.setIngredients(ingredients);
        
        // Reset demand, special price, and price multiplier
        setRecipeDemand(modifiedRecipe, 0);
        // Zeroed explicitly so that the new recipe starts with no demand or special-price offset
        // on top of its new emerald count.
        setRecipeSpecialPrice(modifiedRecipe, 0);
        setRecipePriceMultiplier(modifiedRecipe, 0.0f);
        
        return modifiedRecipe;
    }
    
    /**
     * Helper method to get uses from recipe (cross-version compatible)
     */
    private int getRecipeUses(MerchantRecipe recipe) {
        // NoSuchMethodError is raised at call time when the running server API lacks the method;
        // each helper below catches it and returns a fixed default instead.
        try {
            return recipe.getUses();
        } catch (NoSuchMethodError e) {
            return 0; // Default value for older versions
        }
    }
    
    /**
     * Helper method to get max uses from recipe (cross-version compatible)
     */
    private int getRecipeMaxUses(MerchantRecipe recipe) {
        try {
            return recipe.getMaxUses();
        } catch (NoSuchMethodError e) {
            return 99999; // Default value for older versions
        }
    }
    
    /**
     * Helper method to get experience reward flag from recipe (cross-version compatible)
     */
    private boolean getRecipeHasExperienceReward(MerchantRecipe recipe) {
        try {
            return recipe.hasExperienceReward();
        } catch (NoSuchMethodError e) {
            return false; // Default value for older versions
        }
    }
    
    /**
     * Helper method to get villager experience from recipe (cross-version compatible)
     */
    private int getRecipeVillagerExperience(MerchantRecipe recipe) {
        try {
            return recipe.getVillagerExperience();
        } catch (NoSuchMethodError e) {
            return 0; // Default value for older versions
        }
    }
    
    /**
     * Helper method to set demand on recipe (cross-version compatible)
     */
    private void setRecipeDemand(MerchantRecipe recipe, int demand) {
        // The setters do nothing when the method is absent, so the recipe keeps whatever value its
        // constructor gave it.
        try {
            recipe.setDemand(demand);
        } catch (NoSuchMethodError e) {
            // Method doesn't exist in this version, ignore
        }
    }
    
    /**
     * Helper method to set special price on recipe (cross-version compatible)
     */
    private void setRecipeSpecialPrice(MerchantRecipe recipe, int specialPrice) {
        try {
            recipe.setSpecialPrice(specialPrice);
        } catch (NoSuchMethodError e) {
            // Method doesn't exist in this version, ignore
        }
    }
    
    /**
     * Helper method to set price multiplier on recipe (cross-version compatible)
     */
    private void setRecipePriceMultiplier(MerchantRecipe recipe, float multiplier) {
        try {
            recipe.setPriceMultiplier(multiplier);
        } catch (NoSuchMethodError e) {
            // Method doesn't exist in this version, ignore
        }
    }
    
    /**
     * Helper method to create MerchantRecipe (cross-version compatible)
     */
    private MerchantRecipe createMerchantRecipe(ItemStack result, int uses, int maxUses, 
                                              boolean experienceReward, int villagerExperience, float priceMultiplier) {
        // If the six-argument constructor is absent, the two-argument form keeps only the result
        // and the max uses.
        try {
            // Try the full constructor first
            return new MerchantRecipe(result, uses, maxUses, experienceReward, villagerExperience, priceMultiplier);
        } catch (NoSuchMethodError e) {
            try {
                // Retry the full constructor
                return new MerchantRecipe(result, uses, maxUses, experienceReward, villagerExperience, priceMultiplier);
            } catch (NoSuchMethodError ex) {
                // Fallback to basic constructor
                return new MerchantRecipe(result, maxUses);
            }
        }
    }
    
    /**
     * Calculates base price from recipe
     */
    private int calculateBasePrice(MerchantRecipe recipe) {
        // Sums the amounts of every emerald stack; for example stacks of 5 and 3 give 8. A recipe
        // without emeralds gives 1, so the repricing maths never starts from 0.
        List<ItemStack> ingredients = recipe.getIngredients();
        int totalEmeralds = 0;
        
        for (ItemStack ingredient : ingredients) {
            if (ingredient.getType() == Material.EMERALD) {
                totalEmeralds += ingredient.getAmount();
            }
        }
        
        return Math.max(1, totalEmeralds);
    }
    
    // === PROGRESSIVE TRADE UNLOCKING ===
    
    /**
     * Checks if a trade is unlocked for a player based on various criteria
     */
    public boolean isTradeUnlockedForPlayer(String tradeId, Player player, Villager villager) {
        // Disabled unlocking or a null player means unlocked. The checks run experience first,
        // then statistic, then reputation, each with its own query, and the first failure decides;
        // the reputation check is skipped when no villager is given.
        if (!progressiveUnlockingEnabled) return true;
        if (player == null) return true;
        
        // Check all unlock criteria
        if (!checkExperienceUnlock(tradeId, player)) return false;
        if (!checkAchievementUnlock(tradeId, player)) return false;
        if (villager != null && !checkVillagerRelationshipUnlock(tradeId, player, villager)) return false;
        
        return true;
    }
    
    /**
     * Records progress towards unlocking a trade
     */
    public void recordUnlockProgress(String tradeId, Player player, String progressType, int progressAmount) {
        if (!progressiveUnlockingEnabled || player == null) return;
        
        // Reads the stored value, 0 if there is none, adds progressAmount and writes the sum back
        // with INSERT OR REPLACE; for example 4 stored plus 1 stores 5. The amount is not bounded,
        // so a negative amount lowers the count.
        try {
            // Get current progress
            Integer currentProgress = databaseService.executeQuery(
                "SELECT progress_value FROM " + TABLE_UNLOCK_PROGRESS +
                " WHERE player_uuid = '" + player.getUniqueId().toString() + "'" +
                " AND trade_id = '" + escapeSql(tradeId) + "'" +
                " AND progress_type = '" + escapeSql(progressType) + "'",
                (ResultSet rs) -> rs.next() ? rs.getInt("progress_value") : 0, "getCurrentProgress");
            
            int newProgress = currentProgress + progressAmount;
            
            // Update progress
            databaseService.executeUpdate(
                "INSERT OR REPLACE INTO " + TABLE_UNLOCK_PROGRESS +
                " (player_uuid, trade_id, progress_type, progress_value, last_updated) " +
                "VALUES (?, ?, ?, ?, ?)",
                (pstmt) -> {
                    pstmt.setString(1, player.getUniqueId().toString());
                    pstmt.setString(2, tradeId);
                    pstmt.setString(3, progressType);
                    pstmt.setInt(4, newProgress);
                    pstmt.setLong(5, System.currentTimeMillis());
                }, "recordUnlockProgress"
            );
            
            if (plugin.getConfig().getBoolean("logging.debug_trades", false)) {
                plugin.getLogger().fine("Recorded unlock progress for " + player.getName() + 
                                       ": " + tradeId + " (" + progressType + ": " + newProgress + ")");
            }
            
        } catch (DatabaseException e) {
            plugin.getLogger().warning("Failed to record unlock progress: " + e.getMessage());
        }
    }
    
    /**
     * Gets unlock progress for a specific trade and player
     */
    public Map<String, Integer> getUnlockProgress(String tradeId, Player player) {
        // One entry per recorded progress type for the trade, such as trades_completed mapped to
        // 5. The map is empty when unlocking is off, the player is null or the query fails.
        Map<String, Integer> progress = new HashMap<>();
        if (!progressiveUnlockingEnabled || player == null) return progress;
        
        try {
            databaseService.executeQuery(
                "SELECT progress_type, progress_value FROM " + TABLE_UNLOCK_PROGRESS +
                " WHERE player_uuid = '" + player.getUniqueId().toString() + "'" +
                " AND trade_id = '" + escapeSql(tradeId) + "'",
                (ResultSet rs) -> {
                    while (rs.next()) {
                        String type = rs.getString("progress_type");
                        int value = rs.getInt("progress_value");
                        progress.put(type, value);
                    }
                    return null;
                }, "getUnlockProgress");
            
        } catch (DatabaseException e) {
            plugin.getLogger().warning("Failed to get unlock progress: " + e.getMessage());
        }
        
        return progress;
    }
    
    /**
     * Gets all unlocked trades for a player
     */
    public List<String> getUnlockedTradesForPlayer(Player player) {
        // A trade is listed as soon as the player has any progress row for it; the unlock criteria
        // are not consulted here.
        List<String> unlockedTrades = new ArrayList<>();
        if (!progressiveUnlockingEnabled || player == null) return unlockedTrades;
        
        try {
            databaseService.executeQuery(
                "SELECT DISTINCT trade_id FROM " + TABLE_UNLOCK_PROGRESS +
                " WHERE player_uuid = '" + player.getUniqueId().toString() + "'",
                (ResultSet rs) -> {
                    while (rs.next()) {
                        unlockedTrades.add(rs.getString("trade_id"));
                    }
                    return null;
                }, "getUnlockedTradesForPlayer");
            
        } catch (DatabaseException e) {
            plugin.getLogger().warning("Failed to get unlocked trades: " + e.getMessage());
        }
        
        return unlockedTrades;
    }
    
    /**
     * Sets unlock criteria for a trade
     */
    public void setUnlockCriteria(String tradeId, String criteriaType, String criteriaValue) {
        // The key is trade plus criteria type, so each type holds one value and a second call
        // replaces the first. The checks read experience_levels and villager_reputation as
        // integers and achievement as a Bukkit Statistic name.
        if (!progressiveUnlockingEnabled) return;
        
        try {
            databaseService.executeUpdate(
                "INSERT OR REPLACE INTO trade_unlock_criteria" +
                " (trade_id, criteria_type, criteria_value, created_at) " +
                "VALUES (?, ?, ?, ?)",
                (pstmt) -> {
                    pstmt.setString(1, tradeId);
                    pstmt.setString(2, criteriaType);
                    pstmt.setString(3, criteriaValue);
                    pstmt.setLong(4, System.currentTimeMillis());
                }, "setUnlockCriteria"
            );
            
        } catch (DatabaseException e) {
            plugin.getLogger().warning("Failed to set unlock criteria: " + e.getMessage());
        }
    }
    
    /**
     * Checks experience-based unlock criteria
     */
    private boolean checkExperienceUnlock(String tradeId, Player player) {
        // No criterion row means no requirement; for example a criteria_value of 30 passes a
        // player at level 30 or above. A database failure is logged and also counts as unlocked.
        try {
            Integer requiredLevels = databaseService.executeQuery(
                "SELECT criteria_value FROM trade_unlock_criteria" +
                " WHERE trade_id = '" + escapeSql(tradeId) + "' AND criteria_type = 'experience_levels'",
                (ResultSet rs) -> {
                    if (rs.next()) {
                        // parseInt throws NumberFormatException for a non-numeric value, and the
                        // outer catch also lists that exception.
                        return Integer.parseInt(rs.getString("criteria_value"));
                    }
                    return null;
                }, "checkExperienceUnlock");
            
            if (requiredLevels == null) return true; // No requirement
            
            return player.getLevel() >= requiredLevels;
            
        } catch (DatabaseException | NumberFormatException e) {
            plugin.getLogger().warning("Failed to check experience unlock: " + e.getMessage());
            return true;
        }
    }
    
    /**
     * Checks achievement-based unlock criteria
     */
    private boolean checkAchievementUnlock(String tradeId, Player player) {
        try {
            String requiredAchievement = databaseService.executeQuery(
                "SELECT criteria_value FROM trade_unlock_criteria" +
                " WHERE trade_id = '" + escapeSql(tradeId) + "' AND criteria_type = 'achievement'",
                (ResultSet rs) -> rs.next() ? rs.getString("criteria_value") : null, "checkAchievementUnlock");
            
            if (requiredAchievement == null) return true; // No requirement
            
            // Check if player has the achievement/statistic
            try {
                // An unknown name fails the check, whereas a database error passes it. Bukkit's
                // getStatistic also throws IllegalArgumentException for a statistic that needs a
                // block, item or entity argument, so such names fail here as well.
                Statistic statistic = Statistic.valueOf(requiredAchievement.toUpperCase());
                return player.getStatistic(statistic) > 0;
            } catch (IllegalArgumentException e) {
                // Unknown statistic name
                return false;
            }
            
        } catch (DatabaseException e) {
            plugin.getLogger().warning("Failed to check achievement unlock: " + e.getMessage());
            return true;
        }
    }
    
    /**
     * Checks villager relationship-based unlock criteria
     */
    private boolean checkVillagerRelationshipUnlock(String tradeId, Player player, Villager villager) {
        try {
            Integer requiredReputation = databaseService.executeQuery(
                "SELECT criteria_value FROM trade_unlock_criteria" +
                " WHERE trade_id = '" + escapeSql(tradeId) + "' AND criteria_type = 'villager_reputation'",
                (ResultSet rs) -> {
                    if (rs.next()) {
                        return Integer.parseInt(rs.getString("criteria_value"));
                    }
                    return null;
                }, "checkVillagerRelationshipUnlock");
            
            if (requiredReputation == null || reputationService == null) return true;
            
            int playerReputation = reputationService.getPlayerReputation(player.getUniqueId());
            // Example: a criteria_value of 100 needs a player reputation of at least 100.
            return playerReputation >= requiredReputation;
            
        } catch (DatabaseException | NumberFormatException e) {
            plugin.getLogger().warning("Failed to check villager relationship unlock: " + e.getMessage());
            return true;
        }
    }
    
    /**
     * Enumeration for prerequisite types
     */
    public enum PrerequisiteType {
        /**
         * addTradePrerequisite stores the constant's name, not the description, and
         * getTradePrerequisites parses that name back. Renaming a constant therefore makes its
         * stored rows fail to load and be skipped with a warning.
         */
        TIME_BASED("Time-based requirements (play time)"),
        REPUTATION_BASED("Reputation-based requirements"),
        LEVEL_BASED("Villager level requirements"),
        QUEST_BASED("Quest completion requirements"),
        WORLD_BASED("World/dimension requirements"),
        ACHIEVEMENT_BASED("Minecraft achievement/statistics requirements");
        
        private final String description;
        
        PrerequisiteType(String description) {
            this.description = description;
        }
        
        public String getDescription() {
            return description;
        }
    }
    
    /**
     * Trade prerequisite data class
     */
    public static class TradePrerequisite {
        /**
         * requiredValue is text whose meaning depends on type: hours for TIME_BASED, a number for
         * reputation and level, a quest ID, an exact world name, or a Statistic name.
         */
        private final String prerequisiteId;
        private final String tradeId;
        private final PrerequisiteType type;
        private final String requiredValue;
        private final String description;
        /**
         * Set to now at construction, including when the object is rebuilt from a database row.
         */
        private final long createdAt;
        
        public TradePrerequisite(String prerequisiteId, String tradeId, PrerequisiteType type, 
                               String requiredValue, String description) {
            this.prerequisiteId = prerequisiteId;
            this.tradeId = tradeId;
            this.type = type;
            this.requiredValue = requiredValue;
            this.description = description;
            this.createdAt = System.currentTimeMillis();
        }
        
        // Getters
        public String getPrerequisiteId() { return prerequisiteId; }
        public String getTradeId() { return tradeId; }
        public PrerequisiteType getType() { return type; }
        public String getRequiredValue() { return requiredValue; }
        public String getDescription() { return description; }
        public long getCreatedAt() { return createdAt; }
        
        /**
         * Checks if this prerequisite is met by the given player and villager
         */
        public boolean isMet(Player player, Villager villager, Map<String, Object> context, TradeEnhancementService service) {
            // Dispatches on type; each check reads requiredValue in its own format, and a value
            // that fails to parse makes the prerequisite unmet rather than throwing.
            switch (type) {
                case TIME_BASED:
                    return checkTimeBasedPrerequisite(player);
                case REPUTATION_BASED:
                    return checkReputationBasedPrerequisite(player, service);
                case LEVEL_BASED:
                    return checkLevelBasedPrerequisite(villager);
                case QUEST_BASED:
                    return checkQuestBasedPrerequisite(player, context);
                case WORLD_BASED:
                    return checkWorldBasedPrerequisite(player);
                case ACHIEVEMENT_BASED:
                    return checkAchievementBasedPrerequisite(player);
                default:
                    return true;
            }
        }
        
        private boolean checkTimeBasedPrerequisite(Player player) {
            try {
                long requiredHours = Long.parseLong(requiredValue);
                // In Bukkit PLAY_ONE_MINUTE counts ticks, and 20 × 60 × 60 = 72000 ticks make an
                // hour; integer division floors, so 150000 ticks are 2 hours and meet a
                // requirement of 2 but not 3. parseLong on a null value also throws
                // NumberFormatException and fails.
                long playerPlayTime = player.getStatistic(Statistic.PLAY_ONE_MINUTE) / (20 * 60 * 60); // Convert to hours
                return playerPlayTime >= requiredHours;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        
        private boolean checkReputationBasedPrerequisite(Player player, TradeEnhancementService service) {
            // No reputation service means the requirement is met; otherwise a reputation equal to
            // the required number passes.
            if (service.reputationService == null) return true;
            try {
                int requiredReputation = Integer.parseInt(requiredValue);
                return service.reputationService.getPlayerReputation(player.getUniqueId()) >= requiredReputation;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        
        private boolean checkLevelBasedPrerequisite(Villager villager) {
            try {
                int requiredLevel = Integer.parseInt(requiredValue);
                // Example: a required value of 3 is met by villagers at level 3 and above.
                return villager.getVillagerLevel() >= requiredLevel;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        
        private boolean checkQuestBasedPrerequisite(Player player, Map<String, Object> context) {
            // Check context for completed quests
            Object completedQuests = context.get("completed_quests");
            if (completedQuests instanceof Collection) {
                // The context must hold a Collection under completed_quests; any other value, or
                // none, fails, and contains compares with equals against requiredValue.
                return ((Collection<?>) completedQuests).contains(requiredValue);
            }
            return false;
        }
        
        private boolean checkWorldBasedPrerequisite(Player player) {
            // Exact, case-sensitive match on the name of the player's current world.
            return player.getWorld().getName().equals(requiredValue);
        }
        
        private boolean checkAchievementBasedPrerequisite(Player player) {
            try {
                // Same lookup as checkAchievementUnlock: an unknown or argument-requiring
                // statistic fails, and a statistic above zero passes.
                Statistic statistic = Statistic.valueOf(requiredValue.toUpperCase());
                return player.getStatistic(statistic) > 0;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
    }
    
    /**
     * Trade chain data class
     */
    public static class TradeChain {
        private final String chainId;
        private final String parentTradeId;
        private final String childTradeId;
        /**
         * Position among the parent's children, assigned as the previous highest plus one;
         * getChainUnlocks and getAllTradeChains sort by it.
         */
        private final int unlockOrder;
        /**
         * Compared against the player's trades_completed progress for the parent trade.
         */
        private final int requiredCompletions;
        /**
         * Set at construction, so chains rebuilt from rows carry the time they were loaded rather
         * than their stored created_at.
         */
        private final long createdAt;
        
        public TradeChain(String chainId, String parentTradeId, String childTradeId, int unlockOrder, int requiredCompletions) {
            this.chainId = chainId;
            this.parentTradeId = parentTradeId;
            this.childTradeId = childTradeId;
            this.unlockOrder = unlockOrder;
            this.requiredCompletions = requiredCompletions;
            this.createdAt = System.currentTimeMillis();
        }
        
        // Getters
        public String getChainId() { return chainId; }
        public String getParentTradeId() { return parentTradeId; }
        public String getChildTradeId() { return childTradeId; }
        public int getUnlockOrder() { return unlockOrder; }
        public int getRequiredCompletions() { return requiredCompletions; }
        public long getCreatedAt() { return createdAt; }
    }
    
    // === INTEGRATION METHODS ===
    
    /**
     * Applies all enabled enhancements to a trade recipe
     */
    public MerchantRecipe applyAllEnhancements(MerchantRecipe originalRecipe, String tradeId, Player player, Villager villager, Map<String, Object> context) {
        // With the master switch off the input comes back as the same object, unchanged.
        if (!enhancementsEnabled) return originalRecipe;
        
        MerchantRecipe enhancedRecipe = originalRecipe;
        
        // Apply world variations first
        if (worldVariationsEnabled) {
            enhancedRecipe = applyWorldVariations(enhancedRecipe, tradeId, player, villager);
        }
        
        // Apply price randomization if no world variations applied
        if (randomizationEnabled && enhancedRecipe == originalRecipe) {
            // Because of the reference test, randomization runs only when world variations were
            // skipped or stayed under their 5% threshold: a plains overworld trade gets a random
            // price, while a desert trade gets the 1.2 world price and no randomization.
            int basePrice = calculateBasePrice(originalRecipe);
            int randomizedPrice = applyPriceRandomization(basePrice, tradeId, player, villager);
            // An unchanged price keeps the original recipe object, so callers can still compare by
            // reference.
            if (randomizedPrice != basePrice) {
                enhancedRecipe = createModifiedRecipe(originalRecipe, randomizedPrice);
            }
        }
        
        return enhancedRecipe;
    }
    
    /**
     * Checks if a trade is available considering all enhancement factors
     */
    public boolean isTradeAvailable(String tradeId, Player player, Villager villager, Map<String, Object> context) {
        // The random roll runs only after both the prerequisites and the unlock criteria pass, so
        // a trade already blocked never consumes a roll; the first false ends the check.
        if (!enhancementsEnabled) return true;
        
        // Check prerequisites
        if (prerequisitesEnabled && !arePrerequisitesMet(tradeId, player, villager, context)) {
            return false;
        }
        
        // Check progressive unlocking
        if (progressiveUnlockingEnabled && !isTradeUnlockedForPlayer(tradeId, player, villager)) {
            return false;
        }
        
        // Check random availability
        if (randomizationEnabled && !isTradeRandomlyAvailable(tradeId, player, villager)) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Handles trade completion effects (discovery, unlocking, chains)
     */
    public void onTradeCompleted(String tradeId, Player player, Villager villager) {
        // Runs in three steps: discovery, then the trades_completed count, then chains. A null
        // player is ignored by the discovery and progress methods, and the message loop checks for
        // it before sending.
        if (!enhancementsEnabled) return;
        
        // Record discovery
        if (discoveryEnabled) {
            recordTradeDiscovery(player, tradeId);
        }
        
        // Record unlock progress
        if (progressiveUnlockingEnabled) {
            // Recorded before chains are checked because isChainCompleted reads this count, so
            // the trade just completed already counts toward its own chain unlocks.
            recordUnlockProgress(tradeId, player, "trades_completed", 1);
        }
        
        // Check for chain unlocks
        if (tradeChainsEnabled) {
            // Every child whose threshold is met comes back on each completion of the parent, so
            // the unlock message repeats on later completions too.
            List<String> newUnlocks = getChainUnlocks(tradeId, player);
            for (String newTradeId : newUnlocks) {
                if (player != null) {
                    player.sendMessage("\u00a7a[Trade Chain] \u00a7fYou've unlocked a new trade: " + 
                                     TradeRegistry.getTradeDescription(newTradeId));
                }
            }
        }
    }
}
