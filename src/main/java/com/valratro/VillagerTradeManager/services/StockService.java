/*
 * Tracks how many times each villager can still make each trade, keyed by villager UUID,
 * profession and trade id, and stores the counts in the villager_trade_stock table created at
 * construction. Every read goes through getStockData, which returns a cached StockData or loads
 * the row into a concurrent map. A trade with no row starts full at defaultMaxStock. Updates
 * change that shared object in place, then saveStockData re-caches it and queues an asynchronous
 * INSERT OR REPLACE, and stock changes are reported to the plugin's trade hook manager. A
 * repeating task adds one unit per elapsed interval to villagers near online players, optionally
 * only when a matching job-site block is close by.
 */
package com.valratro.VillagerTradeManager.services;

import com.valratro.VillagerTradeManager.VillagerTradeManager;
import com.valratro.VillagerTradeManager.constants.VillagerTradeConstants;
import com.valratro.VillagerTradeManager.exception.DatabaseException;
import com.valratro.VillagerTradeManager.platform.PlatformService;
import com.valratro.VillagerTradeManager.scheduler.TaskScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Villager;

/**
 * Service class for managing villager trade stock levels and automatic restocking.
 */
public class StockService {
    
    /**
     * Used for the logger, the config, the online player list and the trade hook manager.
     */
    private final VillagerTradeManager plugin;
    private final DatabaseService databaseService;
    private final SettingsService settingsService;
    
    // Stock management settings
    private boolean stockManagementEnabled;
    /**
     * Becomes both current and maximum stock for any trade with no stored row, so new trades start
     * full.
     */
    private int defaultMaxStock;
    /**
     * Minimum time between two one-unit automatic restocks of the same trade; converted to
     * milliseconds on each pass.
     */
    private int restockIntervalMinutes;
    private boolean jobSiteValidationEnabled;
    private boolean automaticRestockingEnabled;
    
    // In-memory cache for quick stock lookups
    private final Map<String, StockData> stockCache = new ConcurrentHashMap<>();
    /**
     * Once the cache reaches this size, enforceCacheSizeLimit evicts at least 500 entries.
     */
    private static final int MAX_STOCK_CACHE_SIZE = 10000;
    
    // Job site block mappings
    private static final Map<String, Set<Material>> JOB_SITE_MATERIALS = new HashMap<>();
    
    static {
        // Map Minecraft professions to their job site blocks
        JOB_SITE_MATERIALS.put("armorer", Set.of(Material.BLAST_FURNACE));
        // Keys must match the lowercase names from getVillagerProfession; a profession missing
        // here skips job-site validation.
        JOB_SITE_MATERIALS.put("butcher", Set.of(Material.SMOKER));
        JOB_SITE_MATERIALS.put("cartographer", Set.of(Material.CARTOGRAPHY_TABLE));
        JOB_SITE_MATERIALS.put("cleric", Set.of(Material.BREWING_STAND));
        JOB_SITE_MATERIALS.put("farmer", Set.of(Material.COMPOSTER));
        JOB_SITE_MATERIALS.put("fisherman", Set.of(Material.BARREL));
        JOB_SITE_MATERIALS.put("fletcher", Set.of(Material.FLETCHING_TABLE));
        JOB_SITE_MATERIALS.put("leatherworker", Set.of(Material.CAULDRON));
        JOB_SITE_MATERIALS.put("librarian", Set.of(Material.LECTERN));
        JOB_SITE_MATERIALS.put("mason", Set.of(Material.STONECUTTER));
        // An empty set makes validateJobSite return true, so restocks for these professions never
        // depend on nearby blocks.
        JOB_SITE_MATERIALS.put("nitwit", Set.of()); // No job site
        JOB_SITE_MATERIALS.put("shepherd", Set.of(Material.LOOM));
        JOB_SITE_MATERIALS.put("toolsmith", Set.of(Material.SMITHING_TABLE));
        JOB_SITE_MATERIALS.put("weaponsmith", Set.of(Material.GRINDSTONE));
        JOB_SITE_MATERIALS.put("unemployed", Set.of()); // No job site
    }
    
    /**
     * The table is created before settings are read. A table failure is only logged, so
     * construction still succeeds and later reads fall back to default stock.
     */
    public StockService(VillagerTradeManager plugin, DatabaseService databaseService, SettingsService settingsService) {
        this.plugin = plugin;
        this.databaseService = databaseService;
        this.settingsService = settingsService;
        
        createStockTable();
        loadSettings();
    }
    
    /**
     * Load stock management settings
     */
    private void loadSettings() {
        // Settings are read only once here; later changes must go through the setters below.
        this.stockManagementEnabled = settingsService.getBooleanSetting("stock_management_enabled");
        this.defaultMaxStock = settingsService.getIntSetting("default_max_stock");
        this.restockIntervalMinutes = settingsService.getIntSetting("stock_restock_interval_minutes");
        this.jobSiteValidationEnabled = settingsService.getBooleanSetting("job_site_validation_enabled");
        this.automaticRestockingEnabled = settingsService.getBooleanSetting("automatic_restocking_enabled");
    }
    
    /**
     * Create the stock table in database
     */
    private void createStockTable() {
        // The composite primary key gives one row per villager, profession and trade, which lets
        // saveStockData's INSERT OR REPLACE overwrite in place; IF NOT EXISTS makes both
        // statements safe to repeat.
        try {
            databaseService.executeUpdate(
                "CREATE TABLE IF NOT EXISTS villager_trade_stock (" +
                "villager_uuid TEXT NOT NULL, " +
                "profession TEXT NOT NULL, " +
                "trade_id TEXT NOT NULL, " +
                "current_stock INTEGER NOT NULL DEFAULT 0, " +
                "max_stock INTEGER NOT NULL DEFAULT 10, " +
                "last_used INTEGER NOT NULL DEFAULT 0, " +
                "last_restocked INTEGER NOT NULL DEFAULT 0, " +
                "total_used INTEGER NOT NULL DEFAULT 0, " +
                "PRIMARY KEY (villager_uuid, profession, trade_id))",
                null,
                "createStockTable"
            );
            
            // Create indexes for performance
            databaseService.executeUpdate(
                "CREATE INDEX IF NOT EXISTS idx_villager_stock_uuid ON villager_trade_stock(villager_uuid)",
                null,
                "createStockIndex"
            );
            
        } catch (DatabaseException e) {
            // The failure is logged and not rethrown.
            logDatabaseException("Could not create stock table", e, Level.SEVERE);
        }
    }
    
    /**
     * Check if a trade is available in stock
     */
    public boolean isTradeAvailable(Villager villager, String profession, String tradeId) {
        // With management on, an untracked trade is loaded as default stock and cached, so it
        // counts as available whenever defaultMaxStock is above zero.
        if (!stockManagementEnabled) {
            return true; // Stock management disabled, all trades available
        }
        
        StockData stockData = getStockData(villager.getUniqueId().toString(), profession, tradeId);
        return stockData.currentStock > 0;
    }
    
    /**
     * Record usage of a trade
     */
    public void recordTradeUsage(Villager villager, String profession, String tradeId) {
        // When stock is already zero nothing is changed, saved or reported, so totalUsed counts
        // only trades that actually took a unit.
        if (!stockManagementEnabled) {
            return;
        }
        
        String villagerUuid = villager.getUniqueId().toString();
        StockData stockData = getStockData(villagerUuid, profession, tradeId);
        
        if (stockData.currentStock > 0) {
            stockData.currentStock--;
            stockData.lastUsed = System.currentTimeMillis();
            stockData.totalUsed++;
            
            saveStockData(villagerUuid, profession, tradeId, stockData);
            // The old value is rebuilt as currentStock + 1 because the decrement already happened;
            // stock 5 reports (5, 4, "trade").
            fireStockEvent(villager, profession, tradeId, stockData.currentStock + 1, stockData.currentStock, "trade");
        }
    }
    
    /**
     * Get current stock level for a trade
     */
    public int getCurrentStock(Villager villager, String profession, String tradeId) {
        if (!stockManagementEnabled) {
            // -1 tells callers there is no limit, not that stock is negative.
            return -1; // Unlimited stock when disabled
        }
        
        StockData stockData = getStockData(villager.getUniqueId().toString(), profession, tradeId);
        return stockData.currentStock;
    }
    
    /**
     * Get maximum stock level for a trade
     */
    public int getMaxStock(Villager villager, String profession, String tradeId) {
        if (!stockManagementEnabled) {
            return -1; // Unlimited stock when disabled
        }
        
        StockData stockData = getStockData(villager.getUniqueId().toString(), profession, tradeId);
        return stockData.maxStock;
    }
    
    /**
     * Set maximum stock level for a trade
     */
    public void setMaxStock(Villager villager, String profession, String tradeId, int maxStock) {
        if (!stockManagementEnabled) {
            return;
        }
        
        String villagerUuid = villager.getUniqueId().toString();
        StockData stockData = getStockData(villagerUuid, profession, tradeId);
        int oldStock = stockData.currentStock;
        // Negative input is clamped to zero. Lowering the maximum cuts current stock: current 8
        // with a new maximum of 5 becomes 5 and reports (8, 5). Raising the maximum leaves current
        // stock as it was.
        stockData.maxStock = Math.max(0, maxStock);
        
        // Adjust current stock if it exceeds new max
        if (stockData.currentStock > stockData.maxStock) {
            stockData.currentStock = stockData.maxStock;
        }
        
        saveStockData(villagerUuid, profession, tradeId, stockData);
        // The event fires even when current stock did not change.
        fireStockEvent(villager, profession, tradeId, oldStock, stockData.currentStock, "max_stock");
    }
    
    /**
     * Manually restock a trade
     */
    public void restockTrade(Villager villager, String profession, String tradeId) {
        if (!stockManagementEnabled) {
            return;
        }
        
        String villagerUuid = villager.getUniqueId().toString();
        // The data is loaded and cached before the job-site check, so it stays cached even when
        // the restock is refused.
        StockData stockData = getStockData(villagerUuid, profession, tradeId);
        
        // Check job site validation
        if (jobSiteValidationEnabled && !validateJobSite(villager, profession)) {
            return; // Job site validation failed
        }
        
        int oldStock = stockData.currentStock;
        // A manual restock fills the trade to its maximum at once, unlike the one-unit automatic
        // restock.
        stockData.currentStock = stockData.maxStock;
        stockData.lastRestocked = System.currentTimeMillis();
        
        saveStockData(villagerUuid, profession, tradeId, stockData);
        fireStockEvent(villager, profession, tradeId, oldStock, stockData.currentStock, "restock");
    }
    
    /**
     * Hand a stock change to the stock hooks registered through the API
     */
    private void fireStockEvent(Villager villager, String profession, String tradeId, int oldStock, int newStock, String reason) {
        // With no hook manager the change is simply not reported.
        if (plugin.getTradeHookManager() != null) {
            plugin.getTradeHookManager().fireStockEvent(villager, profession, tradeId, oldStock, newStock, reason);
        }
    }
    
    /**
     * Process automatic restocking for a villager
     */
    public void processAutomaticRestock(Villager villager, String profession) {
        // Both flags are rechecked on every pass, so the setters can stop restocking without
        // cancelling the scheduled task.
        if (!stockManagementEnabled || !automaticRestockingEnabled) {
            return;
        }
        
        long currentTime = System.currentTimeMillis();
        // For example, 30 minutes gives 1,800,000 ms.
        long restockIntervalMs = TimeUnit.MINUTES.toMillis(restockIntervalMinutes);
        
        // Check job site validation
        if (jobSiteValidationEnabled && !validateJobSite(villager, profession)) {
            return;
        }
        
        String villagerUuid = villager.getUniqueId().toString();
        // Only trades with a stored row are visited; a trade saved a moment ago may be missing
        // until its asynchronous insert has run.
        List<String> tradeIds = getTradeIdsForVillager(villagerUuid, profession);
        
        for (String tradeId : tradeIds) {
            StockData stockData = getStockData(villagerUuid, profession, tradeId);
            
            // Check if enough time has passed since last restock
            if (currentTime - stockData.lastRestocked >= restockIntervalMs) {
                // Restock by 1 item per interval (gradual restocking)
                stockData.currentStock = Math.min(stockData.currentStock + 1, stockData.maxStock);
                // The timestamp is reset even when stock was already full, so a full trade is
                // still saved once per interval.
                stockData.lastRestocked = currentTime;
                
                // Because lastRestocked is now the current time, a second pass over the same
                // villager in this tick adds nothing more.
                saveStockData(villagerUuid, profession, tradeId, stockData);
            }
        }
    }
    
    /**
     * Validate if villager is near required job site
     */
    private boolean validateJobSite(Villager villager, String profession) {
        // Returns true when validation is off, so a call here permits the restock on its own.
        if (!jobSiteValidationEnabled) {
            return true;
        }
        
        Set<Material> requiredMaterials = JOB_SITE_MATERIALS.get(profession);
        // Professions not in the map, including "none", pass without any block search.
        if (requiredMaterials == null || requiredMaterials.isEmpty()) {
            return true; // No job site required or unknown profession
        }
        
        Location villagerLocation = villager.getLocation();
        // The search covers a cube of 21 × 21 × 21 = 9,261 blocks around the villager and stops at
        // the first match, so a villager with no job site costs the full scan on every pass.
        int searchRadius = 10; // Search within 10 blocks
        
        for (int x = -searchRadius; x <= searchRadius; x++) {
            for (int y = -searchRadius; y <= searchRadius; y++) {
                for (int z = -searchRadius; z <= searchRadius; z++) {
                    // The location is cloned because Location.add changes the object it is called
                    // on.
                    Location checkLocation = villagerLocation.clone().add(x, y, z);
                    Block block = checkLocation.getBlock();
                    
                    if (requiredMaterials.contains(block.getType())) {
                        return true; // Found matching job site
                    }
                }
            }
        }
        
        return false; // No matching job site found nearby
    }
    
    /**
     * Get all trade IDs for a villager from the database
     */
    private List<String> getTradeIdsForVillager(String villagerUuid, String profession) {
        // On a query failure this empty list is returned, so automatic restock does nothing for
        // the villager.
        List<String> tradeIds = new ArrayList<>();
        
        try {
            tradeIds = databaseService.executeQuery(
                "SELECT trade_id FROM villager_trade_stock WHERE villager_uuid = ? AND profession = ?",
                rs -> {
                    List<String> ids = new ArrayList<>();
                    while (rs.next()) {
                        ids.add(rs.getString("trade_id"));
                    }
                    return ids;
                },
                "getTradeIdsForVillager", villagerUuid, profession
            );
        } catch (DatabaseException e) {
            logDatabaseException("Could not get trade IDs for villager", e, Level.WARNING);
        }
        
        return tradeIds;
    }
    
    /**
     * Get stock data from cache or load from database
     */
    private StockData getStockData(String villagerUuid, String profession, String tradeId) {
        // Key format is uuid:profession:tradeId; saveStockData builds the same string, so both
        // must stay in step.
        String cacheKey = villagerUuid + ":" + profession + ":" + tradeId;
        
        StockData data = stockCache.get(cacheKey);
        if (data != null) {
            return data;
        }
        
        // Load from database
        data = loadStockData(villagerUuid, profession, tradeId);
        // The returned object stays usable even if the size check below evicts its entry; the next
        // lookup reloads it from the database.
        stockCache.put(cacheKey, data);
        
        enforceCacheSizeLimit();
        return data;
    }
    
    /**
     * Load stock data from database
     */
    private StockData loadStockData(String villagerUuid, String profession, String tradeId) {
        try {
            return databaseService.executeQuery(
                "SELECT current_stock, max_stock, last_used, last_restocked, total_used " +
                "FROM villager_trade_stock WHERE villager_uuid = ? AND profession = ? AND trade_id = ?",
                rs -> {
                    // A missing row produces full default stock, which is written only when
                    // something later saves it.
                    if (rs.next()) {
                        return new StockData(
                            rs.getInt("current_stock"),
                            rs.getInt("max_stock"),
                            rs.getLong("last_used"),
                            rs.getLong("last_restocked"),
                            rs.getInt("total_used")
                        );
                    }
                    
                    // Return default stock data if not found
                    return new StockData(defaultMaxStock, defaultMaxStock, 0, 0, 0);
                },
                "loadStockData", villagerUuid, profession, tradeId
            );
        } catch (DatabaseException e) {
            // The fallback is cached by getStockData, so while the database fails the trade
            // reports full stock until its entry is evicted.
            logDatabaseException("Could not load stock data", e, Level.WARNING);
            // Return default stock data in case of error
            return new StockData(defaultMaxStock, defaultMaxStock, 0, 0, 0);
        }
    }
    
    /**
     * Save stock data to database
     */
    private void saveStockData(String villagerUuid, String profession, String tradeId, StockData data) {
        String cacheKey = villagerUuid + ":" + profession + ":" + tradeId;
        // Callers have already changed the cached object; putting it again restores an entry
        // evicted since it was loaded.
        stockCache.put(cacheKey, data);
        
        // Async database save
        databaseService.executeAsync(() -> {
            try {
                databaseService.executeUpdate(
                    "INSERT OR REPLACE INTO villager_trade_stock " +
                    "(villager_uuid, profession, trade_id, current_stock, max_stock, last_used, last_restocked, total_used) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    pstmt -> {
                        pstmt.setString(1, villagerUuid);
                        pstmt.setString(2, profession);
                        pstmt.setString(3, tradeId);
                        pstmt.setInt(4, data.currentStock);
                        pstmt.setInt(5, data.maxStock);
                        pstmt.setLong(6, data.lastUsed);
                        pstmt.setLong(7, data.lastRestocked);
                        pstmt.setInt(8, data.totalUsed);
                    },
                    "saveStockData"
                );
            } catch (DatabaseException e) {
                logDatabaseException("Could not save stock data", e, Level.SEVERE);
            }
            return null;
        }, "saveStockData");
    }
    
    /**
     * Enforce cache size limit
     */
    private void enforceCacheSizeLimit() {
        // At size 10,000, toRemove is max(500, 500) = 500. Removed entries are whichever the
        // iterator yields first; ConcurrentHashMap keeps no insertion or access order.
        if (stockCache.size() >= MAX_STOCK_CACHE_SIZE) {
            Iterator<Map.Entry<String, StockData>> iterator = stockCache.entrySet().iterator();
            int toRemove = Math.max(500, stockCache.size() - MAX_STOCK_CACHE_SIZE + 500);
            
            for (int i = 0; i < toRemove && iterator.hasNext(); i++) {
                iterator.next();
                iterator.remove();
            }
            
            plugin.getLogger().fine("Cleaned up " + toRemove + " old stock cache entries");
        }
    }
    
    /**
     * Get stock statistics for a villager
     */
    public Map<String, Object> getVillagerStockStats(Villager villager) {
        // Reads only the database, so cached changes whose asynchronous save has not yet run are
        // not shown.
        Map<String, Object> stats = new HashMap<>();
        String villagerUuid = villager.getUniqueId().toString();
        
        try {
            List<Map<String, Object>> tradeStocks = databaseService.executeQuery(
                "SELECT profession, trade_id, current_stock, max_stock, total_used " +
                "FROM villager_trade_stock WHERE villager_uuid = ?",
                rs -> {
                    List<Map<String, Object>> stocks = new ArrayList<>();
                    while (rs.next()) {
                        Map<String, Object> stock = new HashMap<>();
                        stock.put("profession", rs.getString("profession"));
                        stock.put("tradeId", rs.getString("trade_id"));
                        stock.put("currentStock", rs.getInt("current_stock"));
                        stock.put("maxStock", rs.getInt("max_stock"));
                        stock.put("totalUsed", rs.getInt("total_used"));
                        stocks.add(stock);
                    }
                    return stocks;
                },
                "getVillagerStockStats", villagerUuid
            );
            
            // On success the map holds tradeStocks and totalTrades; on failure it holds only an
            // error message.
            stats.put("tradeStocks", tradeStocks);
            stats.put("totalTrades", tradeStocks.size());
            
        } catch (DatabaseException e) {
            logDatabaseException("Could not get villager stock stats", e, Level.WARNING);
            stats.put("error", "Failed to load stock statistics");
        }
        
        return stats;
    }
    
    /**
     * Start the automatic restock scheduler
     */
    public void startRestockScheduler(PlatformService platformService, TaskScheduler taskScheduler) {
        if (!stockManagementEnabled || !automaticRestockingEnabled) {
            return;
        }
        
        // Frequency is in server ticks; 600 is 30 seconds at 20 ticks per second.
        long frequencyTicks = plugin.getConfig().getLong("performance.stock_restock_frequency", 600L);
        long initialDelay = 200L; // 10 seconds
        
        // Run restock checks in region-safe manner
        taskScheduler.runSyncRepeating(() -> {
            for (org.bukkit.entity.Player player : plugin.getServer().getOnlinePlayers()) {
                platformService.executeRegionSafe(taskScheduler, player.getLocation(), 
                    () -> processPlayerRestock(player));
            }
        }, initialDelay, frequencyTicks);
    }
    
    /**
     * Process automatic restocking for player's nearby villagers
     */
    private void processPlayerRestock(org.bukkit.entity.Player player) {
        // The radius is read from the config on every call, so a reloaded value applies on the
        // next pass.
        int scanRadius = plugin.getConfig().getInt("performance.villager_scan_radius", VillagerTradeConstants.DEFAULT_VILLAGER_SCAN_RADIUS);
        
        // getNearbyEntities searches a box of half-size scanRadius, while the fallback below uses
        // straight-line distance, so the two paths can pick slightly different villagers.
        try {
            // Modern approach (if available)
            player.getNearbyEntities(scanRadius, scanRadius, scanRadius)
                .stream()
                .filter(entity -> entity instanceof org.bukkit.entity.Villager)
                .map(entity -> (org.bukkit.entity.Villager) entity)
                .forEach(villager -> {
                    // This string is both the JOB_SITE_MATERIALS key and the profession column
                    // value, so stored rows depend on its format.
                    String profession = getVillagerProfession(villager);
                    if (profession != null) {
                        processAutomaticRestock(villager, profession);
                    }
                });
        } catch (NoSuchMethodError e) {
            // Fallback when getNearbyEntities is unavailable
            for (Entity entity : player.getWorld().getEntities()) {
                if (entity instanceof org.bukkit.entity.Villager && 
                    entity.getLocation().distance(player.getLocation()) <= scanRadius) {
                    
                    org.bukkit.entity.Villager villager = (org.bukkit.entity.Villager) entity;
                    String profession = getVillagerProfession(villager);
                    if (profession != null) {
                        processAutomaticRestock(villager, profession);
                    }
                }
            }
        }
    }
    
    /**
     * Get villager profession as string
     */
    private String getVillagerProfession(org.bukkit.entity.Villager villager) {
        // "none" has no entry in JOB_SITE_MATERIALS, so such villagers always pass job-site
        // validation.
        if (villager.getProfession() == null) {
            return "none";
        }
        
        try {
            // Modern approach
            return villager.getProfession().getKey().getKey().toLowerCase();
        } catch (Exception e) {
            // Fallback approach
            try {
                return villager.getProfession().toString().toLowerCase();
            } catch (Exception ex) {
                return "none";
            }
        }
    }
    
    /**
     * Log database exception with consistent formatting
     */
    private void logDatabaseException(String context, Exception e, Level level) {
        // The exception is wrapped only to build the message; just that text is logged, and no
        // stack trace is passed to the logger.
        DatabaseException dbException = new DatabaseException(
            context + ": " + e.getMessage(),
            "StockService",
            "database_operation",
            e
        );
        plugin.getLogger().log(level, dbException.getMessage());
    }
    
    /**
     * Shutdown cleanup
     */
    public void shutdown() {
        // Only the cache is cleared; saves already queued keep their own references to their
        // StockData objects.
        stockCache.clear();
        
        plugin.getLogger().info("StockService cache cleared during shutdown");
    }
    
    /**
     * Get cache statistics
     */
    public Map<String, Object> getCacheStatistics() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("stockCacheSize", stockCache.size());
        stats.put("stockCacheMax", MAX_STOCK_CACHE_SIZE);
        return stats;
    }
    
    // Getters and setters for settings
    
    public boolean isStockManagementEnabled() { return stockManagementEnabled; }
    /**
     * Takes effect on the next call; turning it off makes every trade available and stops stock
     * changes.
     */
    public void setStockManagementEnabled(boolean enabled) { this.stockManagementEnabled = enabled; }
    
    public int getDefaultMaxStock() { return defaultMaxStock; }
    /**
     * Applies only to trades loaded after the change; cached entries keep their values.
     */
    public void setDefaultMaxStock(int maxStock) { this.defaultMaxStock = maxStock; }
    
    public int getRestockIntervalMinutes() { return restockIntervalMinutes; }
    /**
     * Read on each automatic restock pass, so the new interval is used right away.
     */
    public void setRestockIntervalMinutes(int minutes) { this.restockIntervalMinutes = minutes; }
    
    public boolean isJobSiteValidationEnabled() { return jobSiteValidationEnabled; }
    public void setJobSiteValidationEnabled(boolean enabled) { this.jobSiteValidationEnabled = enabled; }
    
    public boolean isAutomaticRestockingEnabled() { return automaticRestockingEnabled; }
    public void setAutomaticRestockingEnabled(boolean enabled) { this.automaticRestockingEnabled = enabled; }
    
    /**
     * Internal class to hold stock data
     */
    private static class StockData {
        /**
         * The update paths here keep this between 0 and maxStock, though values loaded from the
         * database are used as stored.
         */
        int currentStock;
        int maxStock;
        /**
         * Both timestamps are epoch milliseconds; 0 means never used or never restocked.
         */
        long lastUsed;
        long lastRestocked;
        /**
         * Grows by one for each trade that actually took a unit of stock.
         */
        int totalUsed;
        
        StockData(int currentStock, int maxStock, long lastUsed, long lastRestocked, int totalUsed) {
            this.currentStock = currentStock;
            this.maxStock = maxStock;
            this.lastUsed = lastUsed;
            this.lastRestocked = lastRestocked;
            this.totalUsed = totalUsed;
        }
    }
}
