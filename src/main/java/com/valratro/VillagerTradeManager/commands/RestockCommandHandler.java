/*
 * Applies the restock subcommands: "restock" refills villagers at once and reports how many, while
 * the other four check args[1], update SettingsService and persist the value under a database key.
 * These four share saveSetting, each passing a validator, a setter, a key and a message builder,
 * so the check, set, save and confirm order lives in one place. Tab completion offers on and off
 * for the two switch settings.
 */
package com.valratro.VillagerTradeManager.commands;

import com.valratro.VillagerTradeManager.services.RestockService;
import com.valratro.VillagerTradeManager.services.SettingsService;
import com.valratro.VillagerTradeManager.validation.InputValidator;
import com.valratro.VillagerTradeManager.validation.ValidationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.command.CommandSender;
import org.bukkit.util.StringUtil;

/**
 * Handles the restock, restocktime, restocklimit, unlimitedrestock and instantrestock
 * subcommands. args[0] is the subcommand and args[1] its value.
 */
public class RestockCommandHandler implements CommandHandler {
    private final SettingsService settingsService;
    private final RestockService restockService;

    public RestockCommandHandler(SettingsService settingsService, RestockService restockService) {
        this.settingsService = settingsService;
        this.restockService = restockService;
    }

    @Override
    public boolean handle(CommandSender sender, String[] args) {
        // With no subcommand the result is false, the same as for an unknown one.
        if (args.length == 0) {
            return false;
        }

        // Lower-cased, so "RestockTime" matches the same case as "restocktime".
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "restock":
                // The count is the number returned by the restock call and is shown to the sender
                // as is.
                int count = restockService.restockAllVillagers();
                sender.sendMessage("§aRestocked §f" + count + " §avillagers.");
                return true;
            case "restocktime":
                // Setting how often villagers restock also switches automatic (custom) restock on.
                return saveSetting(sender, args, "restocktime <minutes>", InputValidator::validateRestockMinutes,
                    minutes -> {
                        // The setter sets the interval, turns custom restock on and saves that
                        // flag itself; saveSetting then stores the interval, so "/vtrade
                        // restocktime 30" leaves restock_interval_minutes at 30 and
                        // custom_restock_enabled at true.
                        settingsService.setRestockIntervalMinutes(minutes);
                        settingsService.setCustomRestockEnabled(true);
                        settingsService.saveSettingToDatabase("custom_restock_enabled", "true");
                    }, "restock_interval_minutes",
                    value -> "Restock interval set to §f" + value + " §aminutes. Automatic restock is on.");
            case "restocklimit":
                // The limit's setter is used as is; its range comes from validateRestockLimit.
                return saveSetting(sender, args, "restocklimit <limit>", InputValidator::validateRestockLimit,
                    settingsService::setRestockLimitPerDay, "restock_limit_per_day",
                    value -> "Daily restock limit set to §f" + value + "§a.");
            case "unlimitedrestock":
                // The label passed to validateBoolean names the setting in its error text, and the
                // confirmation shows enabled or disabled from the parsed value.
                return saveSetting(sender, args, "unlimitedrestock <on|off>",
                    value -> InputValidator.validateBoolean(value, "unlimited restock"),
                    settingsService::setUnlimitedRestock, "unlimited_restock",
                    value -> "Unlimited restock " + (value ? "enabled" : "disabled") + "!");
            case "instantrestock":
                return saveSetting(sender, args, "instantrestock <on|off>",
                    value -> InputValidator.validateBoolean(value, "instant restock"),
                    settingsService::setInstantRestockEnabled, "instant_restock_enabled",
                    value -> "Instant restock " + (value ? "enabled" : "disabled") + "!");
            default:
                // Subcommands this handler does not know return false.
                return false;
        }
    }

    /**
     * Checks args[1] with the validator; a valid value is set, saved under its settings key and
     * confirmed, an invalid one gets the validator's first error and nothing is saved.
     */
    private <T> boolean saveSetting(CommandSender sender, String[] args, String usage,
            Function<String, ValidationResult<T>> validator, Consumer<T> setter, String settingKey,
            Function<T, String> confirmation) {
        // A missing value sends the usage line and returns true, so no second usage message
        // follows.
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /vtrade " + usage);
            return true;
        }

        // Only args[1] is read; any further arguments are ignored.
        ValidationResult<T> result = validator.apply(args[1]);
        if (result.isInvalid()) {
            // The error is optional, so "Invalid value" is shown when the validator gave no
            // message.
            sender.sendMessage("§c" + result.getFirstError().orElse("Invalid value"));
            return true;
        }

        // The value is set in memory before it is saved, and stored as its string form, e.g. 30 as
        // "30" and true as "true".
        setter.accept(result.getValue());
        settingsService.saveSettingToDatabase(settingKey, String.valueOf(result.getValue()));
        sender.sendMessage("§a" + confirmation.apply(result.getValue()));
        return true;
    }

    @Override
    public List<String> getTabCompletions(CommandSender sender, String[] args) {
        // Only the second argument of the two switch commands completes; "o" gives off and on,
        // "of" gives only off.
        if (args.length == 2 && (args[0].equalsIgnoreCase("unlimitedrestock") || args[0].equalsIgnoreCase("instantrestock"))) {
            List<String> completions = Arrays.asList("on", "off");
            List<String> matches = new ArrayList<>();
            StringUtil.copyPartialMatches(args[1], completions, matches);
            Collections.sort(matches);
            return matches;
        }
        // Every other position or subcommand gets no suggestions.
        return Collections.emptyList();
    }
}
