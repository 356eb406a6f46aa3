package com.valratro.VillagerTradeManager.hooks;

import com.valratro.VillagerTradeManager.VillagerTradeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;

/**
 * Manages custom event hooks for external integrations
 */
public class TradeHookManager {
    
    /**
     * Each hook list is a plain ArrayList guarded by its own monitor. Every read and write must
     * lock that same list.
     */
    private final VillagerTradeManager plugin;
    private final List<Consumer<TradeEventData>> tradeHooks;
    private final List<Consumer<LevelUpEventData>> levelUpHooks;
    private final List<Consumer<StockEventData>> stockHooks;
    
    public TradeHookManager(VillagerTradeManager plugin) {
        this.plugin = plugin;
        this.tradeHooks = new ArrayList<>();
        this.levelUpHooks = new ArrayList<>();
        this.stockHooks = new ArrayList<>();
    }
    
    /**
     * Register a hook to be called when a trade occurs
     * @param hook The consumer function to call
     */
    public void registerTradeHook(Consumer<TradeEventData> hook) {
        // Duplicates are allowed, and a hook added twice runs twice per event. A null hook is
        // accepted, and each fire then logs a NullPointerException warning.
        synchronized (tradeHooks) {
            tradeHooks.add(hook);
        }
    }
    
    /**
     * Register a hook to be called when a villager levels up
     * @param hook The consumer function to call
     */
    public void registerLevelUpHook(Consumer<LevelUpEventData> hook) {
        synchronized (levelUpHooks) {
            levelUpHooks.add(hook);
        }
    }
    
    /**
     * Register a hook to be called when trade stock changes
     * @param hook The consumer function to call
     */
    public void registerStockHook(Consumer<StockEventData> hook) {
        synchronized (stockHooks) {
            stockHooks.add(hook);
        }
    }
    
    /**
     * Unregister a trade hook
     * @param hook The hook to remove
     */
    public void unregisterTradeHook(Consumer<TradeEventData> hook) {
        synchronized (tradeHooks) {
            // List.remove drops only the first match by equals. A lambda must be the same instance
            // that was registered, and one registered twice needs two calls.
            tradeHooks.remove(hook);
        }
    }
    
    /**
     * Unregister a level up hook
     * @param hook The hook to remove
     */
    public void unregisterLevelUpHook(Consumer<LevelUpEventData> hook) {
        synchronized (levelUpHooks) {
            levelUpHooks.remove(hook);
        }
    }
    
    /**
     * Unregister a stock hook
     * @param hook The hook to remove
     */
    public void unregisterStockHook(Consumer<StockEventData> hook) {
        synchronized (stockHooks) {
            stockHooks.remove(hook);
        }
    }
    
    /**
     * Fire a trade event to all registered hooks
     * @param player The player who made the trade
     * @param villager The villager trader
     * @param recipe The merchant recipe
     * @param result The resulting item
     * @param tradeTier The trade tier
     * @param xpAwarded The XP awarded
     */
    public void fireTradeEvent(Player player, Villager villager, MerchantRecipe recipe, 
                              ItemStack result, int tradeTier, double xpAwarded) {
        // One data object is shared by every hook in this round, so a hook that changes the
        // villager or recipe affects later hooks.
        TradeEventData eventData = new TradeEventData(player, villager, recipe, result, tradeTier, xpAwarded);
        
        List<Consumer<TradeEventData>> hooksCopy;
        // The snapshot is taken under the lock, and hooks run outside it. A hook can register or
        // unregister without deadlock or ConcurrentModificationException. The change applies from
        // the next fire.
        synchronized (tradeHooks) {
            hooksCopy = new ArrayList<>(tradeHooks);
        }
        
        // Hooks run in registration order on the calling thread.
        for (Consumer<TradeEventData> hook : hooksCopy) {
            // Catching per hook keeps one failing hook from stopping the rest. Only Exception is
            // caught, so Errors propagate. Only the message is logged, without a stack trace.
            try {
                hook.accept(eventData);
            } catch (Exception e) {
                plugin.getLogger().warning("Exception in trade hook: " + e.getMessage());
            }
        }
    }
    
    /**
     * Fire a level up event to all registered hooks
     * @param villager The villager that leveled up
     * @param oldLevel The old level
     * @param newLevel The new level
     * @param xpEarned The XP earned from the level up
     * @param totalXpEarned The total XP earned
     */
    public void fireLevelUpEvent(Villager villager, int oldLevel, int newLevel, int xpEarned, int totalXpEarned) {
        // Same snapshot-then-call pattern as fireTradeEvent.
        LevelUpEventData eventData = new LevelUpEventData(villager, oldLevel, newLevel, xpEarned, totalXpEarned);
        
        List<Consumer<LevelUpEventData>> hooksCopy;
        synchronized (levelUpHooks) {
            hooksCopy = new ArrayList<>(levelUpHooks);
        }
        
        for (Consumer<LevelUpEventData> hook : hooksCopy) {
            try {
                hook.accept(eventData);
            } catch (Exception e) {
                plugin.getLogger().warning("Exception in level up hook: " + e.getMessage());
            }
        }
    }
    
    /**
     * Fire a stock change event to all registered hooks
     * @param villager The villager whose trade stock changed
     * @param profession The villager profession
     * @param tradeId The trade identifier
     * @param oldStock The old stock amount
     * @param newStock The new stock amount
     * @param changeReason The reason for the change
     */
    public void fireStockEvent(Villager villager, String profession, String tradeId, 
                              int oldStock, int newStock, String changeReason) {
        // Same snapshot-then-call pattern as fireTradeEvent. The profession is passed in, not read
        // from the villager.
        StockEventData eventData = new StockEventData(villager, profession, tradeId, oldStock, newStock, changeReason);
        
        List<Consumer<StockEventData>> hooksCopy;
        synchronized (stockHooks) {
            hooksCopy = new ArrayList<>(stockHooks);
        }
        
        for (Consumer<StockEventData> hook : hooksCopy) {
            try {
                hook.accept(eventData);
            } catch (Exception e) {
                plugin.getLogger().warning("Exception in stock hook: " + e.getMessage());
            }
        }
    }
    
    /**
     * Get the number of registered trade hooks
     */
    public int getTradeHookCount() {
        // The count is only correct at the moment of the call and may change right after.
        synchronized (tradeHooks) {
            return tradeHooks.size();
        }
    }
    
    /**
     * Get the number of registered level up hooks
     */
    public int getLevelUpHookCount() {
        synchronized (levelUpHooks) {
            return levelUpHooks.size();
        }
    }
    
    /**
     * Get the number of registered stock hooks
     */
    public int getStockHookCount() {
        synchronized (stockHooks) {
            return stockHooks.size();
        }
    }
    
    /**
     * Clear all hooks
     */
    public void clearAllHooks() {
        // Each list is cleared under its own lock, so the clear is not atomic across all three. A
        // concurrent fire may still run hooks from a list not yet cleared.
        synchronized (tradeHooks) {
            tradeHooks.clear();
        }
        synchronized (levelUpHooks) {
            levelUpHooks.clear();
        }
        synchronized (stockHooks) {
            stockHooks.clear();
        }
    }
}
