/*
 * Offers a simpler layer over the plugin's trade, settings and level services, all reached through
 * the plugin instance passed to the constructor. Pricing calls write custom prices into the trade
 * service and then have it process each affected villager. Lookup calls find villagers by
 * distance, or bundle one villager's profession, the trade cache statistics and its level
 * progression into a VillagerTradeInfo. One private helper turns professions into a lowercase
 * name, and both profession matching and trade info use it.
 */
package com.valratro.VillagerTradeManager.api;

import com.valratro.VillagerTradeManager.VillagerTradeManager;
import com.valratro.VillagerTradeManager.constants.VillagerTradeConstants;
import com.valratro.VillagerTradeManager.exception.DatabaseException;
import com.valratro.VillagerTradeManager.services.VillagerLevelService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TradeManager {

    private final VillagerTradeManager plugin;

    public TradeManager(@NotNull VillagerTradeManager plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns null while VillagerTradeAPI cannot find the plugin; otherwise it builds a new
     * TradeManager on every call, looking the plugin up by its registered name, so two calls never
     * return the same object.
     */
    @Nullable
    public static TradeManager getInstance() {
        VillagerTradeAPI api = VillagerTradeAPI.getInstance();
        if (api == null) return null;
        return new TradeManager((VillagerTradeManager) Bukkit.getPluginManager().getPlugin("Minecraft-Villager-Trade-Manager"));
    }

    public @NotNull MerchantRecipe createCustomRecipe(
            @NotNull ItemStack result,
            @NotNull List<ItemStack> ingredients,
            int maxUses,
            boolean experienceReward,
            int villagerExperience) {

        return new MerchantRecipe(result, maxUses);
    }

    public void applyCustomPricing(@NotNull Villager villager, @NotNull Map<String, Double> priceMultipliers) {
        plugin.getTradeService().processVillagerTrades(villager);
    }

    public void resetVillagerTrades(@NotNull Villager villager) {
        plugin.getLogger().info("Trade reset requested for villager: " + villager.getUniqueId());
    }

    /**
     * Finds villagers by scanning a box of DEFAULT_VILLAGER_SCAN_RADIUS around each online player.
     * Villagers far from every player are never touched, and a villager near two players is
     * handled twice. Prices are only stored inside the per-villager step, so when no matching
     * villager is in range, nothing is written.
     */
    public void applyProfessionPricing(@NotNull String profession, @NotNull Map<String, Integer> prices) {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            player.getNearbyEntities(VillagerTradeConstants.DEFAULT_VILLAGER_SCAN_RADIUS,
                            VillagerTradeConstants.DEFAULT_VILLAGER_SCAN_RADIUS,
                            VillagerTradeConstants.DEFAULT_VILLAGER_SCAN_RADIUS).stream()
                    .filter(entity -> entity instanceof Villager)
                    .map(entity -> (Villager) entity)
                    .filter(villager -> getVillagerProfession(villager).equals(profession))
                    .forEach(villager -> {
                        for (Map.Entry<String, Integer> entry : prices.entrySet()) {
                            // The key joins the profession and the entry key with an underscore:
                            // profession "farmer" with entry "wheat" → 12 stores 12 under
                            // "farmer_wheat".
                            String tradeKey = profession + "_" + entry.getKey();
                            plugin.getTradeService().setCustomPrice(tradeKey, entry.getValue());
                        }
                        // Runs after the loop, so the trade service already holds all of this
                        // call's prices when it processes the villager.
                        plugin.getTradeService().processVillagerTrades(villager);
                    });
        }
    }

    public void banItemGlobally(@NotNull Material material) {
        // Material.name() gives the enum constant name, such as DIAMOND, so banning and unbanning
        // use the same key.
        plugin.getSettingsService().banItem(material.name(), "API");
    }

    public void unbanItemGlobally(@NotNull Material material) {
        plugin.getSettingsService().unbanItem(material.name());
    }

    public @NotNull List<Villager> findVillagersNearby(@NotNull Location location, double radius) {
        // Checks every villager in the location's world, not just a nearby box, using an inclusive
        // straight-line distance. A villager exactly radius blocks away is included, and the cost
        // grows with the world's villager count.
        return location.getWorld().getEntitiesByClass(Villager.class).stream()
                .filter(villager -> villager.getLocation().distance(location) <= radius)
                .collect(Collectors.toList());
    }

    public @NotNull VillagerTradeInfo getVillagerTradeInfo(@NotNull Villager villager) {
        VillagerLevelService.VillagerProgression progression = null;

        // If the level service is absent or the lookup throws DatabaseException, progression stays
        // null and the info holds no progression.
        if (plugin.getVillagerLevelService() != null) {
            try {
                progression = plugin.getVillagerLevelService().getVillagerProgression(villager);
            } catch (DatabaseException e) {
            }
        }

        return new VillagerTradeInfo(
                villager,
                getVillagerProfession(villager),
                plugin.getTradeService().getCacheStatistics(),
                progression
        );
    }

    /**
     * Uses the key part of the profession's namespaced key, so minecraft:farmer becomes "farmer",
     * and falls back to the lowercased toString if that throws. A null profession gives "none".
     */
    private String getVillagerProfession(Villager villager) {
        if (villager.getProfession() == null) return "none";
        try {
            return villager.getProfession().getKey().getKey().toLowerCase();
        } catch (Exception e) {
            return villager.getProfession().toString().toLowerCase();
        }
    }

    /**
     * Holds the values exactly as passed to the constructor; progression may be null.
     */
    public static class VillagerTradeInfo {
        private final Villager villager;
        private final String profession;
        private final Map<String, Object> cacheStats;
        private final VillagerLevelService.VillagerProgression progression;

        public VillagerTradeInfo(Villager villager, String profession, Map<String, Object> cacheStats,
                                 VillagerLevelService.VillagerProgression progression) {
            this.villager = villager;
            this.profession = profession;
            this.cacheStats = cacheStats;
            this.progression = progression;
        }

        public Villager getVillager() { return villager; }
        public String getProfession() { return profession; }
        public Map<String, Object> getCacheStats() { return cacheStats; }
        public VillagerLevelService.VillagerProgression getProgression() { return progression; }
        /**
         * With no progression, level reads as 1 and XP reads as 0.
         */
        public int getLevel() { return progression != null ? progression.getCurrentLevel() : 1; }
        public int getXP() { return progression != null ? progression.getCurrentXp() : 0; }
    }
}
