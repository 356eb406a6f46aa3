/*
 * Prints a trade analysis in two sections: counts of detected trades from the dynamic trade
 * storage service, then custom prices from the trade service tallied by profession. The first
 * section waits on a returned future. If that future fails, the error text is shown and the
 * custom-pricing section still prints. Both sections sort professions by count, highest first, and
 * show their names through TradeRegistry. Tab completion offers nothing.
 */
package com.valratro.VillagerTradeManager.commands;

import com.valratro.VillagerTradeManager.VillagerTradeManager;
import com.valratro.VillagerTradeManager.services.TradeRegistry;
import com.valratro.VillagerTradeManager.services.TradeService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.bukkit.command.CommandSender;

public class AnalyzeTradesCommandHandler implements CommandHandler {
    private final VillagerTradeManager plugin;
    private final TradeService tradeService;

    public AnalyzeTradesCommandHandler(VillagerTradeManager plugin, TradeService tradeService) {
        this.plugin = plugin;
        this.tradeService = tradeService;
    }

    @Override
    public boolean handle(CommandSender sender, String[] args) {
        sender.sendMessage("§6=== Trade Analysis ===");

        // Get dynamic trade statistics
        try {
            // Calling get() blocks the calling thread until the statistics future completes. The
            // map is read as a total entry alongside one count per profession key.
            Map<String, Integer> stats = plugin.getDynamicTradeStorageService().getTradeStatistics().get();

            sender.sendMessage("§7Dynamic Trade Detection:");
            sender.sendMessage("  §7Total Detected Trades: §a" + stats.getOrDefault("total", 0));
            sender.sendMessage("  §7Active Trades: §a" + stats.getOrDefault("total", 0));
            // Counts every key except total, so {total=12, farmer=7, librarian=5} gives 2.
            sender.sendMessage("  §7Unique Trade Types: §a" + (stats.containsKey("total") ? stats.size() - 1 : stats.size()));
            sender.sendMessage("  §7Last Detection: §aReal-time");

            if (!stats.isEmpty()) {
                sender.sendMessage("");
                sender.sendMessage("§7Trades by Profession:");
                // Leaves out the total entry and sorts the remaining entries by count, descending,
                // before printing them.
                stats.entrySet().stream()
                    .filter(entry -> !entry.getKey().equals("total"))
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .forEach(entry -> {
                        String professionDisplay = TradeRegistry.getProfessionDisplayName(entry.getKey());
                        sender.sendMessage("  §7" + professionDisplay + ": §a" + entry.getValue());
                    });
            }

        } catch (InterruptedException | ExecutionException e) {
            // Catching here lets the custom-pricing section below run even when the statistics
            // lookup fails.
            sender.sendMessage("§cFailed to retrieve trade statistics: " + e.getMessage());
        }

        // Show custom pricing info
        Map<String, Integer> customPrices = tradeService.getCustomPrices();
        sender.sendMessage("");
        sender.sendMessage("§7Custom Pricing:");
        sender.sendMessage("  §7Total Custom Prices: §a" + customPrices.size());

        if (!customPrices.isEmpty()) {
            // Group custom prices by profession
            Map<String, Integer> professionPrices = new HashMap<>();
            for (String key : customPrices.keySet()) {
                // The profession is the part of the key before the first underscore, so
                // librarian_enchanted_book counts toward librarian; a key with no underscore
                // counts as itself.
                String profession = key.split("_")[0];
                professionPrices.put(profession, professionPrices.getOrDefault(profession, 0) + 1);
            }

            sender.sendMessage("  §7Prices by Profession:");
            professionPrices.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .forEach(entry -> {
                    String professionDisplay = TradeRegistry.getProfessionDisplayName(entry.getKey());
                    sender.sendMessage("    §7" + professionDisplay + ": §a" + entry.getValue());
                });
        }

        return true;
    }

    @Override
    public List<String> getTabCompletions(CommandSender sender, String[] args) {
        // Returning an empty list rather than null means no suggestions are offered at any
        // argument position.
        return Collections.emptyList();
    }
}
