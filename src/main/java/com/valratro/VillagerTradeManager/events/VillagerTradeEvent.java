/*
 * Bukkit event describing one completed villager trade: who traded, with which villager and
 * recipe, the item produced, the trade tier and the XP given. The result item is copied on the way
 * in and on each read, so later changes to the caller's stack or to a listener's copy never reach
 * the stored value.
 */
package com.valratro.VillagerTradeManager.events;

import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;

/**
 * Custom event fired when a villager trade occurs
 */
public class VillagerTradeEvent extends Event {
    
    private static final HandlerList handlers = new HandlerList();
    
    private final Player player;
    private final Villager villager;
    private final MerchantRecipe recipe;
    private final ItemStack result;
    private final int tradeTier;
    private final double xpAwarded;
    
    /**
     * Set only in the constructor, to false, and never changed, so isCancelled reports false for
     * every instance.
     */
    private final boolean cancelled;
    
    public VillagerTradeEvent(Player player, Villager villager, MerchantRecipe recipe, 
                            ItemStack result, int tradeTier, double xpAwarded) {
        this.player = player;
        this.villager = villager;
        this.recipe = recipe;
        // A null result throws NullPointerException here, before the event exists.
        this.result = result.clone();
        this.tradeTier = tradeTier;
        this.xpAwarded = xpAwarded;
        this.cancelled = false;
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
    
    public boolean isCancelled() {
        return cancelled;
    }
    
    @Override
    public HandlerList getHandlers() {
        return handlers;
    }
    
    public static HandlerList getHandlerList() {
        return handlers;
    }
}
