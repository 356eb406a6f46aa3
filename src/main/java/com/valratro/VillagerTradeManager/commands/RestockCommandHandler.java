package com.valratro.VillagerTradeManager.commands;

import com.valratro.VillagerTradeManager.VillagerTradeManager;
import com.valratro.VillagerTradeManager.services.RestockService;
import com.valratro.VillagerTradeManager.services.SettingsService;
import com.valratro.VillagerTradeManager.validation.InputValidator;
import com.valratro.VillagerTradeManager.validation.ValidationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.util.StringUtil;

/**
 * Handles the restock, restocktime, restocklimit, unlimitedrestock and instantrestock
 * subcommands. args[0] is the subcommand and args[1] its value.
 */
public class RestockCommandHandler implements CommandHandler {
    private final VillagerTradeManager plugin;
    private final SettingsService settingsService;
    private final RestockService restockService;

    public RestockCommandHandler(VillagerTradeManager plugin, SettingsService settingsService, RestockService restockService) {
        this.plugin = plugin;
        this.settingsService = settingsService;
        this.restockService = restockService;
    }

    @Override
    public boolean handle(CommandSender sender, String[] args) {
        if (args.length == 0) {
            return false;
        }

        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "restock":
                int count = restockService.restockAllVillagers();
                sender.sendMessage("§aRestocked §f" + count + " §avillagers.");
                return true;
            case "restocktime":
                return handleRestockTime(sender, args);
            case "restocklimit":
                return handleRestockLimit(sender, args);
            case "unlimitedrestock":
                return handleUnlimitedRestock(sender, args);
            case "instantrestock":
                return handleInstantRestock(sender, args);
            default:
                return false;
        }
    }

    private boolean handleRestockTime(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /vtrade restocktime <minutes>");
            return true;
        }

        ValidationResult<Integer> result = InputValidator.validateRestockMinutes(args[1]);
        if (result.isInvalid()) {
            sender.sendMessage("§c" + result.getFirstError().orElse("Invalid restock interval"));
            return true;
        }

        settingsService.setRestockIntervalMinutes(result.getValue());
        settingsService.saveSettingToDatabase("restock_interval_minutes", String.valueOf(result.getValue()));
        sender.sendMessage("§aRestock interval set to §f" + result.getValue() + " §aminutes.");
        return true;
    }

    private boolean handleRestockLimit(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /vtrade restocklimit <limit>");
            return true;
        }

        ValidationResult<Integer> result = InputValidator.validateRestockLimit(args[1]);
        if (result.isInvalid()) {
            sender.sendMessage("§c" + result.getFirstError().orElse("Invalid restock limit"));
            return true;
        }

        settingsService.setRestockLimitPerDay(result.getValue());
        settingsService.saveSettingToDatabase("restock_limit_per_day", String.valueOf(result.getValue()));
        sender.sendMessage("§aDaily restock limit set to §f" + result.getValue() + "§a.");
        return true;
    }

    private boolean handleUnlimitedRestock(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /vtrade unlimitedrestock <on|off>");
            return true;
        }

        ValidationResult<Boolean> result = InputValidator.validateBoolean(args[1], "unlimited restock");
        if (result.isInvalid()) {
            sender.sendMessage("§c" + result.getFirstError().orElse("Invalid value"));
            return true;
        }

        settingsService.setUnlimitedRestock(result.getValue());
        settingsService.saveSettingToDatabase("unlimited_restock", String.valueOf(result.getValue()));
        sender.sendMessage("§aUnlimited restock " + (result.getValue() ? "enabled" : "disabled") + "!");
        return true;
    }

    private boolean handleInstantRestock(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /vtrade instantrestock <on|off>");
            return true;
        }

        ValidationResult<Boolean> result = InputValidator.validateBoolean(args[1], "instant restock");
        if (result.isInvalid()) {
            sender.sendMessage("§c" + result.getFirstError().orElse("Invalid value"));
            return true;
        }

        settingsService.setInstantRestockEnabled(result.getValue());
        settingsService.saveSettingToDatabase("instant_restock_enabled", String.valueOf(result.getValue()));
        sender.sendMessage("§aInstant restock " + (result.getValue() ? "enabled" : "disabled") + "!");
        return true;
    }

    @Override
    public List<String> getTabCompletions(CommandSender sender, String[] args) {
        if (args.length == 2 && (args[0].equalsIgnoreCase("unlimitedrestock") || args[0].equalsIgnoreCase("instantrestock"))) {
            List<String> completions = Arrays.asList("on", "off");
            List<String> matches = new ArrayList<>();
            StringUtil.copyPartialMatches(args[1], completions, matches);
            Collections.sort(matches);
            return matches;
        }
        return Collections.emptyList();
    }
}
