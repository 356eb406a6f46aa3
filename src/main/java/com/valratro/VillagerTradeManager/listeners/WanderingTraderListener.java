/*
 * Changes wandering trader offers through the trade service at two points: when a trader spawns
 * and when a player right-clicks one. Both paths do nothing while the service reports itself
 * disabled, and both pass the trader to the same applyCustomTrades call. The spawn path waits one
 * tick through the plugin's scheduler. The interaction path applies the trades at once, during the
 * event.
 */
package com.valratro.VillagerTradeManager.listeners;

import com.valratro.VillagerTradeManager.VillagerTradeManager;
import com.valratro.VillagerTradeManager.scheduler.TaskScheduler;
import com.valratro.VillagerTradeManager.services.WanderingTraderService;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;

public class WanderingTraderListener implements Listener {
    
    private final VillagerTradeManager plugin;
    private final WanderingTraderService wanderingTraderService;
    private final TaskScheduler taskScheduler;
    
    public WanderingTraderListener(VillagerTradeManager plugin, WanderingTraderService wanderingTraderService, TaskScheduler taskScheduler) {
        this.plugin = plugin;
        this.wanderingTraderService = wanderingTraderService;
        this.taskScheduler = taskScheduler;
    }
    
    @EventHandler
    public void onWanderingTraderSpawn(CreatureSpawnEvent event) {
        if (event.getEntity().getType() != EntityType.WANDERING_TRADER) return;
        
        if (!wanderingTraderService.isEnabled()) return;
        
        // The cast cannot fail because the entity type was checked against WANDERING_TRADER above.
        WanderingTrader trader = (WanderingTrader) event.getEntity();
        
        // Apply custom trades shortly after spawn
        taskScheduler.runSyncLater(() -> {
            wanderingTraderService.applyCustomTrades(trader);
            
            if (plugin.getConfig().getBoolean("logging.debug_trades", false)) {
                plugin.getLogger().fine("Applied custom trades to wandering trader at " + 
                    trader.getLocation().getBlockX() + ", " + 
                    trader.getLocation().getBlockY() + ", " + 
                    trader.getLocation().getBlockZ());
            }
        }, 1L); // Apply after 1 tick
    }
    
    @EventHandler
    public void onPlayerInteractWanderingTrader(PlayerInteractEntityEvent event) {
        if (event.getRightClicked().getType() != EntityType.WANDERING_TRADER) return;
        
        if (!wanderingTraderService.isEnabled()) return;
        
        WanderingTrader trader = (WanderingTrader) event.getRightClicked();
        
        // Apply custom trades if the trader has no trades or if vanilla trades are not replaced
        if (trader.getRecipes().isEmpty() || !wanderingTraderService.isReplaceVanillaTrades()) {
            wanderingTraderService.applyCustomTrades(trader);
        }
    }
}
