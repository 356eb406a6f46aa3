package com.valratro.VillagerTradeManager.listeners;

import com.valratro.VillagerTradeManager.VillagerTradeManager;
import com.valratro.VillagerTradeManager.events.VillagerLevelUpEvent;
import com.valratro.VillagerTradeManager.events.VillagerTradeEvent;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.inventory.MerchantRecipe;

/**
 * Turns clicks on a villager's trade result slot into VillagerTradeEvent, and lets other code fire
 * VillagerLevelUpEvent through fireVillagerLevelUpEvent.
 */
public class CustomEventListener implements Listener {
    
    private final VillagerTradeManager plugin;
    private final Set<MerchantRecipe> pendingTrades = new HashSet<>();
    
    public CustomEventListener(VillagerTradeManager plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getInventory() instanceof MerchantInventory)) return;
        
        MerchantInventory merchantInv = (MerchantInventory) event.getInventory();
        
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        
        // Get the villager that owns the trade inventory
        org.bukkit.inventory.InventoryHolder holder = merchantInv.getHolder();
        // Only villagers pass this check, so wandering traders and other merchant holders never
        // fire a trade event from here.
        if (!(holder instanceof Villager)) return;
        
        Villager villager = (Villager) holder;
        
        // If this was a click on the result slot
        if (event.getSlotType() == InventoryType.SlotType.RESULT) {
            // When no trade is selected the recipe is null and nothing fires. The server makes the
            // trade after this click, only if the click is not cancelled and the player pays, and a
            // shift-click makes as many as it can: so the uses the offer gained are counted a tick
            // later, one event each, once for all clicks on it in that tick.
            MerchantRecipe selectedRecipe = merchantInv.getSelectedRecipe();
            
            if (selectedRecipe != null && pendingTrades.add(selectedRecipe)) {
                int usesBefore = selectedRecipe.getUses();
                plugin.getTaskScheduler().runSyncLater(() -> {
                    pendingTrades.remove(selectedRecipe);
                    for (int i = usesBefore, usesAfter = selectedRecipe.getUses(); i < usesAfter; i++) {
                        fireVillagerTradeEvent(player, villager, selectedRecipe);
                    }
                }, 1L);
            }
        }
    }
    
    @EventHandler
    public void onItemPickup(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        
        Player player = (Player) event.getEntity();
        
        // Check if this might be a trade result item
        if (hasRecentVillagerInteraction(player)) {
            plugin.getLogger().fine("Player " + player.getName() + " picked up item that might be a trade result");
        }
    }
    
    private void fireVillagerTradeEvent(Player player, Villager villager, MerchantRecipe recipe) {
        // Any exception while building or firing the event is logged as a warning, so the click
        // handler itself never throws.
        try {
            // Get villager tier (1-5 for Minecraft villagers)
            int tradeTier = Math.min(villager.getVillagerLevel(), 5);
            
            // Calculate XP awarded (simplified formula)
            int xpAwarded = calculateXpForTrade(recipe, tradeTier);
            
            // Create and fire the event
            VillagerTradeEvent tradeEvent = new VillagerTradeEvent(
                player,
                villager,
                recipe,
                recipe.getResult(),
                tradeTier,
                xpAwarded
            );
            
            Bukkit.getPluginManager().callEvent(tradeEvent);
            
            if (plugin.getConfig().getBoolean("logging.debug_trades", false)) {
                plugin.getLogger().fine("Fired VillagerTradeEvent for player " + player.getName() + 
                                      " with villager " + villager.getUniqueId());
            }
            
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to fire villager trade event: " + e.getMessage());
        }
    }
    
    /**
     * Any villager within 10 blocks on each axis counts. No time window is checked.
     */
    private boolean hasRecentVillagerInteraction(Player player) {
        // Simple check for nearby villagers
        return player.getNearbyEntities(10, 10, 10).stream()
                .anyMatch(entity -> entity instanceof Villager);
    }
    
    /**
     * Any ingredient whose material name contains EMERALD is counted by stack amount. Integer
     * division drops halves. For example, tier 4 with 3 emeralds gives 5 + 3/2 = 6, and a single
     * emerald adds 0.
     */
    private int calculateXpForTrade(MerchantRecipe recipe, int tradeTier) {
        // Base XP based on trade tier
        int baseXp = switch (tradeTier) {
            case 1 -> 1; // Novice
            case 2 -> 2; // Apprentice  
            case 3 -> 3; // Journeyman
            case 4 -> 5; // Expert
            case 5 -> 8; // Master
            default -> 1;
        };
        
        // Bonus XP based on trade value
        long emeraldCost = recipe.getIngredients().stream()
                .filter(item -> item.getType().toString().contains("EMERALD"))
                .mapToLong(item -> item.getAmount())
                .sum();
        
        // Add bonus XP based on emeralds involved
        return baseXp + (int)(emeraldCost / 2); // Rough scaling formula
    }
    
    /**
     * The result of the fired event is not read, so listeners cannot change what happens
     * afterwards.
     */
    public void fireVillagerLevelUpEvent(Villager villager, int oldLevel, int newLevel, int xpEarned, int totalXpEarned) {
        try {
            VillagerLevelUpEvent levelUpEvent = new VillagerLevelUpEvent(villager, oldLevel, newLevel, xpEarned, totalXpEarned);
            Bukkit.getPluginManager().callEvent(levelUpEvent);
            
            if (plugin.getConfig().getBoolean("logging.debug_trades", false)) {
                plugin.getLogger().fine("Fired VillagerLevelUpEvent for villager " + villager.getUniqueId() +
                                      " from level " + oldLevel + " to " + newLevel);
            }
            
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to fire villager level up event: " + e.getMessage());
        }
    }
}
