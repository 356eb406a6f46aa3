/*
 * Handles the admin subcommands on, off, status and memory: handle lowercases the first argument
 * and sends it to one private method per word, each of which replies to the sender with §
 * colour-coded chat lines and returns true. The on and off commands flip the trade service's
 * enabled flag and save the same value under the trade_management_enabled setting. The status
 * command reads from the trade, restock and settings services and from the plugin's platform and
 * scheduler. The memory command prints cache sizes and JVM heap figures. Tab completion offers the
 * four subcommand words for the first argument only.
 */
package com.valratro.VillagerTradeManager.commands;

import com.valratro.VillagerTradeManager.VillagerTradeManager;
import com.valratro.VillagerTradeManager.services.RestockService;
import com.valratro.VillagerTradeManager.services.SettingsService;
import com.valratro.VillagerTradeManager.services.TradeService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.util.StringUtil;

/**
 * Keeps only the plugin and the three services given at construction, so no state carries over
 * from one command to the next.
 */
public class AdminCommandHandler implements CommandHandler {
    private final VillagerTradeManager plugin;
    private final TradeService tradeService;
    private final RestockService restockService;
    private final SettingsService settingsService;

    public AdminCommandHandler(VillagerTradeManager plugin, TradeService tradeService, RestockService restockService, SettingsService settingsService) {
        this.plugin = plugin;
        this.tradeService = tradeService;
        this.restockService = restockService;
        this.settingsService = settingsService;
    }

    @Override
    public boolean handle(CommandSender sender, String[] args) {
        // With no subcommand, or with an unknown one at the default branch, this returns false so
        // the caller sees the command as not handled.
        if (args.length == 0) {
            return false;
        }

        // Lowercasing makes the subcommand case-insensitive, so STATUS and status both reach the
        // status branch.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "on":
                return handleOnCommand(sender);
            case "off":
                return handleOffCommand(sender);
            case "status":
                return handleStatusCommand(sender);
            case "memory":
                // Drops the subcommand word so the memory handler sees only what follows it; for
                // the word memory alone this is an empty array.
                return handleMemoryCommand(sender, Arrays.copyOfRange(args, 1, args.length));
            default:
                return false;
        }
    }

    @Override
    public List<String> getTabCompletions(CommandSender sender, String[] args) {
        // Only the first argument is completed, matching by prefix while ignoring case. For
        // example, o gives [off, on], and an empty prefix gives all four, sorted as memory, off,
        // on, status.
        if (args.length == 1) {
            List<String> completions = Arrays.asList("on", "off", "status", "memory");
            List<String> matches = new ArrayList<>();
            StringUtil.copyPartialMatches(args[0], completions, matches);
            Collections.sort(matches);
            return matches;
        }
        // Null asks for the default completion behaviour described on the CommandHandler
        // interface.
        return null;
    }

    private boolean handleOnCommand(CommandSender sender) {
        // Checking first means a repeated on command neither sets nor saves the flag again; it
        // only tells the sender that management is already active.
        if (tradeService.isTradeManagementEnabled()) {
            sender.sendMessage("§cVillager trade management is already active!");
            return true;
        }

        // The service flag changes first, and the same value is then saved as the string true, so
        // the live flag and the stored setting agree.
        tradeService.setTradeManagementEnabled(true);
        settingsService.saveSettingToDatabase("trade_management_enabled", "true");
        sender.sendMessage("§aVillager trade management activated!");
        return true;
    }

    private boolean handleOffCommand(CommandSender sender) {
        // Mirrors the on check: a repeated off only reports that management is already inactive.
        if (!tradeService.isTradeManagementEnabled()) {
            sender.sendMessage("§cVillager trade management is already inactive!");
            return true;
        }

        tradeService.setTradeManagementEnabled(false);
        settingsService.saveSettingToDatabase("trade_management_enabled", "false");
        sender.sendMessage("§aVillager trade management deactivated!");
        return true;
    }

    private boolean handleStatusCommand(CommandSender sender) {
        // Each line reads the services' values when the command runs, so two status calls can
        // differ if settings changed in between.
        sender.sendMessage("§7Villager trade management is currently: " + (tradeService.isTradeManagementEnabled() ? "§aActive" : "§cInactive"));
        sender.sendMessage("§7Dynamic Trade Detection: §aEnabled §7(All villager trades supported)");

        sender.sendMessage("§7Custom prices:");

        // Custom prices are keyed by an internal trade key; each key is printed through
        // convertToUserFriendlyFormat beside its emerald amount.
        if (tradeService.getCustomPrices().isEmpty()) {
            sender.sendMessage("  §7No custom prices set");
        } else {
            for (Map.Entry<String, Integer> entry : tradeService.getCustomPrices().entrySet()) {
                String userFriendlyKey = tradeService.convertToUserFriendlyFormat(entry.getKey());
                sender.sendMessage("  §7" + userFriendlyKey + ": §a" + entry.getValue() + " §7emeralds");
            }
        }

        // Show restock settings
        sender.sendMessage("§7Restock Settings:");
        sender.sendMessage("  §7Custom Restock: " + (restockService.isCustomRestockEnabled() ? "§aEnabled" : "§cDisabled"));
        sender.sendMessage("  §7Restock Interval: §a" + restockService.getRestockIntervalMinutes() + " §7minutes");
        sender.sendMessage("  §7Restock Limit: §a" + restockService.getRestockLimitPerDay() + " §7per day");
        sender.sendMessage("  §7Unlimited Restock: " + (restockService.isUnlimitedRestock() ? "§aEnabled" : "§cDisabled"));
        sender.sendMessage("  §7Instant Restock: " + (restockService.isInstantRestockEnabled() ? "§aEnabled" : "§cDisabled"));

        // Show banned items information
        sender.sendMessage("§7Banned Items:");
        // The count line prints even for an empty list, showing 0. Item names are lowercased only
        // for display.
        List<String> bannedItems = settingsService.getAllBannedItems();
        sender.sendMessage("  §7Total Banned Items: §c" + bannedItems.size());
        if (!bannedItems.isEmpty()) {
            sender.sendMessage("  §7Banned item types:");
            for (String itemType : bannedItems) {
                sender.sendMessage("    §7- §c" + itemType.toLowerCase());
            }
        }

        // Show platform and scheduler info
        sender.sendMessage("§7Platform Info:");
        // The platform and scheduler names come from the plugin itself rather than from the
        // injected services.
        sender.sendMessage("  §7Platform: §a" + plugin.getPlatformService().getDetectedPlatform());
        sender.sendMessage("  §7Scheduler: §a" + plugin.getTaskScheduler().getSchedulerName());

        return true;
    }

    private boolean handleMemoryCommand(CommandSender sender, String[] args) {
        // This is the only subcommand here that checks the villagertrade.admin permission itself.
        // Without that permission the sender gets a denial, and true is still returned because the
        // command counts as handled.
        if (!sender.hasPermission("villagertrade.admin")) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }

        // Show trade service cache statistics
        sender.sendMessage("§6=== Memory Usage Statistics ===");

        // Both statistics maps are read by fixed string keys; a key the service does not supply
        // prints as the text null through string concatenation.
        Map<String, Object> tradeStats = tradeService.getCacheStatistics();
        Map<String, Object> restockStats = restockService.getCacheStatistics();

        sender.sendMessage("§7Trade Service Caches:");
        sender.sendMessage("  §7Villager Cache: §a" + tradeStats.get("villagerCacheSize") + " §7/ §c" + tradeStats.get("villagerCacheMax"));
        sender.sendMessage("  §7Player Cache: §a" + tradeStats.get("playerCacheSize") + " §7/ §c" + tradeStats.get("playerCacheMax"));
        sender.sendMessage("  §7Detected Trade Cache: §a" + tradeStats.get("detectedTradeCacheSize") + " §7/ §c" + tradeStats.get("detectedTradeCacheMax"));
        sender.sendMessage("  §7Custom Prices: §a" + tradeStats.get("customPricesSize") + " §7/ §c" + tradeStats.get("customPricesMax"));

        sender.sendMessage("§7Restock Service Caches:");
        sender.sendMessage("  §7Restock Data Cache: §a" + restockStats.get("restockCacheSize") + " §7/ §c" + restockStats.get("restockCacheMax"));

        // Show JVM memory usage
        Runtime runtime = Runtime.getRuntime();
        // Used heap is total allocated minus free. Each figure is divided by 1024 twice using
        // integer division, which truncates to whole mebibytes: total 536,870,912 and free
        // 209,715,200 bytes give 312 used of 512 total.
        long usedMemory = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024;
        long maxMemory = runtime.maxMemory() / 1024 / 1024;
        long freeMemory = runtime.freeMemory() / 1024 / 1024;
        long totalMemory = runtime.totalMemory() / 1024 / 1024;

        sender.sendMessage("§7JVM Memory Usage:");
        sender.sendMessage("  §7Used: §a" + usedMemory + "MB §7/ Total: §e" + totalMemory + "MB §7/ Max: §c" + maxMemory + "MB");
        sender.sendMessage("  §7Free: §a" + freeMemory + "MB");

        sender.sendMessage("§7Use §f/memory gc §7if you want to force garbage collection (admin only).");

        return true;
    }
}
