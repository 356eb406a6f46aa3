/*
 * Reads and writes the boolean setting dynamic_trade_detection_enabled through SettingsService;
 * args[0] holds the subcommand word and args[1] the action. "on" and "off" store the strings
 * "true" and "false", "status" reads the value back, and every path returns true.
 */
package com.valratro.VillagerTradeManager.commands;

import com.valratro.VillagerTradeManager.services.SettingsService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.util.StringUtil;

public class TradeDetectionCommandHandler implements CommandHandler {

    private final SettingsService settingsService;

    public TradeDetectionCommandHandler(SettingsService settingsService) {
        this.settingsService = settingsService;
    }

    @Override
    public boolean handle(CommandSender sender, String[] args) {
        // When no action is given, the usage line is printed together with the current status, so
        // the command still reports the state.
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /vtrade tradedetection <on|off|status>");
            boolean isEnabled = settingsService.getBooleanSetting("dynamic_trade_detection_enabled");
            sender.sendMessage("§7Current status: " + (isEnabled ? "§aEnabled" : "§cDisabled"));
            return true;
        }

        // Lowercased, so ON, On and on all select the same branch; any other word gets an error
        // message and nothing is saved.
        String action = args[1].toLowerCase();

        if (action.equals("on")) {
            settingsService.saveSettingToDatabase("dynamic_trade_detection_enabled", "true");
            sender.sendMessage("§aDynamic trade detection enabled!");
        } else if (action.equals("off")) {
            settingsService.saveSettingToDatabase("dynamic_trade_detection_enabled", "false");
            sender.sendMessage("§aDynamic trade detection disabled!");
        } else if (action.equals("status")) {
            boolean isEnabled = settingsService.getBooleanSetting("dynamic_trade_detection_enabled");
            sender.sendMessage("§7Dynamic trade detection is currently: "
                    + (isEnabled ? "§aEnabled" : "§cDisabled"));
        } else {
            sender.sendMessage("§cInvalid action! Use 'on', 'off', or 'status'.");
        }

        return true;
    }

    @Override
    public List<String> getTabCompletions(CommandSender sender, String[] args) {
        // Suggests on, off and status only while the action in args[1] is being typed, filtered by
        // what has been typed so far.
        if (args.length == 2) {
            List<String> completions = Arrays.asList("on", "off", "status");
            List<String> matches = new ArrayList<>();
            StringUtil.copyPartialMatches(args[1], completions, matches);
            Collections.sort(matches);
            return matches;
        }
        return Collections.emptyList();
    }
}
