/*
 * Gives other plugins access to this plugin's services through one shared instance, created lazily
 * the first time the plugin can be found by its registered name. Each method asks the plugin for
 * the service it needs at call time. Stock, reputation and hook calls first check that their
 * service exists, and otherwise return a fixed default or do nothing. Level and XP calls catch any
 * exception and return a default or log a warning. Price, trade-management and cache-statistics
 * calls go straight to the trade service without such a check.
 */
package com.valratro.VillagerTradeManager.api;

import com.valratro.VillagerTradeManager.VillagerTradeManager;
import com.valratro.VillagerTradeManager.hooks.LevelUpEventData;
import com.valratro.VillagerTradeManager.hooks.StockEventData;
import com.valratro.VillagerTradeManager.hooks.TradeEventData;

import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VillagerTradeAPI {

    /**
     * Set by the first getInstance call that finds the plugin, and never cleared in this class.
     */
    private static VillagerTradeAPI instance;
    private final VillagerTradeManager plugin;

    /**
     * Private, so instances only come from getInstance.
     */
    private VillagerTradeAPI(VillagerTradeManager plugin) {
        this.plugin = plugin;
    }

    @Nullable
    public static VillagerTradeAPI getInstance() {
        // If no plugin is found, instance stays null and later calls look again. If the plugin
        // registered under that name is not a VillagerTradeManager, the cast throws and this
        // returns null.
        if (instance == null) {
            try {
                VillagerTradeManager plugin = (VillagerTradeManager) Bukkit.getPluginManager()
                        .getPlugin("Minecraft-Villager-Trade-Manager");
                if (plugin != null) {
                    instance = new VillagerTradeAPI(plugin);
                }
            } catch (Exception e) {
                return null;
            }
        }
        return instance;
    }

    public @NotNull Map<String, Integer> getCustomPrices() {
        return plugin.getTradeService().getCustomPrices();
    }

    public void setCustomPrice(@NotNull String tradeKey, int price) {
        plugin.getTradeService().setCustomPrice(tradeKey, price);
    }

    public void removeCustomPrice(@NotNull String tradeKey) {
        plugin.getTradeService().removeCustomPrice(tradeKey);
    }

    public boolean isTradeManagementEnabled() {
        return plugin.getTradeService().isTradeManagementEnabled();
    }

    /**
     * Any failure, including a missing level service, reports level 1, the same default
     * TradeManager's VillagerTradeInfo uses.
     */
    public int getVillagerLevel(@NotNull Villager villager) {
        try {
            return plugin.getVillagerLevelService().getVillagerProgression(villager).getCurrentLevel();
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Reads getCurrentXp, while getVillagerTotalXP reads getTotalXpEarned; both return 0 on any
     * failure.
     */
    public int getVillagerXP(@NotNull Villager villager) {
        try {
            return plugin.getVillagerLevelService().getVillagerProgression(villager).getCurrentXp();
        } catch (Exception e) {
            return 0;
        }
    }

    public int getVillagerTotalXP(@NotNull Villager villager) {
        try {
            return plugin.getVillagerLevelService().getVillagerProgression(villager).getTotalXpEarned();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Failures are only logged as warnings and are not rethrown, so the caller gets no sign that
     * the level was left unchanged.
     */
    public void setVillagerLevel(@NotNull Villager villager, int level) {
        try {
            plugin.getVillagerLevelService().setVillagerLevel(villager, level);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to set villager level: " + e.getMessage());
        }
    }

    /**
     * Handles failures the same way as setVillagerLevel: a warning is logged and nothing is
     * thrown.
     */
    public void awardVillagerXP(@NotNull Villager villager, int xpAmount) {
        try {
            plugin.getVillagerLevelService().addVillagerXp(villager, xpAmount);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to award villager XP: " + e.getMessage());
        }
    }

    public int getTradeStock(@NotNull Villager villager, @NotNull String profession, @NotNull String tradeId) {
        // -1 signals that no stock service is loaded.
        if (plugin.getStockService() == null) return -1;
        return plugin.getStockService().getCurrentStock(villager, profession, tradeId);
    }

    /**
     * The given level goes to setMaxStock, so it sets the trade's maximum stock. Without a stock
     * service the call does nothing.
     */
    public void setTradeStock(@NotNull Villager villager, @NotNull String profession, @NotNull String tradeId, int stockLevel) {
        if (plugin.getStockService() != null) {
            plugin.getStockService().setMaxStock(villager, profession, tradeId, stockLevel);
        }
    }

    public boolean isTradeAvailable(@NotNull Villager villager, @NotNull String profession, @NotNull String tradeId) {
        // Without a stock service, every trade counts as available.
        if (plugin.getStockService() == null) return true;
        return plugin.getStockService().isTradeAvailable(villager, profession, tradeId);
    }

    public @NotNull String getPlayerReputationTier(@NotNull Player player) {
        // Without a reputation service, every player reads as "neutral". Otherwise the tier enum
        // constant's name is returned in lowercase.
        if (plugin.getReputationService() == null) return "neutral";
        return plugin.getReputationService().getReputationTier(player.getUniqueId()).name().toLowerCase();
    }

    public int getPlayerReputationScore(@NotNull Player player) {
        if (plugin.getReputationService() == null) return 0;
        return plugin.getReputationService().getPlayerReputation(player.getUniqueId());
    }

    /**
     * The amount is passed on unchanged. Without a reputation service the change is dropped.
     */
    public void adjustPlayerReputation(@NotNull Player player, int amount) {
        if (plugin.getReputationService() != null) {
            plugin.getReputationService().addReputationPoints(player.getUniqueId(), amount);
        }
    }

    /**
     * A hook registered while no hook manager exists is not kept for later; it is simply dropped.
     * The same holds for the level-up and stock hooks below.
     */
    public void registerTradeHook(@NotNull Consumer<TradeEventData> hook) {
        if (plugin.getTradeHookManager() != null) {
            plugin.getTradeHookManager().registerTradeHook(hook);
        }
    }

    public void registerLevelUpHook(@NotNull Consumer<LevelUpEventData> hook) {
        if (plugin.getTradeHookManager() != null) {
            plugin.getTradeHookManager().registerLevelUpHook(hook);
        }
    }

    public void registerStockHook(@NotNull Consumer<StockEventData> hook) {
        if (plugin.getTradeHookManager() != null) {
            plugin.getTradeHookManager().registerStockHook(hook);
        }
    }

    public @NotNull String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    public boolean isPluginEnabled() {
        return plugin.isEnabled();
    }

    public @NotNull Map<String, Object> getCacheStatistics() {
        return plugin.getTradeService().getCacheStatistics();
    }
}
