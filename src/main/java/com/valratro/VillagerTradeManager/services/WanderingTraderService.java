/*
 * Keeps a set of custom wandering trader offers, each an item stack sold for emeralds, mirrored
 * between a database table and an in-memory map keyed by trade ID. The constructor reads the
 * feature settings from the plugin config and then fills the map from the table. addTrade,
 * removeTrade and clearAllTrades write the table first and update the map only after the database
 * call returns. applyCustomTrades reads the map and settings and, through the task scheduler,
 * rebuilds a trader's offer list from its kept vanilla offers plus recipes from createRecipe.
 * isCustomRecipe rebuilds those same recipes to recognise custom offers already on a trader.
 */
package com.valratro.VillagerTradeManager.services;

import com.valratro.VillagerTradeManager.VillagerTradeManager;
import com.valratro.VillagerTradeManager.constants.VillagerTradeConstants;
import com.valratro.VillagerTradeManager.exception.DatabaseException;
import com.valratro.VillagerTradeManager.model.CustomTradeDefinition;
import com.valratro.VillagerTradeManager.scheduler.TaskScheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;

/**
 * Service for managing custom wandering trader trades
 */
public class WanderingTraderService {
    
    private final VillagerTradeManager plugin;
    private final DatabaseService databaseService;
    private final TaskScheduler taskScheduler;
    /**
     * In-memory copy of the table, keyed by each definition's trade ID. It is a ConcurrentHashMap,
     * so the scheduled apply task can iterate it while commands add or remove entries without a
     * ConcurrentModificationException.
     */
    private final Map<String, CustomTradeDefinition> customTrades = new ConcurrentHashMap<>();
    
    /**
     * These defaults are overwritten by loadConfiguration in the constructor, which falls back to
     * the same values when a key is absent.
     */
    private boolean enabled = true;
    private boolean replaceVanillaTrades = false;
    private int maxCustomTrades = 6;
    
    public WanderingTraderService(VillagerTradeManager plugin, DatabaseService databaseService, TaskScheduler taskScheduler) {
        this.plugin = plugin;
        this.databaseService = databaseService;
        this.taskScheduler = taskScheduler;
        
        // Settings are read before trades, and loadCustomTrades also reads the
        // logging.startup_verbose config key.
        loadConfiguration();
        loadCustomTrades();
    }
    
    /**
     * Load configuration settings
     */
    private void loadConfiguration() {
        // Values are read once here; later config changes take effect only through the setters
        // below or a new instance.
        enabled = plugin.getConfig().getBoolean("wandering_traders.enable_custom_trades", true);
        replaceVanillaTrades = plugin.getConfig().getBoolean("wandering_traders.replace_vanilla_trades", false);
        maxCustomTrades = plugin.getConfig().getInt("wandering_traders.max_custom_trades", 6);
    }
    
    /**
     * Load custom trades from database
     */
    private void loadCustomTrades() {
        // A database failure is logged and swallowed, so the service still starts, with no custom
        // trades until one is added.
        try {
            databaseService.executeQuery(
                "SELECT * FROM wandering_trader_trades",
                rs -> {
                    // Clearing inside the row callback means the map holds exactly the rows
                    // returned by this query, with nothing left from an earlier state.
                    customTrades.clear();
                    while (rs.next()) {
                        String itemType = rs.getString("item_type");
                        int quantity = rs.getInt("item_quantity");
                        int emeraldCost = rs.getInt("emerald_cost");
                        long createdAt = rs.getLong("created_at");
                        
                        CustomTradeDefinition trade = new CustomTradeDefinition(itemType, quantity, emeraldCost, createdAt);
                        // Rows that produce the same trade ID overwrite each other, so the last
                        // such row read wins.
                        customTrades.put(trade.getTradeId(), trade);
                    }
                    return null;
                },
                "loadCustomTrades"
            );
            
            if (plugin.getConfig().getBoolean("logging.startup_verbose", false)) {
                plugin.getLogger().info("Loaded " + customTrades.size() + " wandering trader custom trades");
            }
            
        } catch (DatabaseException e) {
            plugin.getLogger().severe("Failed to load wandering trader custom trades: " + e.getMessage());
        }
    }
    
    /**
     * Add a custom trade
     */
    public boolean addTrade(String itemType, int quantity, int emeraldCost) throws DatabaseException {
        // matchMaterial accepts looser spellings of an item name; the trade is stored under
        // material.name(), the exact enum name that createRecipe later passes to Material.valueOf.
        Material material = Material.matchMaterial(itemType);
        if (material == null) {
            throw new IllegalArgumentException("Invalid item type: " + itemType);
        }
        
        // Quantity is capped at 64 and must be positive; for example, 0 or 65 throws before
        // anything is written.
        if (quantity <= 0 || quantity > 64) {
            throw new IllegalArgumentException("Quantity must be between 1 and 64");
        }
        
        if (emeraldCost <= 0 || emeraldCost > VillagerTradeConstants.MAX_EMERALD_COST) {
            throw new IllegalArgumentException("Emerald cost must be between 1 and 64");
        }
        
        CustomTradeDefinition trade = new CustomTradeDefinition(material.name(), quantity, emeraldCost);
        
        // The row is written before the map is touched, so if executeUpdate throws a
        // DatabaseException the map is unchanged. INSERT OR REPLACE overwrites a row that has the
        // same trade_id instead of failing.
        databaseService.executeUpdate(
            "INSERT OR REPLACE INTO wandering_trader_trades (trade_id, item_type, item_quantity, emerald_cost, created_at) VALUES (?, ?, ?, ?, ?)",
            pstmt -> {
                pstmt.setString(1, trade.getTradeId());
                pstmt.setString(2, trade.getItemType());
                pstmt.setInt(3, trade.getQuantity());
                pstmt.setInt(4, trade.getEmeraldCost());
                pstmt.setLong(5, trade.getCreatedAt());
            },
            "addWanderingTraderTrade"
        );
        
        // put also replaces any existing map entry with this ID, keeping the map in step with the
        // replaced row.
        customTrades.put(trade.getTradeId(), trade);
        return true;
    }
    
    /**
     * Remove a custom trade
     */
    public boolean removeTrade(String itemType) throws DatabaseException {
        // Remove all trades with this item type
        List<String> toRemove = new ArrayList<>();
        // Item types are compared case-insensitively, so "diamond" matches a stored "DIAMOND". IDs
        // are collected first and removed afterwards, so the map is not changed while this loop
        // walks it.
        for (Map.Entry<String, CustomTradeDefinition> entry : customTrades.entrySet()) {
            if (entry.getValue().getItemType().equalsIgnoreCase(itemType)) {
                toRemove.add(entry.getKey());
            }
        }
        
        if (toRemove.isEmpty()) {
            return false;
        }
        
        // Each ID is deleted from the table and then from the map. If one delete throws, the
        // trades handled before it are already gone from both, and the rest stay in both.
        for (String tradeId : toRemove) {
            databaseService.executeUpdate(
                "DELETE FROM wandering_trader_trades WHERE trade_id = ?",
                pstmt -> pstmt.setString(1, tradeId),
                "removeWanderingTraderTrade"
            );
            customTrades.remove(tradeId);
        }
        
        return true;
    }
    
    /**
     * Clear all custom trades
     */
    public int clearAllTrades() throws DatabaseException {
        // The count is the number of trades in memory before clearing, not the number of rows the
        // DELETE reports.
        int count = customTrades.size();
        
        databaseService.executeUpdate(
            "DELETE FROM wandering_trader_trades",
            null,
            "clearWanderingTraderTrades"
        );
        
        customTrades.clear();
        return count;
    }
    
    /**
     * Get all custom trades
     */
    public Collection<CustomTradeDefinition> getAllTrades() {
        // Returns a snapshot copy, so callers can iterate or modify it without affecting the
        // service's map.
        return new ArrayList<>(customTrades.values());
    }
    
    /**
     * Apply custom trades to a wandering trader
     */
    public void applyCustomTrades(WanderingTrader trader) {
        // When the feature is off or no custom trades exist, the trader's offers are left
        // untouched and no task is scheduled.
        if (!enabled || customTrades.isEmpty()) {
            return;
        }
        
        // Schedule the task for the entity's region
        taskScheduler.runSyncForEntity(trader, () -> {
            // Runs inside the task given to the scheduler for this trader entity, so the offer
            // list is read and replaced within that task, not on the calling thread.
            List<MerchantRecipe> recipes = new ArrayList<>();
            
            // Add vanilla trades if not replacing
            if (!replaceVanillaTrades) {
                // When vanilla trades are kept, custom trades are appended after them. Custom
                // offers already on the trader are left out, so applying again does not add them twice.
                for (MerchantRecipe existing : trader.getRecipes()) {
                    if (!isCustomRecipe(existing)) {
                        recipes.add(existing);
                    }
                }
            }
            
            // Add custom trades
            int added = 0;
            // The map's iteration order is unspecified, so when more trades exist than
            // maxCustomTrades, which ones are applied is not fixed. With a cap of 0 or less the
            // loop stops at once, and with replaceVanillaTrades on, the trader is left with no
            // offers.
            for (CustomTradeDefinition trade : customTrades.values()) {
                if (added >= maxCustomTrades) {
                    break;
                }
                
                // A definition whose item name Material.valueOf rejects is logged and skipped, and
                // it does not count toward the cap.
                try {
                    MerchantRecipe recipe = createRecipe(trade);
                    recipes.add(recipe);
                    added++;
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to create wandering trader recipe for " + trade.getItemType() + ": " + e.getMessage());
                }
            }
            
            // Set the recipes
            trader.setRecipes(recipes);
            
            // The debug message is logged at FINE level, below INFO.
            if (plugin.getConfig().getBoolean("logging.debug_trades", false)) {
                plugin.getLogger().fine("Applied " + added + " custom trades to wandering trader");
            }
        });
    }
    
    /**
     * Check if an offer is one that createRecipe builds for a custom trade
     */
    private boolean isCustomRecipe(MerchantRecipe offer) {
        // Each call rebuilds every custom recipe, so checking a trader's offers costs one
        // createRecipe per custom trade for each offer.
        for (CustomTradeDefinition trade : customTrades.values()) {
            try {
                MerchantRecipe custom = createRecipe(trade);
                // An offer counts as custom only when both the result stack (item and amount) and
                // the ingredient list equal a rebuilt recipe. For example, 4 diamonds for 10
                // emeralds differs from 4 diamonds for 12 emeralds.
                if (custom.getResult().equals(offer.getResult()) && custom.getIngredients().equals(offer.getIngredients())) {
                    return true;
                }
            } catch (IllegalArgumentException e) {
                // An item this server lacks was never applied to a trader
            }
        }
        return false;
    }
    
    /**
     * Create a MerchantRecipe from a custom trade definition
     */
    private MerchantRecipe createRecipe(CustomTradeDefinition trade) {
        // valueOf needs the exact enum name and throws IllegalArgumentException otherwise.
        // isCustomRecipe and applyCustomTrades catch that exception.
        Material material = Material.valueOf(trade.getItemType());
        ItemStack result = new ItemStack(material, trade.getQuantity());
        
        MerchantRecipe recipe = new MerchantRecipe(result, 999); // Effectively unlimited uses
        // The single ingredient is a stack of emeraldCost emeralds, so the cost is limited to what
        // one ingredient stack holds.
        recipe.addIngredient(new ItemStack(Material.EMERALD, trade.getEmeraldCost()));
        
        return recipe;
    }
    
    // Configuration getters and setters
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * These setters change only the in-memory settings. They are not saved to the config, and they
     * affect the next applyCustomTrades call, not traders that already have offers.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public boolean isReplaceVanillaTrades() {
        return replaceVanillaTrades;
    }
    
    public void setReplaceVanillaTrades(boolean replaceVanillaTrades) {
        this.replaceVanillaTrades = replaceVanillaTrades;
    }
    
    public int getMaxCustomTrades() {
        return maxCustomTrades;
    }
    
    /**
     * Not range-checked here; applyCustomTrades treats 0 or a negative value as "add none".
     */
    public void setMaxCustomTrades(int maxCustomTrades) {
        this.maxCustomTrades = maxCustomTrades;
    }
}
