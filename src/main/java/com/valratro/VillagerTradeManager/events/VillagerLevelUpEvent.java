/*
 * Bukkit event carrying a villager's level change: the old and new level plus two XP figures, all
 * fixed at construction. Bukkit finds listeners through the static getHandlerList, while
 * getHandlers returns the same shared list for each instance.
 */
package com.valratro.VillagerTradeManager.events;

import org.bukkit.entity.Villager;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Custom event fired when a villager levels up
 */
public class VillagerLevelUpEvent extends Event {
    
    /**
     * One list shared by every instance of this event class, as Bukkit's event registration
     * requires.
     */
    private static final HandlerList handlers = new HandlerList();
    
    private final Villager villager;
    private final int oldLevel;
    private final int newLevel;
    private final int xpEarned;
    private final int totalXpEarned;
    
    public VillagerLevelUpEvent(Villager villager, int oldLevel, int newLevel, int xpEarned, int totalXpEarned) {
        this.villager = villager;
        this.oldLevel = oldLevel;
        this.newLevel = newLevel;
        this.xpEarned = xpEarned;
        this.totalXpEarned = totalXpEarned;
    }
    
    public Villager getVillager() {
        return villager;
    }
    
    public int getOldLevel() {
        return oldLevel;
    }
    
    public int getNewLevel() {
        return newLevel;
    }
    
    public int getXpEarned() {
        return xpEarned;
    }
    
    public int getTotalXpEarned() {
        return totalXpEarned;
    }
    
    public String getProfession() {
        // Reads the profession live from the villager on each call; a null profession yields
        // "none", and a null villager throws NullPointerException here.
        if (villager.getProfession() == null) return "none";
        
        // Use modern API with NamespacedKey
        try {
            // getKey() keeps only the key part without the namespace, so minecraft:farmer gives
            // "farmer"; any exception drops to the lower-cased toString form.
            return villager.getProfession().getKey().getKey().toLowerCase();
        } catch (Exception e) {
            // Fallback: use the profession's string form
            return villager.getProfession().toString().toLowerCase();
        }
    }
    
    @Override
    public HandlerList getHandlers() {
        return handlers;
    }
    
    public static HandlerList getHandlerList() {
        return handlers;
    }
}
