/*
 * Computes trade prices for players by starting from the emerald count of a merchant recipe and
 * scaling it by a reputation tier multiplier and a demand multiplier, each applied only when its
 * setting in SettingsService is on. Demand is kept in memory as a per-key usage count plus the
 * time of last use. recordTradeUsage feeds that data and calculateDemandMultiplier reads it,
 * ignoring entries older than one hour. Those old entries are removed by a repeating async task,
 * or early when the map grows past its cap. Thresholds and multipliers are read from the plugin
 * config once, in the constructor.
 */
package com.valratro.VillagerTradeManager.services;

import com.valratro.VillagerTradeManager.VillagerTradeManager;
import com.valratro.VillagerTradeManager.scheduler.TaskScheduler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;

/**
 * Service for dynamic price calculation based on reputation, demand, and other
 * factors.
 */
public class PriceCalculationService {

    private final VillagerTradeManager plugin;
    private final ReputationService reputationService;
    private final SettingsService settingsService;
    private final TaskScheduler taskScheduler;

    // Demand tracking - in-memory cache
    private final Map<String, DemandData> tradeDemand = new ConcurrentHashMap<>();

    // Demand tracking configuration
    private static final long DEMAND_WINDOW_MS = 3600000L; // 1 hour window for demand calculation
    /**
     * Soft cap: going over it triggers an early cleanup from recordTradeUsage, which still removes
     * only entries older than the window, so the map can stay above the cap when all entries are
     * recent.
     */
    private static final int MAX_DEMAND_ENTRIES = 10000; // Maximum entries to prevent memory issues

    // Configuration values
    private double lowDemandMultiplier = 0.9;
    /**
     * These starting values match the fallbacks in loadConfiguration, which replaces them during
     * construction.
     */
    private double normalDemandMultiplier = 1.0;
    private double highDemandMultiplier = 1.15;
    private double veryHighDemandMultiplier = 1.3;

    /**
     * Thresholds are inclusive upper bounds on the usage count for each band: with the defaults, a
     * count of 1 is low, 2–5 normal, 6–10 high, and 11 or more very high.
     */
    private int lowDemandThreshold = 1;
    private int highDemandThreshold = 5;
    private int veryHighDemandThreshold = 10;

    public PriceCalculationService(VillagerTradeManager plugin, ReputationService reputationService,
            SettingsService settingsService, TaskScheduler taskScheduler) {
        this.plugin = plugin;
        this.reputationService = reputationService;
        this.settingsService = settingsService;
        this.taskScheduler = taskScheduler;

        // Values are read only here, so config edits made after construction do not reach this
        // instance; nothing else in the class calls loadConfiguration.
        loadConfiguration();

        // Start periodic cleanup of old demand data
        startDemandCleanupTask();
    }

    /**
     * Loads configuration values from the plugin's config file.
     */
    private void loadConfiguration() {
        // Demand tracking thresholds
        this.lowDemandThreshold = plugin.getConfig().getInt("price_dynamics.demand_tracking.low_threshold", 1);
        this.highDemandThreshold = plugin.getConfig().getInt("price_dynamics.demand_tracking.high_threshold", 5);
        this.veryHighDemandThreshold = plugin.getConfig()
                .getInt("price_dynamics.demand_tracking.very_high_threshold", 10);

        // Demand multipliers
        this.lowDemandMultiplier = plugin.getConfig()
                .getDouble("price_dynamics.demand_tracking.multipliers.low_demand", 0.9);
        this.normalDemandMultiplier = plugin.getConfig()
                .getDouble("price_dynamics.demand_tracking.multipliers.normal_demand", 1.0);
        this.highDemandMultiplier = plugin.getConfig()
                .getDouble("price_dynamics.demand_tracking.multipliers.high_demand", 1.15);
        this.veryHighDemandMultiplier = plugin.getConfig()
                .getDouble("price_dynamics.demand_tracking.multipliers.very_high_demand", 1.3);

        if (plugin.getConfig().getBoolean("logging.debug_price_dynamics", false)) {
            // Logged at FINE, so the message needs both the debug flag and a logger level that
            // allows FINE.
            plugin.getLogger().fine("Loaded price dynamics configuration: " +
                    "thresholds=[" + lowDemandThreshold + "," + highDemandThreshold + "," + veryHighDemandThreshold
                    + "], " +
                    "multipliers=[" + lowDemandMultiplier + "," + normalDemandMultiplier + "," + highDemandMultiplier
                    + "," + veryHighDemandMultiplier + "]");
        }
    }

    /**
     * Calculates the dynamic price for a trade based on player reputation and trade
     * demand. Implements the algorithm: Final Price = Base Price × Reputation
     * Multiplier × Demand Multiplier
     */
    public int calculateDynamicPrice(Player player, MerchantRecipe recipe, String profession, String tradeId) {
        // With dynamics off, the price is just the recipe's emerald count, with no reputation
        // lookup and no demand lookup.
        if (!isPriceDynamicsEnabled()) {
            return getBasePrice(recipe);
        }

        double finalMultiplier = 1.0;

        // 1. Calculate reputation multiplier
        if (isReputationPricingEnabled()) {
            // The tier comes from a database read in ReputationService, which falls back to
            // Neutral (1.0x) when the row is missing or the read fails.
            ReputationService.ReputationTier tier = reputationService.getReputationTier(player);
            double reputationMultiplier = tier.getPriceMultiplier();
            finalMultiplier *= reputationMultiplier;

            if (plugin.getConfig().getBoolean("logging.debug_price_dynamics", false)) {
                plugin.getLogger()
                        .fine("Applied reputation multiplier for " + player.getName() + ": " + tier.getDisplayName()
                                + " (" + String.format("%.2f", reputationMultiplier) + "x)");
            }
        }

        // 2. Calculate demand multiplier
        if (isDemandPricingEnabled() && tradeId != null) {
            // A trade with no demand data, or with data older than the window, gets the normal
            // multiplier. A null tradeId skips this step and leaves the multiplier unchanged.
            double demandMultiplier = calculateDemandMultiplier(profession, tradeId);
            finalMultiplier *= demandMultiplier;

            if (plugin.getConfig().getBoolean("logging.debug_price_dynamics", false)) {
                plugin.getLogger().fine("Applied demand multiplier for " + tradeId + ": "
                        + String.format("%.2f", demandMultiplier) + "x");
            }
        }

        // 3. Calculate final price
        int basePrice = getBasePrice(recipe);
        // Rounds to the nearest whole number, then floors at 1. Base 10 with Friendly (0.9) and
        // high demand (1.15) gives 10 × 1.035 = 10.35, which rounds to 10. Base 1 with Heroic
        // (0.7) gives 0.7, which rounds to 1.
        int finalPrice = (int) Math.max(1, Math.round(basePrice * finalMultiplier));

        if (plugin.getConfig().getBoolean("logging.debug_price_dynamics", false)) {
            plugin.getLogger().fine("Price calculation for " + player.getName() + " - " + tradeId + ": " +
                    basePrice + " -> " + finalPrice + " (multiplier: "
                    + String.format("%.2f", finalMultiplier) + "x)");
        }

        return finalPrice;
    }

    /**
     * Records that a trade was used, updating demand statistics.
     */
    public void recordTradeUsage(String profession, String tradeId) {
        // Uses are not counted while demand pricing is off, so counts build up only while it is
        // enabled.
        if (!isDemandPricingEnabled() || tradeId == null) {
            return;
        }

        // The key joins profession and tradeId with an underscore. calculateDemandMultiplier
        // builds the key the same way, so the two must stay in step.
        String demandKey = profession + "_" + tradeId;
        long currentTime = System.currentTimeMillis();

        // compute runs atomically per key on the ConcurrentHashMap, so concurrent recordings are
        // not lost. Each use replaces the record with a higher count and a fresh timestamp, so the
        // count keeps growing as long as uses arrive less than an hour apart.
        tradeDemand.compute(demandKey, (key, existing) -> {
            if (existing == null) {
                return new DemandData(1, currentTime);
            } else {
                return new DemandData(existing.usageCount + 1, currentTime);
            }
        });

        // Prevent memory issues by limiting the number of tracked trades
        if (tradeDemand.size() > MAX_DEMAND_ENTRIES) {
            cleanupOldDemandEntries();
        }
    }

    /**
     * Calculates the demand-based multiplier for a trade. Returns a multiplier
     * based on how frequently the trade has been used recently.
     */
    private double calculateDemandMultiplier(String profession, String tradeId) {
        String demandKey = profession + "_" + tradeId;
        DemandData demand = tradeDemand.get(demandKey);

        if (demand == null || isDemandExpired(demand)) {
            return normalDemandMultiplier;
        }

        int usageCount = demand.usageCount;

        // With the defaults, 7 uses is past 5 but not past 10, giving 1.15. A single use gives
        // 0.9, so a trade used once is cheaper than an untracked one at 1.0.
        if (usageCount <= lowDemandThreshold) {
            return lowDemandMultiplier;
        } else if (usageCount <= highDemandThreshold) {
            return normalDemandMultiplier;
        } else if (usageCount <= veryHighDemandThreshold) {
            return highDemandMultiplier;
        } else {
            return veryHighDemandMultiplier;
        }
    }

    /**
     * Checks if demand data has expired and should be ignored.
     */
    private boolean isDemandExpired(DemandData demand) {
        // Measured from the last use, not the first, so a trade that is used steadily never
        // expires.
        return System.currentTimeMillis() - demand.lastUpdated > DEMAND_WINDOW_MS;
    }

    /**
     * Gets the base price from a recipe: the total emerald count of its
     * ingredients, at least 1.
     */
    public int getBasePrice(MerchantRecipe recipe) {
        List<ItemStack> ingredients = recipe.getIngredients();
        int totalEmeralds = 0;

        // Only emerald stacks count, and their amounts are summed; all other ingredient types add
        // nothing.
        for (ItemStack ingredient : ingredients) {
            if (ingredient.getType() == Material.EMERALD) {
                totalEmeralds += ingredient.getAmount();
            }
        }

        // The floor of 1 keeps a recipe with no emerald ingredient from pricing at 0, which every
        // multiplier would leave at 0.
        return Math.max(1, totalEmeralds);
    }

    /**
     * Starts a periodic task to clean up old demand data.
     */
    private void startDemandCleanupTask() {
        // Run cleanup every minute (1200 ticks)
        taskScheduler.runAsyncRepeating(() -> {
            try {
                // Runs off the main thread. The ConcurrentHashMap lets this removal overlap with
                // reads and compute calls made elsewhere.
                cleanupOldDemandEntries();
            } catch (Exception e) {
                plugin.getLogger().warning("Error during demand cleanup: " + e.getMessage());
            }
        }, 1200L, 1200L);
    }

    /**
     * Cleans up expired demand entries to prevent memory leaks.
     */
    private void cleanupOldDemandEntries() {
        long currentTime = System.currentTimeMillis();
        // Uses the same one-hour rule as isDemandExpired, so every entry removed here would
        // already have read as normal demand.
        tradeDemand.entrySet().removeIf(entry -> currentTime - entry.getValue().lastUpdated > DEMAND_WINDOW_MS);

        if (plugin.getConfig().getBoolean("logging.debug_price_dynamics", false)) {
            plugin.getLogger().fine("Cleaned up demand entries. Remaining: " + tradeDemand.size());
        }
    }

    /**
     * Gets statistics about current demand levels.
     */
    public Map<String, Object> getDemandStatistics() {
        Map<String, Object> stats = new HashMap<>();
        // The total includes expired entries not yet cleaned up, while the band counts below skip
        // them, so the bands can add up to less than the total.
        stats.put("totalDemandEntries", tradeDemand.size());
        stats.put("maxDemandEntries", MAX_DEMAND_ENTRIES);
        stats.put("demandWindowMs", DEMAND_WINDOW_MS);

        // Calculate distribution
        int lowDemand = 0, normalDemand = 0, highDemand = 0, veryHighDemand = 0;
        for (DemandData demand : tradeDemand.values()) {
            if (!isDemandExpired(demand)) {
                int count = demand.usageCount;
                // Same banding as calculateDemandMultiplier; change the two together.
                if (count <= lowDemandThreshold) {
                    lowDemand++;
                } else if (count <= highDemandThreshold) {
                    normalDemand++;
                } else if (count <= veryHighDemandThreshold) {
                    highDemand++;
                } else {
                    veryHighDemand++;
                }
            }
        }

        stats.put("lowDemandTrades", lowDemand);
        stats.put("normalDemandTrades", normalDemand);
        stats.put("highDemandTrades", highDemand);
        stats.put("veryHighDemandTrades", veryHighDemand);

        return stats;
    }

    // Configuration checks
    private boolean isPriceDynamicsEnabled() {
        return settingsService.isPriceDynamicsEnabled();
    }

    private boolean isReputationPricingEnabled() {
        return settingsService.isReputationPricingEnabled();
    }

    private boolean isDemandPricingEnabled() {
        return settingsService.isDemandPricingEnabled();
    }

    /**
     * Gets the reputation service for external access.
     */
    public ReputationService getReputationService() {
        return reputationService;
    }

    /**
     * Data class for tracking trade demand.
     */
    private static class DemandData {
        /**
         * Immutable: each update replaces the whole record inside compute rather than changing it
         * in place.
         */
        final int usageCount;
        final long lastUpdated;

        DemandData(int usageCount, long lastUpdated) {
            this.usageCount = usageCount;
            this.lastUpdated = lastUpdated;
        }
    }
}
