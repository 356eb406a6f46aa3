package com.valratro.VillagerTradeManager.services;

import com.valratro.VillagerTradeManager.VillagerTradeManager;
import com.valratro.VillagerTradeManager.exception.DatabaseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Material;

/**
 * Settings service that manages all plugin configuration settings.
 * Handles database settings, configuration settings, and runtime state.
 */
public class SettingsService {
    
    private final VillagerTradeManager plugin;
    private final DatabaseService databaseService;
    
    // Core settings
    private boolean tradeManagementEnabled = true;
    private boolean customRestockEnabled = false;
    private boolean unlimitedRestock = false;
    private boolean instantRestockEnabled = false;
    private int restockIntervalMinutes = 30;
    private int restockLimitPerDay = 3;
    
    // Pricing settings
    private boolean priceDynamicsEnabled = true;
    private boolean reputationPricingEnabled = true;
    private boolean heroDiscountEnabled = true;
    private boolean demandPricingEnabled = true;
    
    // Profession toggles
    private final Map<String, Boolean> professionToggles = new HashMap<>();
    
    public SettingsService(VillagerTradeManager plugin, DatabaseService databaseService) {
        this.plugin = plugin;
        this.databaseService = databaseService;
        // Tables must exist before the settings query below runs. A failure in either step is only
        // logged, and the fields keep their declared defaults.
        initializeDatabase();
        loadSettingsFromDatabase();
        // This runs after the database load. For the thirteen listed professions, the config value
        // (default true) applies only where the settings table holds no toggle.
        initializeProfessionToggles();
    }
    
    /**
     * Initializes the database tables if they don't exist.
     */
    public void initializeDatabase() {
        try {
            // Every statement uses IF NOT EXISTS, so repeated startups are harmless. A table that
            // already exists keeps its old columns even if the definition here changes.
            createTables();
            plugin.getLogger().info("Database tables initialized successfully");
        } catch (DatabaseException e) {
            logDatabaseException("Could not create database tables", e, Level.SEVERE);
        }
    }
    
    /**
     * Creates all necessary database tables.
     */
    private void createTables() throws DatabaseException {
        // Create custom_prices table
        databaseService.executeUpdate("CREATE TABLE IF NOT EXISTS custom_prices (" +
                "item_key TEXT PRIMARY KEY, " +
                "price INTEGER NOT NULL)",
                null, "createTables");
        
        // Create settings table
        databaseService.executeUpdate("CREATE TABLE IF NOT EXISTS settings (" +
                "key TEXT PRIMARY KEY, " +
                "value TEXT)",
                null, "createTables");
        
        // Create villager restock data table
        databaseService.executeUpdate("CREATE TABLE IF NOT EXISTS villager_restock_data (" +
                "villager_uuid TEXT PRIMARY KEY, " +
                "last_restock_time INTEGER, " +
                "restock_count_today INTEGER, " +
                "last_reset_day INTEGER)",
                null, "createTables");
        
        // Create villager progression table
        databaseService.executeUpdate("CREATE TABLE IF NOT EXISTS villager_progression (" +
                "villager_uuid TEXT PRIMARY KEY, " +
                "current_xp INTEGER NOT NULL DEFAULT 0, " +
                "current_level INTEGER NOT NULL DEFAULT 1, " +
                "total_xp_earned INTEGER NOT NULL DEFAULT 0, " +
                "profession TEXT, " +
                "last_updated INTEGER NOT NULL, " +
                "created_at INTEGER NOT NULL)",
                null, "createTables");
        
        // Create banned items table
        databaseService.executeUpdate("CREATE TABLE IF NOT EXISTS banned_items (" +
                "item_type TEXT PRIMARY KEY, " +
                "banned_by TEXT, " +
                "banned_at INTEGER, " +
                "reason TEXT)",
                null, "createTables");
        
        // Create player reputation table
        databaseService.executeUpdate("CREATE TABLE IF NOT EXISTS player_reputation (" +
                "player_uuid TEXT PRIMARY KEY, " +
                "reputation_score INTEGER NOT NULL DEFAULT 0, " +
                "raid_participation_count INTEGER NOT NULL DEFAULT 0, " +
                "hero_villager_kills INTEGER NOT NULL DEFAULT 0, " +
                "last_updated INTEGER NOT NULL, " +
                "created_at INTEGER NOT NULL)",
                null, "createTables");
        
        // Create wandering trader trades table
        databaseService.executeUpdate("CREATE TABLE IF NOT EXISTS wandering_trader_trades (" +
                "trade_id TEXT PRIMARY KEY, " +
                "item_type TEXT NOT NULL, " +
                "item_quantity INTEGER NOT NULL, " +
                "emerald_cost INTEGER NOT NULL, " +
                "created_at INTEGER NOT NULL)",
                null, "createTables");
    }
    
    /**
     * Loads all settings from the database.
     */
    public void loadSettingsFromDatabase() {
        try {
            databaseService.executeQuery("SELECT key, value FROM settings", rs -> {
                while (rs.next()) {
                    String key = rs.getString("key");
                    String value = rs.getString("value");
                    
                    // Keys with no case match no branch, so unknown and profession keys leave the
                    // core fields untouched.
                    switch (key) {
                        // Boolean.parseBoolean gives true only for "true" in any case. Anything
                        // else, including a null value, stores false.
                        case "trade_management_enabled" -> tradeManagementEnabled = Boolean.parseBoolean(value);
                        case "custom_restock_enabled" -> customRestockEnabled = Boolean.parseBoolean(value);
                        case "unlimited_restock" -> unlimitedRestock = Boolean.parseBoolean(value);
                        case "instant_restock_enabled" -> instantRestockEnabled = Boolean.parseBoolean(value);
                        case "restock_interval_minutes" -> {
                            try {
                                restockIntervalMinutes = Integer.parseInt(value);
                            } catch (NumberFormatException e) {
                                // A stored value that is not an integer resets the field to its
                                // default rather than keeping its earlier value.
                                restockIntervalMinutes = 30; // Default to 30 minutes
                            }
                        }
                        case "restock_limit_per_day" -> {
                            try {
                                restockLimitPerDay = Integer.parseInt(value);
                            } catch (NumberFormatException e) {
                                restockLimitPerDay = 3; // Default to 3 per day
                            }
                        }
                        case "price_dynamics_enabled" -> priceDynamicsEnabled = Boolean.parseBoolean(value);
                        case "reputation_pricing_enabled" -> reputationPricingEnabled = Boolean.parseBoolean(value);
                        case "hero_discount_enabled" -> heroDiscountEnabled = Boolean.parseBoolean(value);
                        case "demand_pricing_enabled" -> demandPricingEnabled = Boolean.parseBoolean(value);
                    }
                    
                    // Handle profession-specific settings
                    if (key.startsWith("profession_") && key.endsWith("_enabled")) {
                        // "profession_" is 11 characters and "_enabled" is 8. For example,
                        // "profession_farmer_enabled" (length 25) yields substring(11, 17) =
                        // "farmer". The name is stored exactly as written, while lookups lowercase
                        // their argument.
                        String profession = key.substring(11, key.length() - 8);
                        professionToggles.put(profession, Boolean.parseBoolean(value));
                    }
                }
                return null;
            }, "loadSettingsFromDatabase");
        } catch (DatabaseException e) {
            logDatabaseException("Could not load settings from database", e, Level.SEVERE);
        }
    }
    
    /**
     * Gets a boolean setting value from the database with fallback to config.
     * 
     * @param key The setting key
     * @return The boolean value, defaulting to the key's default if not found
     */
    public boolean getBooleanSetting(String key) {
        try {
            // First try to get from database
            Boolean result = databaseService.executeQuery(
                "SELECT value FROM settings WHERE key = '" + key.replace("'", "''") + "'",
                rs -> {
                    // No row returns null, which selects the config fallback. A row whose value is
                    // NULL parses to false and does not fall back.
                    if (rs.next()) {
                        return Boolean.parseBoolean(rs.getString("value"));
                    }
                    return null;
                },
                "getBooleanSetting"
            );
            
            if (result != null) {
                return result;
            }
        } catch (DatabaseException e) {
            logDatabaseException("Could not retrieve boolean setting '" + key + "' from database", e, Level.WARNING);
        }
        
        // Fallback to config with appropriate defaults
        boolean defaultValue = getDefaultBooleanValue(key);
        // This reads the settings table on every call, not the cached fields. The config path is
        // "settings." followed by the key unchanged.
        return plugin.getConfig().getBoolean("settings." + key, defaultValue);
    }
    
    /**
     * Gets an integer setting value from the database with fallback to config.
     * 
     * @param key The setting key
     * @return The integer value, defaulting to the key's default if not found
     */
    public int getIntSetting(String key) {
        try {
            // First try to get from database
            Integer result = databaseService.executeQuery(
                "SELECT value FROM settings WHERE key = '" + key.replace("'", "''") + "'",
                rs -> {
                    if (rs.next()) {
                        // A non-integer stored value throws NumberFormatException. It is handled
                        // below and falls through to the config value.
                        return Integer.parseInt(rs.getString("value"));
                    }
                    return null;
                },
                "getIntSetting"
            );
            
            if (result != null) {
                return result;
            }
        } catch (DatabaseException | NumberFormatException e) {
            // Both failure kinds end in the config fallback. Only the log message differs.
            if (e instanceof DatabaseException) {
                logDatabaseException("Could not retrieve integer setting '" + key + "' from database", e, Level.WARNING);
            } else {
                plugin.getLogger().warning("Invalid integer value for setting '" + key + "': " + e.getMessage());
            }
        }
        
        // Fallback to config with appropriate defaults
        int defaultValue = getDefaultIntValue(key);
        return plugin.getConfig().getInt("settings." + key, defaultValue);
    }
    
    /**
     * Populates settings from a map.
     * 
     * @param settingsMap Map of setting key-value pairs
     */
    public void populateFromMap(Map<String, String> settingsMap) {
        settingsMap.forEach((key, value) -> {
            try {
                switch (key) {
                    case "trade_management_enabled" -> tradeManagementEnabled = Boolean.parseBoolean(value);
                    case "custom_restock_enabled" -> customRestockEnabled = Boolean.parseBoolean(value);
                    case "unlimited_restock" -> unlimitedRestock = Boolean.parseBoolean(value);
                    case "instant_restock_enabled" -> instantRestockEnabled = Boolean.parseBoolean(value);
                    // Unlike the database load, a bad integer here throws before assignment. The
                    // field keeps its current value and the entry is only logged.
                    case "restock_interval_minutes" -> restockIntervalMinutes = Integer.parseInt(value);
                    case "restock_limit_per_day" -> restockLimitPerDay = Integer.parseInt(value);
                    case "price_dynamics_enabled" -> priceDynamicsEnabled = Boolean.parseBoolean(value);
                    case "reputation_pricing_enabled" -> reputationPricingEnabled = Boolean.parseBoolean(value);
                    case "hero_discount_enabled" -> heroDiscountEnabled = Boolean.parseBoolean(value);
                    case "demand_pricing_enabled" -> demandPricingEnabled = Boolean.parseBoolean(value);
                }
                
                // Handle profession-specific settings
                if (key.startsWith("profession_") && key.endsWith("_enabled")) {
                    String profession = key.substring(11, key.length() - 8);
                    professionToggles.put(profession, Boolean.parseBoolean(value));
                }
            } catch (NumberFormatException e) {
                plugin.getLogger().warning("Invalid value for setting '" + key + "': " + value);
            }
        });
    }
    
    /**
     * Gets the default boolean value for a setting key.
     */
    private boolean getDefaultBooleanValue(String key) {
        return switch (key) {
            case "trade_management_enabled" -> true;
            // Any key not listed, including the pricing flags, defaults to false here, even though
            // the matching fields start as true.
            case "custom_restock_enabled", "unlimited_restock", "instant_restock_enabled" -> false;
            default -> false;
        };
    }
    
    /**
     * Gets the default integer value for a setting key.
     */
    private int getDefaultIntValue(String key) {
        return switch (key) {
            case "restock_interval_minutes" -> 30;
            case "restock_limit_per_day" -> 3;
            // Unknown integer keys default to 0.
            default -> 0;
        };
    }
    
    /**
     * Saves a setting to the database asynchronously.
     * 
     * @param key The setting key to update
     * @param value The setting value to save
     */
    public void saveSettingToDatabase(String key, String value) {
        // The write runs asynchronously and does not touch the in-memory fields. Callers must
        // update the field themselves. Of the setters below, only setProfessionEnabled persists.
        databaseService.executeAsync(() -> {
            try {
                // INSERT OR REPLACE keeps exactly one row per key, because key is the primary key.
                databaseService.executeUpdate(
                    "INSERT OR REPLACE INTO settings (key, value) VALUES (?, ?)",
                    pstmt -> {
                        pstmt.setString(1, key);
                        pstmt.setString(2, value);
                    },
                    "saveSettingToDatabase"
                );
                // The success message is logged at FINE level, and only when
                // logging.debug_database is true.
                if (plugin.getConfig().getBoolean("logging.debug_database", false)) {
                    plugin.getLogger().fine("Saved setting " + key + " = " + value);
                }
            } catch (DatabaseException e) {
                // Failures are only logged. The caller is never told the value was not saved.
                logDatabaseException("Could not save setting to database", e, Level.SEVERE);
            }
            return null;
        }, "saveSettingToDatabase");
    }
    
    // Getters and Setters
    public boolean isTradeManagementEnabled() { return tradeManagementEnabled; }
    /**
     * These setters change memory only. Values are lost on reload unless saveSettingToDatabase is
     * also called.
     */
    public void setTradeManagementEnabled(boolean enabled) { this.tradeManagementEnabled = enabled; }
    
    public boolean isCustomRestockEnabled() { return customRestockEnabled; }
    public void setCustomRestockEnabled(boolean enabled) { this.customRestockEnabled = enabled; }
    
    public boolean isUnlimitedRestock() { return unlimitedRestock; }
    public void setUnlimitedRestock(boolean unlimited) { this.unlimitedRestock = unlimited; }
    
    public boolean isInstantRestockEnabled() { return instantRestockEnabled; }
    public void setInstantRestockEnabled(boolean enabled) { this.instantRestockEnabled = enabled; }
    
    public int getRestockIntervalMinutes() { return restockIntervalMinutes; }
    public void setRestockIntervalMinutes(int minutes) { this.restockIntervalMinutes = minutes; }
    
    public int getRestockLimitPerDay() { return restockLimitPerDay; }
    public void setRestockLimitPerDay(int limit) { this.restockLimitPerDay = limit; }
    
    public boolean isPriceDynamicsEnabled() { return priceDynamicsEnabled; }
    public void setPriceDynamicsEnabled(boolean enabled) { this.priceDynamicsEnabled = enabled; }
    
    public boolean isReputationPricingEnabled() { return reputationPricingEnabled; }
    public void setReputationPricingEnabled(boolean enabled) { this.reputationPricingEnabled = enabled; }
    
    public boolean isHeroDiscountEnabled() { return heroDiscountEnabled; }
    public void setHeroDiscountEnabled(boolean enabled) { this.heroDiscountEnabled = enabled; }
    
    public boolean isDemandPricingEnabled() { return demandPricingEnabled; }
    public void setDemandPricingEnabled(boolean enabled) { this.demandPricingEnabled = enabled; }
    
    /**
     * Initializes profession toggles from configuration.
     */
    private void initializeProfessionToggles() {
        String[] professions = {
            "armorer", "butcher", "cartographer", "cleric", "farmer",
            "fisherman", "fletcher", "leatherworker", "librarian",
            "mason", "shepherd", "toolsmith", "weaponsmith"
        };
        
        for (String profession : professions) {
            professionToggles.putIfAbsent(profession, 
                plugin.getConfig().getBoolean("professions." + profession + ".enabled", true));
        }
    }
    
    // Profession Toggle Methods
    public boolean isProfessionEnabled(String profession) {
        // Lookup is lowercased. Professions with no entry count as enabled.
        return professionToggles.getOrDefault(profession.toLowerCase(), true);
    }
    
    public void setProfessionEnabled(String profession, boolean enabled) {
        // The in-memory toggle changes immediately, while the database row is written later on the
        // async path.
        professionToggles.put(profession.toLowerCase(), enabled);
        saveSettingToDatabase("profession_" + profession.toLowerCase() + "_enabled", String.valueOf(enabled));
    }
    
    public Set<String> getEnabledProfessions() {
        // Each call returns a new set built from the current toggles.
        return professionToggles.entrySet().stream()
            .filter(Map.Entry::getValue)
            .map(Map.Entry::getKey)
            .collect(Collectors.toSet());
    }
    
    public Set<String> getDisabledProfessions() {
        return professionToggles.entrySet().stream()
            .filter(entry -> !entry.getValue())
            .map(Map.Entry::getKey)
            .collect(Collectors.toSet());
    }
    
    /**
     * Bans an item from appearing in villager trades.
     * 
     * @param itemType The item type to ban (Material name)
     * @param bannedBy Who banned the item
     */
    public void banItem(String itemType, String bannedBy) {
        databaseService.executeAsync(() -> {
            try {
                databaseService.executeUpdate(
                    "INSERT OR REPLACE INTO banned_items (item_type, banned_by, banned_at, reason) VALUES (?, ?, ?, ?)",
                    pstmt -> {
                        // Item types are stored uppercased to match Material.name(), which
                        // isItemBanned(Material) passes in.
                        pstmt.setString(1, itemType.toUpperCase());
                        pstmt.setString(2, bannedBy);
                        // Re-banning an item replaces the row, so banned_by and banned_at reflect
                        // the latest ban.
                        pstmt.setLong(3, System.currentTimeMillis());
                        pstmt.setString(4, "Item disabled from villager trades");
                    },
                    "banItem"
                );
                if (plugin.getConfig().getBoolean("logging.debug_database", false)) {
                    plugin.getLogger().fine("Banned item: " + itemType + " (banned by: " + bannedBy + ")");
                }
            } catch (DatabaseException e) {
                logDatabaseException("Could not ban item in database", e, Level.SEVERE);
            }
            return null;
        }, "banItem");
    }
    
    /**
     * Unbans an item, allowing it to appear in villager trades again.
     * 
     * @param itemType The item type to unban (Material name)
     */
    public void unbanItem(String itemType) {
        databaseService.executeAsync(() -> {
            try {
                // Unbanning an item that is not banned deletes 0 rows and is not treated as an
                // error.
                int rowsAffected = databaseService.executeUpdate(
                    "DELETE FROM banned_items WHERE item_type = ?",
                    pstmt -> pstmt.setString(1, itemType.toUpperCase()),
                    "unbanItem"
                );
                if (plugin.getConfig().getBoolean("logging.debug_database", false)) {
                    plugin.getLogger().fine("Unbanned item: " + itemType + " (rows affected: " + rowsAffected + ")");
                }
            } catch (DatabaseException e) {
                logDatabaseException("Could not unban item in database", e, Level.SEVERE);
            }
            return null;
        }, "unbanItem");
    }
    
    /**
     * Checks if an item is currently banned from villager trades.
     * 
     * @param itemType The item type to check (Material name)
     * @return True if the item is banned
     */
    public boolean isItemBanned(String itemType) {
        try {
            // Any matching row means banned. The type is uppercased and single quotes are doubled,
            // as in banItem.
            return databaseService.executeQuery(
                "SELECT item_type FROM banned_items WHERE item_type = '" + itemType.toUpperCase().replace("'", "''") + "'",
                rs -> rs.next(),
                "isItemBanned"
            );
        } catch (DatabaseException e) {
            // On a database error the item is reported as not banned.
            logDatabaseException("Could not check if item is banned", e, Level.WARNING);
            return false;
        }
    }
    
    /**
     * Checks if a Material is banned from villager trades.
     * 
     * @param material The Material to check
     * @return True if the material is banned
     */
    public boolean isItemBanned(Material material) {
        return isItemBanned(material.name());
    }
    
    /**
     * Gets all banned items.
     * 
     * @return List of banned item types
     */
    public List<String> getAllBannedItems() {
        List<String> bannedItems = new ArrayList<>();
        try {
            // Rows are added inside the callback, sorted by item_type.
            databaseService.executeQuery("SELECT item_type FROM banned_items ORDER BY item_type", rs -> {
                while (rs.next()) {
                    String itemType = rs.getString("item_type");
                    bannedItems.add(itemType);
                }
                return null;
            }, "getAllBannedItems");
        } catch (DatabaseException e) {
            // On failure the list returned holds whatever rows were read before the error,
            // possibly none.
            logDatabaseException("Failed to retrieve banned items", e, Level.SEVERE);
        }
        return bannedItems;
    }
    
    /**
     * Helper method to log an exception wrapped in a DatabaseException with structured context.
     * 
     * @param context The operation context
     * @param e The exception to log
     * @param level The log level to use
     */
    private void logDatabaseException(String context, Exception e, Level level) {
        // The wrapper only builds the log message. It is never thrown, and only the message,
        // without a stack trace, is logged.
        DatabaseException dbException = new DatabaseException(
            context + ": " + e.getMessage(),
            "SettingsService",
            "database_operation",
            e
        );
        plugin.getLogger().log(level, dbException.getMessage());
    }
}
