/*
 * Validates, exports, imports and reads the plugin's Bukkit configuration, which is split into the
 * six top-level sections named by ConfigCategory, with one toggle per profession at
 * professions.<key>.enabled. validateConfiguration runs one check per category against
 * plugin.getConfig() and gathers the messages in a ValidationResult, where only errors make the
 * result invalid. Export writes each category's leaf values to a YAML file as dotted keys. Import
 * loads such a file, checks its shape, backs up config.yml, sets every leaf back through
 * config.set, then saves and reloads. The read helpers return settings either grouped by category
 * or flattened to full dotted paths.
 */
package com.valratro.VillagerTradeManager.services;

import com.valratro.VillagerTradeManager.VillagerTradeManager;
import com.valratro.VillagerTradeManager.exception.VillagerTradeException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Configuration service for managing all plugin settings and validation
 */
public class ConfigurationService {
    
    /**
     * Each key is the name of a top-level config section, and the declaration order is the order
     * in which export, the category presence check and getCategorizedSettings visit the
     * categories.
     */
    public enum ConfigCategory {
        CORE("core", "Core System Settings"),
        PROFESSIONS("professions", "Profession Trade Toggles"),
        ECONOMY("economy", "Restock & Economy Settings"),
        ITEMS("items", "Item Control Settings"),
        ADVANCED_FEATURES("advanced_features", "Advanced Features Settings"),
        SYSTEM("system", "System Configuration");
        
        private final String key;
        private final String displayName;
        
        ConfigCategory(String key, String displayName) {
            this.key = key;
            this.displayName = displayName;
        }
        
        public String getKey() { return key; }
        public String getDisplayName() { return displayName; }
    }
    
    /**
     * Each key is the path segment under "professions." in the config, and the display name feeds
     * the default description text.
     */
    public enum VillagerProfession {
        ARMORER("armorer", "Armorer"),
        BUTCHER("butcher", "Butcher"),
        CARTOGRAPHER("cartographer", "Cartographer"),
        CLERIC("cleric", "Cleric"),
        FARMER("farmer", "Farmer"),
        FISHERMAN("fisherman", "Fisherman"),
        FLETCHER("fletcher", "Fletcher"),
        LEATHERWORKER("leatherworker", "Leatherworker"),
        LIBRARIAN("librarian", "Librarian"),
        MASON("mason", "Mason"),
        SHEPHERD("shepherd", "Shepherd"),
        TOOLSMITH("toolsmith", "Toolsmith"),
        WEAPONSMITH("weaponsmith", "Weaponsmith");
        
        private final String key;
        private final String displayName;
        
        VillagerProfession(String key, String displayName) {
            this.key = key;
            this.displayName = displayName;
        }
        
        public String getKey() { return key; }
        public String getDisplayName() { return displayName; }
        
        /**
         * Matches against the lowercase key, ignoring case, not against the constant name, so
         * "Cleric" gives CLERIC while "priest" or null gives null; callers must handle the null.
         */
        public static VillagerProfession fromString(String key) {
            for (VillagerProfession profession : values()) {
                if (profession.key.equalsIgnoreCase(key)) {
                    return profession;
                }
            }
            return null;
        }
    }
    
    private final VillagerTradeManager plugin;
    /**
     * One instance serves both dumping in export and loading in import; the block flow style set
     * below writes nested maps as indented lines rather than inline braces.
     */
    private final Yaml yaml;
    
    public ConfigurationService(VillagerTradeManager plugin) {
        this.plugin = plugin;
        
        // Configure YAML with pretty printing
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);
        this.yaml = new Yaml(options);
    }
    
    /**
     * Validate all configuration settings
     */
    public ValidationResult validateConfiguration() {
        // The checks run in this order, and an exception from any of them skips the rest but keeps
        // the messages already gathered, adding one "general" error with the exception text.
        ValidationResult result = new ValidationResult();
        
        try {
            validateCoreSettings(result);
            validateProfessionSettings(result);
            validateEconomySettings(result);
            validateItemSettings(result);
            validateAdvancedFeatures(result);
            validateSystemSettings(result);
            
        } catch (Exception e) {
            result.addError("general", "Configuration validation failed: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Get default configuration structure
     */
    public Map<String, Object> getDefaultConfiguration() {
        // Builds fresh nested maps on each call and writes nothing to the config; callers receive
        // a map they can change freely.
        Map<String, Object> defaults = new HashMap<>();
        
        // Core settings
        Map<String, Object> coreDefaults = new HashMap<>();
        coreDefaults.put("trade_management_enabled", true);
        coreDefaults.put("operation_mode", "normal");
        defaults.put("core", coreDefaults);
        
        // Profession settings
        Map<String, Object> professionDefaults = new HashMap<>();
        // Adds one enabled entry for every profession constant, with a description such as
        // "Armorer trades".
        for (VillagerProfession profession : VillagerProfession.values()) {
            Map<String, Object> profConfig = new HashMap<>();
            profConfig.put("enabled", true);
            profConfig.put("description", profession.getDisplayName() + " trades");
            professionDefaults.put(profession.getKey(), profConfig);
        }
        defaults.put("professions", professionDefaults);
        
        // Economy settings
        Map<String, Object> economyDefaults = new HashMap<>();
        economyDefaults.put("custom_restock_enabled", false);
        economyDefaults.put("restock_interval_minutes", 30);
        economyDefaults.put("restock_limit_per_day", 3);
        economyDefaults.put("unlimited_restock", false);
        economyDefaults.put("instant_restock_enabled", false);
        economyDefaults.put("stock_management_enabled", false);
        economyDefaults.put("default_max_stock", 10);
        economyDefaults.put("stock_restock_interval_minutes", 60);
        economyDefaults.put("job_site_validation_enabled", true);
        economyDefaults.put("automatic_restocking_enabled", true);
        defaults.put("economy", economyDefaults);
        
        // Item settings
        Map<String, Object> itemDefaults = new HashMap<>();
        itemDefaults.put("banned_items", Arrays.asList("diamond_sword", "enchanted_golden_apple"));
        itemDefaults.put("allow_enchanted_items", true);
        itemDefaults.put("allow_rare_items", true);
        itemDefaults.put("filter_custom_items", false);
        defaults.put("items", itemDefaults);
        
        // Advanced features
        Map<String, Object> advancedDefaults = new HashMap<>();
        // These keys are single map keys that contain dots, not nested maps, so this section is
        // flat while the profession section is nested.
        advancedDefaults.put("dynamic_trades.enabled", true);
        advancedDefaults.put("level_progression.enabled", true);
        advancedDefaults.put("price_dynamics.enabled", true);
        advancedDefaults.put("wandering_traders.enabled", true);
        advancedDefaults.put("trade_enhancements.enabled", true);
        defaults.put("advanced_features", advancedDefaults);
        
        // System settings
        Map<String, Object> systemDefaults = new HashMap<>();
        systemDefaults.put("async_timeout_seconds", 30);
        systemDefaults.put("folia_optimizations", true);
        systemDefaults.put("paper_optimizations", true);
        systemDefaults.put("spigot_compatibility_mode", false);
        systemDefaults.put("config_backup_enabled", true);
        systemDefaults.put("config_backup_interval_hours", 24);
        systemDefaults.put("max_config_backups", 10);
        defaults.put("system", systemDefaults);
        
        return defaults;
    }
    
    /**
     * Check if a profession is enabled for trade management
     */
    public boolean isProfessionEnabled(VillagerProfession profession) {
        // A missing or non-boolean value reads as the default true, so a profession counts as
        // enabled unless its toggle is explicitly false.
        return plugin.getConfig().getBoolean("professions." + profession.getKey() + ".enabled", true);
    }
    
    /**
     * Get all enabled professions
     */
    public Set<VillagerProfession> getEnabledProfessions() {
        // Collectors.toSet gives no iteration order, and the set is empty when every toggle is
        // false.
        return Arrays.stream(VillagerProfession.values())
            .filter(this::isProfessionEnabled)
            .collect(Collectors.toSet());
    }
    
    /**
     * Export configuration to file
     */
    public void exportConfiguration(File exportFile) throws VillagerTradeException {
        try {
            // A HashMap, so the order of categories in the written file is not fixed.
            Map<String, Object> configData = new HashMap<>();
            
            // Export all configuration categories
            for (ConfigCategory category : ConfigCategory.values()) {
                // Categories that have no section in the current config are left out of the file
                // entirely.
                ConfigurationSection section = plugin.getConfig().getConfigurationSection(category.getKey());
                if (section != null) {
                    // With deep set to true, nested entries are also included under dotted path
                    // keys. The section objects themselves are dropped, so only the dotted leaf
                    // values are written, which import sets back under the same paths.
                    Map<String, Object> values = section.getValues(true);
                    values.values().removeIf(value -> value instanceof ConfigurationSection);
                    configData.put(category.getKey(), values);
                }
            }
            
            // Write to file
            try (FileWriter writer = new FileWriter(exportFile)) {
                // FileWriter replaces any existing file content and uses the platform default
                // charset; an IOException from here is wrapped below.
                yaml.dump(configData, writer);
            }
            
            plugin.getLogger().info("Configuration exported to: " + exportFile.getAbsolutePath());
            
        } catch (IOException e) {
            throw new VillagerTradeException("Failed to export configuration: " + e.getMessage(), e);
        }
    }
    
    /**
     * Import configuration from file
     */
    public ValidationResult importConfiguration(File importFile) throws VillagerTradeException {
        try {
            // Read configuration file
            Object loadedData;
            try (FileReader reader = new FileReader(importFile)) {
                // SnakeYAML returns null for an empty file and a list or scalar for non-map
                // documents, and the check below rejects all of these with an exception rather
                // than a ValidationResult.
                loadedData = yaml.load(reader);
            }
            
            if (!(loadedData instanceof Map<?, ?> importedData)) {
                throw new VillagerTradeException("Invalid YAML format: expected configuration object, got " + 
                    (loadedData != null ? loadedData.getClass().getSimpleName() : "null"));
            }
            
            // Convert to proper type
            @SuppressWarnings("unchecked")
            Map<String, Object> typedData = (Map<String, Object>) importedData;
            
            // Validate imported data
            ValidationResult validation = validateImportedData(typedData);
            // On errors nothing is backed up or changed. Otherwise the backup is taken before
            // applying, so it holds the pre-import file. The config is then saved before
            // reloading, because reloadConfig reads from disk and would otherwise discard the
            // values just set. Warnings are returned with the successful result.
            if (!validation.isValid()) {
                return validation;
            }
            
            // Create backup of current configuration
            createConfigBackup();
            
            // Apply imported configuration
            applyImportedConfiguration(typedData);
            
            // Persist the applied values before reloading from disk
            plugin.saveConfig();
            
            // Reload plugin configuration
            plugin.reloadConfig();
            
            plugin.getLogger().info("Configuration imported from: " + importFile.getAbsolutePath());
            
            return validation;
            
        } catch (IOException e) {
            // An unreadable or missing file also lands here, since FileNotFoundException is an
            // IOException.
            throw new VillagerTradeException("Failed to import configuration: " + e.getMessage(), e);
        }
    }
    
    /**
     * Get categorized configuration settings
     */
    public Map<ConfigCategory, Map<String, Object>> getCategorizedSettings() {
        // The LinkedHashMap keeps enum order, and every category gets an entry, empty when its
        // section is missing. Keys are relative to the section, and with deep set to true nested
        // section objects appear as values next to their leaves.
        Map<ConfigCategory, Map<String, Object>> categorized = new LinkedHashMap<>();
        
        for (ConfigCategory category : ConfigCategory.values()) {
            ConfigurationSection section = plugin.getConfig().getConfigurationSection(category.getKey());
            if (section != null) {
                categorized.put(category, section.getValues(true));
            } else {
                categorized.put(category, new HashMap<>());
            }
        }
        
        return categorized;
    }
    
    /**
     * Get flattened configuration for easy key-value access
     */
    public Map<String, Object> getFlattenedSettings() {
        // Unlike getCategorizedSettings, keys carry the category prefix and only leaf values are
        // kept, for example "economy.restock_interval_minutes" mapped to 30.
        Map<String, Object> flattened = new HashMap<>();
        
        for (ConfigCategory category : ConfigCategory.values()) {
            ConfigurationSection section = plugin.getConfig().getConfigurationSection(category.getKey());
            if (section != null) {
                flattenSection(section, category.getKey(), flattened);
            }
        }
        
        return flattened;
    }
    
    // Private validation methods
    
    private void validateCoreSettings(ValidationResult result) {
        FileConfiguration config = plugin.getConfig();
        
        // Trade management toggle is read but its value is not checked
        config.getBoolean("core.trade_management_enabled", true);
        
        // Validate operation mode
        String operationMode = config.getString("core.operation_mode", "normal");
        // The comparison is case-sensitive, so "Normal" is an error; a missing key falls back to
        // "normal" and passes.
        if (!Arrays.asList("normal", "maintenance", "debug").contains(operationMode)) {
            result.addError("core.operation_mode", "Invalid operation mode: " + operationMode);
        }
    }
    
    private void validateProfessionSettings(ValidationResult result) {
        FileConfiguration config = plugin.getConfig();
        
        for (VillagerProfession profession : VillagerProfession.values()) {
            String path = "professions." + profession.getKey() + ".enabled";
            // isBoolean is also false for a missing key, so an absent toggle warns even though
            // isProfessionEnabled treats it as true; a string such as "yes" warns too.
            if (!config.isBoolean(path)) {
                result.addWarning(path, "Profession toggle should be boolean, using default true");
            }
        }
    }
    
    private void validateEconomySettings(ValidationResult result) {
        FileConfiguration config = plugin.getConfig();
        
        // Validate restock interval
        int restockInterval = config.getInt("economy.restock_interval_minutes", 30);
        // Bounds are inclusive: 1 and 1440 pass, 0 and 1441 are errors. A non-numeric value reads
        // as the default 30 and so passes.
        if (restockInterval < 1 || restockInterval > 1440) {
            result.addError("economy.restock_interval_minutes", "Restock interval must be between 1-1440 minutes");
        }
        
        // Validate restock limit
        int restockLimit = config.getInt("economy.restock_limit_per_day", 3);
        // Zero is allowed; only negative values are rejected.
        if (restockLimit < 0) {
            result.addError("economy.restock_limit_per_day", "Restock limit cannot be negative");
        }
    }
    
    private void validateItemSettings(ValidationResult result) {
        FileConfiguration config = plugin.getConfig();
        
        // Validate banned items list
        List<String> bannedItems = config.getStringList("items.banned_items");
        // A value that is not a list reads as an empty list and adds nothing. Blank entries,
        // including whitespace-only ones like "  ", add one warning each, but the per-field map
        // keeps only the last one.
        for (String item : bannedItems) {
            if (item == null || item.trim().isEmpty()) {
                result.addWarning("items.banned_items", "Empty or null item in banned items list");
            }
        }
    }
    
    private void validateAdvancedFeatures(ValidationResult result) {
        // Advanced feature validation can be added here
    }
    
    private void validateSystemSettings(ValidationResult result) {
        FileConfiguration config = plugin.getConfig();
        
        // Validate async timeout
        int asyncTimeout = config.getInt("system.async_timeout_seconds", 30);
        // Both bounds are inclusive, so 5 and 300 pass and 4 or 301 are errors; a non-numeric
        // value falls back to 30.
        if (asyncTimeout < 5 || asyncTimeout > 300) {
            result.addError("system.async_timeout_seconds", "Async timeout must be between 5-300 seconds");
        }
    }
    
    /**
     * Only the shape of the imported map is checked here. Individual values are not range-checked,
     * so an imported restock interval of 0 is still applied.
     */
    private ValidationResult validateImportedData(Map<String, Object> data) {
        ValidationResult result = new ValidationResult();
        
        // Basic structure validation
        if (data == null) {
            result.addError("general", "Imported data is null");
            return result;
        }
        
        // Check for a metadata section
        Object metadata = data.get("metadata");
        // A missing metadata entry only warns; the entry is never applied and may hold any value.
        if (metadata == null) {
            result.addWarning("metadata", "No metadata found in imported configuration");
        }
        
        // Validate each category exists
        for (ConfigCategory category : ConfigCategory.values()) {
            // A missing category only raises a warning. Top-level keys outside the known
            // categories are only checked below for being sections.
            if (!data.containsKey(category.getKey())) {
                // A missing category only warns. Categories that are present are applied as given,
                // and keys of the current config that the file lacks keep their values.
                result.addWarning(category.getKey(), "Category missing from imported configuration");
            }
        }
        
        // Every top-level value but metadata is applied as a section of settings
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            // This rule is what the cast in applyImportedConfiguration relies on: any non-metadata
            // value that is a scalar, a list or null makes the import invalid before anything is
            // written.
            if (!"metadata".equals(entry.getKey()) && !(entry.getValue() instanceof Map)) {
                result.addError(entry.getKey(), "Expected a section of settings, got " +
                    (entry.getValue() != null ? entry.getValue().getClass().getSimpleName() : "null"));
            }
        }
        
        return result;
    }
    
    /**
     * A failure here is logged as a warning and does not stop the import. When config.yml does not
     * exist, no backup is made and nothing is logged.
     */
    private void createConfigBackup() {
        try {
            File configFile = new File(plugin.getDataFolder(), "config.yml");
            if (configFile.exists()) {
                File backupDir = new File(plugin.getDataFolder(), "config_backups");
                if (!backupDir.exists()) {
                    backupDir.mkdirs();
                }
                
                // The millisecond timestamp makes names unique per call. If a file with the same
                // name already exists, Files.copy throws, and that is caught below as a failed
                // backup.
                String timestamp = String.valueOf(System.currentTimeMillis());
                File backupFile = new File(backupDir, "config_backup_" + timestamp + ".yml");
                
                Files.copy(configFile.toPath(), backupFile.toPath());
                plugin.getLogger().info("Configuration backup created: " + backupFile.getName());
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to create configuration backup: " + e.getMessage());
        }
    }
    
    /**
     * Removes metadata from the caller's map itself, then treats every remaining value as a
     * section map, as validated earlier.
     */
    private void applyImportedConfiguration(Map<String, Object> data) {
        // Remove metadata section
        data.remove("metadata");
        
        // Apply each category
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String category = entry.getKey();
            Map<String, Object> categoryData = (Map<String, Object>) entry.getValue();
            
            // Apply settings to plugin config
            applyCategoryConfiguration(category, categoryData);
        }
    }
    
    /**
     * Recurses into nested maps, building the dotted path, so {"restock": {"a": 1}} under
     * "economy" becomes set("economy.restock.a", 1). Keys that were exported as dotted strings,
     * such as "x.y", rebuild the same path. A null value passes to set, which removes that key in
     * Bukkit.
     */
    private void applyCategoryConfiguration(String category, Map<String, Object> data) {
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = category + "." + entry.getKey();
            Object value = entry.getValue();
            
            if (value instanceof Map) {
                // Handle nested objects
                applyCategoryConfiguration(key, (Map<String, Object>) value);
            } else {
                // Set configuration value
                plugin.getConfig().set(key, value);
            }
        }
    }
    
    /**
     * Walks only the direct keys of each section and recurses into subsections, so the result
     * holds leaves alone under their full prefixed paths.
     */
    private void flattenSection(ConfigurationSection section, String prefix, Map<String, Object> result) {
        for (String key : section.getKeys(false)) {
            String fullKey = prefix + "." + key;
            Object value = section.get(key);
            
            if (value instanceof ConfigurationSection) {
                flattenSection((ConfigurationSection) value, fullKey, result);
            } else {
                result.put(fullKey, value);
            }
        }
    }
    
    /**
     * Validation result class for configuration validation
     */
    public static class ValidationResult {
        /**
         * The lists keep every message in the order it was added, while the field maps below keep
         * only the last message for each field.
         */
        private final List<String> errors = new ArrayList<>();
        private final List<String> warnings = new ArrayList<>();
        private final Map<String, String> fieldErrors = new HashMap<>();
        private final Map<String, String> fieldWarnings = new HashMap<>();
        
        public void addError(String field, String message) {
            errors.add(message);
            fieldErrors.put(field, message);
        }
        
        public void addWarning(String field, String message) {
            warnings.add(message);
            fieldWarnings.put(field, message);
        }
        
        /**
         * Warnings never make a result invalid; only a non-empty error list does.
         */
        public boolean isValid() {
            return errors.isEmpty();
        }
        
        public List<String> getErrors() {
            // The getters return copies, so callers cannot change the result through them.
            return new ArrayList<>(errors);
        }
        
        public List<String> getWarnings() {
            return new ArrayList<>(warnings);
        }
        
        public Map<String, String> getFieldErrors() {
            return new HashMap<>(fieldErrors);
        }
        
        public Map<String, String> getFieldWarnings() {
            return new HashMap<>(fieldWarnings);
        }
        
        /**
         * Joins the counts, for example 2 errors and 1 warning give "Errors: 2, Warnings: 1"; the
         * summary is an empty string when there are neither.
         */
        public String getSummary() {
            StringBuilder sb = new StringBuilder();
            if (!errors.isEmpty()) {
                sb.append("Errors: ").append(errors.size());
            }
            if (!warnings.isEmpty()) {
                sb.append(sb.length() > 0 ? ", " : "").append("Warnings: ").append(warnings.size());
            }
            return sb.toString();
        }
    }
}
