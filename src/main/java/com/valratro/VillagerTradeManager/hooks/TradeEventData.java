/*
 * Record of one villager trade passed to trade hooks; TradeHookManager.fireTradeEvent builds a
 * single instance per trade and hands it to every hook in turn. It holds the same facts as
 * VillagerTradeEvent plus a creation timestamp, and its profession and level readers query the
 * villager live.
 */
package com.valratro.VillagerTradeManager.hooks;

import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;

/**
 * Event data for villager trade events
 */
public class TradeEventData {
    
    private final Player player;
    private final Villager villager;
    private final MerchantRecipe recipe;
    private final ItemStack result;
    private final int tradeTier;
    private final double xpAwarded;
    private final long timestamp;
    
    public TradeEventData(Player player, Villager villager, MerchantRecipe recipe, 
                         ItemStack result, int tradeTier, double xpAwarded) {
        this.player = player;
        this.villager = villager;
        this.recipe = recipe;
        // Copied here and again in getResult, so one hook changing its copy cannot alter what the
        // next hook sees; the recipe, by contrast, is returned as the same object that was passed
        // in.
        this.result = result.clone();
        this.tradeTier = tradeTier;
        this.xpAwarded = xpAwarded;
        this.timestamp = System.currentTimeMillis();
    }
    
    public Player getPlayer() {
        return player;
    }
    
    public Villager getVillager() {
        return villager;
    }
    
    public MerchantRecipe getRecipe() {
        return recipe;
    }
    
    public ItemStack getResult() {
        return result.clone();
    }
    
    public int getTradeTier() {
        return tradeTier;
    }
    
    public double getXpAwarded() {
        return xpAwarded;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    /**
     * Get the villager's profession as a string
     */
    public String getVillagerProfession() {
        if (villager.getProfession() == null) return "none";
        
        // Use modern API with NamespacedKey
        try {
            return villager.getProfession().getKey().getKey().toLowerCase();
        } catch (Exception e) {
            // Fallback: use the profession's string form
            return villager.getProfession().toString().toLowerCase();
        }
    }
    
    /**
     * Get the villager's level
     */
    public int getVillagerLevel() {
        // Read from the villager on each call rather than stored, so a hook that reads it after a
        // level-up sees the new level, not the one at trade time.
        return villager.getVillagerLevel();
    }
}
