/*
 * Answers a player's inspect command by finding the villager they are looking at and printing its
 * profession, block position, shortened UUID and every current trade. handle turns away senders
 * that are not players, then findTargetVillager tries a spawner-first search and falls back to an
 * entity ray trace within five blocks. inspectVillager labels each trade Registry when
 * TradeRegistry recognises it, Dynamic when the dynamic trade storage knows it, or Unknown
 * otherwise. It adds a custom price from TradeService when one is stored under the
 * profession-and-trade key.
 */
package com.valratro.VillagerTradeManager.commands;

import com.valratro.VillagerTradeManager.VillagerTradeManager;
import com.valratro.VillagerTradeManager.services.DynamicTradeDetector;
import com.valratro.VillagerTradeManager.services.SimpleTradeMapper;
import com.valratro.VillagerTradeManager.services.TradeRegistry;
import com.valratro.VillagerTradeManager.services.TradeService;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.util.RayTraceResult;

/**
 * Handler for inspecting villagers to see their current trades.
 */
public class InspectVillagerCommandHandler implements CommandHandler {
    /**
     * Supplies the logger and the dynamic trade storage service used while inspecting.
     */
    private final VillagerTradeManager plugin;
    /**
     * Owner of the custom price map read for each trade that gets an ID.
     */
    private final TradeService tradeService;

    public InspectVillagerCommandHandler(VillagerTradeManager plugin, TradeService tradeService) {
        this.plugin = plugin;
        this.tradeService = tradeService;
    }

    @Override
    public boolean handle(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cThis command can only be used by players!");
            // Every branch of handle returns true, so problems are reported to the sender by
            // message rather than through the return value.
            return true;
        }

        Player player = (Player) sender;
        Villager targetVillager = findTargetVillager(player);

        if (targetVillager == null) {
            sender.sendMessage("§cNo villager found! Look directly at a villager and try again.");
            sender.sendMessage("§7Make sure you're within 5 blocks of the villager.");
            return true;
        }

        inspectVillager(player, targetVillager);
        return true;
    }

    private Villager findTargetVillager(Player player) {
        Villager targetVillager = null;

        // Check if player is looking at a spawner block first
        Block targetBlock = player.getTargetBlockExact(5);
        // When the block in the player's sight within 5 blocks is a mob spawner, the first
        // villager found within 3 blocks of it on each axis is chosen; with several nearby, the
        // iteration order of getNearbyEntities decides which one.
        if (targetBlock != null && targetBlock.getState() instanceof CreatureSpawner) {
            // If looking at a spawner, find nearby villagers
            for (Entity nearbyEntity : targetBlock.getWorld().getNearbyEntities(targetBlock.getLocation(), 3, 3, 3)) {
                if (nearbyEntity instanceof Villager) {
                    targetVillager = (Villager) nearbyEntity;
                    break;
                }
            }
        }

        // Fallback to normal villager detection
        if (targetVillager == null) {
            // Traces from the eyes along the view direction for up to 5 blocks; the filter skips
            // every non-villager entity, so another mob in between does not stop the villager from
            // being hit.
            RayTraceResult rayTrace = player.getWorld().rayTraceEntities(
                player.getEyeLocation(),
                player.getEyeLocation().getDirection(),
                5.0, // 5 block range
                entity -> entity instanceof Villager
            );

            if (rayTrace != null && rayTrace.getHitEntity() instanceof Villager) {
                targetVillager = (Villager) rayTrace.getHitEntity();
            }
        }

        return targetVillager;
    }

    private void inspectVillager(Player sender, Villager targetVillager) {
        // Get villager information
        String profession = null;
        // Any failure reading the profession is logged and leaves profession null, so the header
        // shows Unknown and every lookup below receives a null profession.
        try {
            if (targetVillager.getProfession() != null &&
                targetVillager.getProfession().getKey() != null) {
                profession = targetVillager.getProfession().getKey().getKey().toLowerCase();
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to get villager profession: " + e.getMessage());
        }

        String professionDisplay = "Unknown";
        if (profession != null) {
            professionDisplay = TradeRegistry.getProfessionDisplayName(profession);
        }

        sender.sendMessage("§6=== Villager Inspection ===");
        sender.sendMessage("§7Profession: §a" + professionDisplay);
        sender.sendMessage("§7Location: §a" + targetVillager.getLocation().getBlockX() + ", " +
                          targetVillager.getLocation().getBlockY() + ", " +
                          targetVillager.getLocation().getBlockZ());
        // Only the first 8 characters of the UUID string are shown, followed by an ellipsis.
        sender.sendMessage("§7UUID: §7" + targetVillager.getUniqueId().toString().substring(0, 8) + "...");
        sender.sendMessage("");

        // Get current trades
        List<MerchantRecipe> recipes = targetVillager.getRecipes();

        // Returning here also skips the trade count header and the closing setprice hint.
        if (recipes.isEmpty()) {
            sender.sendMessage("§7This villager has no trades available.");
            return;
        }

        sender.sendMessage("§6Current Trades (" + recipes.size() + "):");

        for (int i = 0; i < recipes.size(); i++) {
            MerchantRecipe recipe = recipes.get(i);
            ItemStack result = recipe.getResult();
            List<ItemStack> ingredients = recipe.getIngredients();

            // Try to identify the trade
            String tradeId = TradeRegistry.identifyTrade(profession, result, ingredients);
            String simpleName = null;
            String tradeType = "§cUnknown";

            if (tradeId != null) {
                tradeType = "§aRegistry";
                simpleName = SimpleTradeMapper.getSimpleName(profession, tradeId);
            } else {
                // Check if this is a known dynamic trade
                try {
                    // get() blocks this thread until the storage lookup completes; if it is
                    // interrupted or fails, the warning is logged and the trade stays Unknown with
                    // no ID or simple name.
                    DynamicTradeDetector.DetectedTrade detectedTrade =
                        plugin.getDynamicTradeStorageService().getDetectedTrade(profession, result, ingredients).get();
                    if (detectedTrade != null) {
                        tradeId = detectedTrade.getTradeId();
                        simpleName = detectedTrade.getSimpleName();
                        tradeType = "§eDynamic";
                    }
                } catch (InterruptedException | ExecutionException e) {
                    plugin.getLogger().warning("Failed to check for dynamic trade: " + e.getMessage());
                }
            }

            // Format ingredients
            StringBuilder ingredientsStr = new StringBuilder();
            for (int j = 0; j < ingredients.size(); j++) {
                if (j > 0) ingredientsStr.append(" + ");
                ItemStack ingredient = ingredients.get(j);
                // Each ingredient prints as amount then lowercased material with spaces, so 15
                // COAL and 1 EMERALD become "15 coal + 1 emerald".
                ingredientsStr.append(ingredient.getAmount()).append(" ")
                             .append(ingredient.getType().name().toLowerCase().replace("_", " "));
            }

            // Display trade information
            sender.sendMessage("§7" + (i + 1) + ". §f" + result.getAmount() + " " +
                             result.getType().name().toLowerCase().replace("_", " ") +
                             " §7← §e" + ingredientsStr.toString());

            // Display metadata
            StringBuilder metaInfo = new StringBuilder();
            metaInfo.append("     §7Type: ").append(tradeType);
            if (simpleName != null) {
                metaInfo.append(" §7| §7Simple: §a").append(simpleName);
            }
            if (tradeId != null) {
                // Uses the same key shape the price commands write, profession then underscore
                // then trade ID, for registry and dynamic IDs alike; a trade with no ID shows no
                // price.
                Integer customPrice = tradeService.getCustomPrices().get(profession + "_" + tradeId);
                if (customPrice != null) {
                    metaInfo.append(" §7| §7Price: §e").append(customPrice).append(" emeralds");
                }
            }
            sender.sendMessage(metaInfo.toString());
        }

        sender.sendMessage("");
        sender.sendMessage("§7Use §f/vtrade setprice §7to customize prices for these trades.");
    }

    @Override
    public List<String> getTabCompletions(CommandSender sender, String[] args) {
        return Collections.emptyList(); // No completions needed for inspect command
    }
}
