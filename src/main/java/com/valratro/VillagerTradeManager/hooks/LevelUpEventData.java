/*
 * Record of one villager level-up, with final fields, handed to registered hooks and stamped with
 * the wall-clock time it was built. TradeHookManager.fireLevelUpEvent builds one instance per call
 * and passes that same object to every level-up hook.
 */
package com.valratro.VillagerTradeManager.hooks;

import org.bukkit.entity.Villager;

/**
 * Event data for villager level up events
 */
public class LevelUpEventData {
    
    private final Villager villager;
    private final int oldLevel;
    private final int newLevel;
    private final int xpEarned;
    private final int totalXpEarned;
    private final long timestamp;
    
    public LevelUpEventData(Villager villager, int oldLevel, int newLevel, int xpEarned, int totalXpEarned) {
        this.villager = villager;
        this.oldLevel = oldLevel;
        this.newLevel = newLevel;
        this.xpEarned = xpEarned;
        this.totalXpEarned = totalXpEarned;
        // Milliseconds since the Unix epoch at construction, not at the moment a hook reads it.
        this.timestamp = System.currentTimeMillis();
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
    
    public long getTimestamp() {
        return timestamp;
    }
    
    /**
     * Get the villager's profession as a string
     */
    public String getVillagerProfession() {
        // Same rule as the Bukkit event: a null profession gives "none", otherwise the
        // namespace-free key such as "farmer", falling back to the lower-cased toString on any
        // exception.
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
     * Get the villager's unique ID
     */
    public String getVillagerId() {
        // Reads the villager's UUID on each call and returns it in the standard hyphenated text
        // form.
        return villager.getUniqueId().toString();
    }
}
