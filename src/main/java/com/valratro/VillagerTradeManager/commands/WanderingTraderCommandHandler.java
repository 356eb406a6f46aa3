/*
 * Parses and checks the arguments for the wanderer subcommand and passes the results to
 * WanderingTraderService, which stores and reports the trades. handle removes the leading
 * "wanderer" and then the sub-subcommand, so each handler sees only its own arguments. Tab
 * completion works on the unshifted array, so it counts positions differently. Item names go
 * through Material.matchMaterial and are stored as the enum name, so the case of the input does
 * not create separate entries. A DatabaseException from the service is shown to the sender and
 * logged as severe; an IllegalArgumentException from addTrade is only shown.
 */
package com.valratro.VillagerTradeManager.commands;

import com.valratro.VillagerTradeManager.VillagerTradeManager;
import com.valratro.VillagerTradeManager.constants.VillagerTradeConstants;
import com.valratro.VillagerTradeManager.exception.DatabaseException;
import com.valratro.VillagerTradeManager.model.CustomTradeDefinition;
import com.valratro.VillagerTradeManager.services.WanderingTraderService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.util.StringUtil;

/**
 * Handles wandering trader commands for managing custom trades.
 * 
 * <p>
 * This handler provides commands to add, remove, list, and clear custom
 * trades
 * for wandering traders. Custom trades override or supplement the vanilla trade
 * pool.
 * </p>
 * 
 * <p>
 * Command structure:
 * </p>
 * <ul>
 * <li>/vtrade wanderer add [item] [quantity] [price]</li>
 * <li>/vtrade wanderer list</li>
 * <li>/vtrade wanderer remove [item]</li>
 * <li>/vtrade wanderer clear</li>
 * </ul>
 * 
 * @see WanderingTraderService
 */
public class WanderingTraderCommandHandler implements CommandHandler {

    private final VillagerTradeManager plugin;
    private final WanderingTraderService wanderingTraderService;

    public WanderingTraderCommandHandler(VillagerTradeManager plugin,
            WanderingTraderService wanderingTraderService) {
        this.plugin = plugin;
        this.wanderingTraderService = wanderingTraderService;
    }

    @Override
    public boolean handle(CommandSender sender, String[] args) {
        // Every path that returns gives true, so bad input is answered with this class's own usage
        // text and never with a false result.
        if (args.length == 0 || !args[0].equalsIgnoreCase("wanderer")) {
            sendUsage(sender);
            return true;
        }

        // Remove "wanderer" from args
        String[] subArgs = Arrays.copyOfRange(args, 1, args.length);

        if (subArgs.length == 0) {
            sendUsage(sender);
            return true;
        }

        // For "/vtrade wanderer add diamond 5 32", args is [wanderer, add, diamond, 5, 32].
        // subArgs is [add, diamond, 5, 32], and handleAdd receives [diamond, 5, 32].
        String subCommand = subArgs[0].toLowerCase();

        switch (subCommand) {
            case "add":
                return handleAdd(sender, Arrays.copyOfRange(subArgs, 1, subArgs.length));
            case "list":
                return handleList(sender);
            case "remove":
                return handleRemove(sender, Arrays.copyOfRange(subArgs, 1, subArgs.length));
            case "clear":
                return handleClear(sender);
            default:
                sendUsage(sender);
                return true;
        }
    }

    @Override
    public List<String> getTabCompletions(CommandSender sender, String[] args) {
        if (args.length == 0) {
            return Collections.emptyList();
        }

        // If first arg isn't "wanderer", don't provide completions
        if (!args[0].equalsIgnoreCase("wanderer")) {
            return Collections.emptyList();
        }

        // Get the prefix (last argument being typed)
        String prefix = args.length > 1 ? args[args.length - 1] : "";

        // Handle "/vtrade wanderer" completion (args.length == 1 or 2)
        if (args.length == 1 || args.length == 2) {
            // The prefix is the word being typed. With only "wanderer" present the prefix is
            // empty, so all four subcommands are offered.
            return getSubcommandCompletions(prefix);
        }

        // Positions here count from "wanderer" at index 0: length 3 means the item is being typed,
        // 4 the quantity and 5 the price. The quantity and price lists are fixed suggestions and
        // are not filtered by the prefix.
        String subCmd = args[1].toLowerCase();

        if (subCmd.equals("add")) {
            if (args.length == 3) {
                return getItemCompletions(prefix);
            } else if (args.length == 4) {
                return Arrays.asList("1", "5", "10", "16", "32", "64");
            } else if (args.length == 5) {
                return Arrays.asList("1", "5", "10", "15", "20", "25", "30", "35", "40", "45", "50", "64");
            }
        } else if (subCmd.equals("remove")) {
            if (args.length == 3) {
                return getExistingItemCompletions(prefix);
            }
        }

        return Collections.emptyList();
    }

    /**
     * Handle add subcommand.
     */
    private boolean handleAdd(CommandSender sender, String[] args) {
        // Needs item, quantity and price at indices 0 to 2; any further arguments are ignored.
        if (args.length < 3) {
            sender.sendMessage("§cUsage: /vtrade wanderer add <item> <quantity> <price>");
            sender.sendMessage("§7Example: /vtrade wanderer add diamond 5 32");
            return true;
        }

        String itemName = args[0];
        String quantityStr = args[1];
        String priceStr = args[2];

        // Validate item
        Material material = Material.matchMaterial(itemName);
        // matchMaterial ignores case, so diamond and DIAMOND resolve to the same Material. An
        // unknown name gives null and stops here, before either number is parsed.
        if (material == null) {
            sender.sendMessage("§cInvalid item: " + itemName);
            sender.sendMessage("§7Use tab completion to see valid items");
            return true;
        }

        // Validate quantity
        int quantity;
        try {
            quantity = Integer.parseInt(quantityStr);
            // Accepts 1 through 64 inclusive. 0 and 65 are rejected, and a non-integer such as
            // "5.5" goes to the catch.
            if (quantity <= 0 || quantity > 64) {
                sender.sendMessage("§cQuantity must be between 1 and 64");
                return true;
            }
        } catch (NumberFormatException e) {
            sender.sendMessage("§cInvalid quantity: " + quantityStr);
            return true;
        }

        // Validate price
        int price;
        try {
            price = Integer.parseInt(priceStr);
            // Accepts 1 up to VillagerTradeConstants.MAX_EMERALD_COST inclusive.
            if (price <= 0 || price > VillagerTradeConstants.MAX_EMERALD_COST) {
                sender.sendMessage("§cPrice must be between 1 and 64 emeralds");
                return true;
            }
        } catch (NumberFormatException e) {
            sender.sendMessage("§cInvalid price: " + priceStr);
            return true;
        }

        // Add the trade
        try {
            // The trade is keyed by material.name(), the uppercase enum constant name, so list and
            // remove later see that form whatever the user typed.
            wanderingTraderService.addTrade(material.name(), quantity, price);
            sender.sendMessage("§aAdded wandering trader trade: §f" + quantity + "x "
                    + material.name() + " §afor §e" + price + " emeralds");
            sender.sendMessage("§7This trade will apply to all future wandering traders");
        } catch (DatabaseException e) {
            sender.sendMessage("§cFailed to add trade: " + e.getMessage());
            plugin.getLogger().severe("Failed to add wandering trader trade: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            sender.sendMessage("§c" + e.getMessage());
        }

        return true;
    }

    /**
     * Handle list subcommand.
     */
    private boolean handleList(CommandSender sender) {
        // getAllTrades is called outside any try block. An empty collection prints the hint and
        // returns before the settings summary.
        Collection<CustomTradeDefinition> trades = wanderingTraderService.getAllTrades();

        if (trades.isEmpty()) {
            sender.sendMessage("§7No custom wandering trader trades defined");
            sender.sendMessage("§7Use §f/vtrade wanderer add <item> <quantity> <price> §7to add a trade");
            return true;
        }

        sender.sendMessage("§6Wandering Trader Custom Trades §7(" + trades.size() + "):");

        for (CustomTradeDefinition trade : trades) {
            sender.sendMessage("  §a" + trade.getQuantity() + "x " + trade.getItemType() +
                    " §7for §e" + trade.getEmeraldCost() + " emeralds");
        }

        sender.sendMessage("");
        // After the trades, shows the service's replace-vanilla flag and its maximum number of
        // custom trades.
        sender.sendMessage("§7Replace vanilla trades: " +
                (wanderingTraderService.isReplaceVanillaTrades() ? "§aYes" : "§cNo"));
        sender.sendMessage("§7Max custom trades: §f" + wanderingTraderService.getMaxCustomTrades());

        return true;
    }

    /**
     * Handle remove subcommand.
     */
    private boolean handleRemove(CommandSender sender, String[] args) {
        if (args.length < 1) {
            sender.sendMessage("§cUsage: /vtrade wanderer remove <item>");
            sender.sendMessage("§7Example: /vtrade wanderer remove diamond");
            return true;
        }

        String itemName = args[0];
        Material material = Material.matchMaterial(itemName);
        if (material == null) {
            sender.sendMessage("§cInvalid item: " + itemName);
            return true;
        }

        try {
            // The boolean from removeTrade decides the message: true reports the removal, false
            // says no trade existed for this material.
            boolean removed = wanderingTraderService.removeTrade(material.name());
            if (removed) {
                sender.sendMessage("§aRemoved all trades for: §f" + material.name());
            } else {
                sender.sendMessage("§7No trades found for: §f" + material.name());
            }
        } catch (DatabaseException e) {
            sender.sendMessage("§cFailed to remove trade: " + e.getMessage());
            plugin.getLogger().severe("Failed to remove wandering trader trade: " + e.getMessage());
        }

        return true;
    }

    /**
     * Handle clear subcommand.
     */
    private boolean handleClear(CommandSender sender) {
        try {
            // The returned count picks the message: above zero reports how many were removed, and
            // zero says there was nothing to clear.
            int count = wanderingTraderService.clearAllTrades();
            if (count > 0) {
                sender.sendMessage("§aCleared " + count + " wandering trader trade(s)");
            } else {
                sender.sendMessage("§7No trades to clear");
            }
        } catch (DatabaseException e) {
            sender.sendMessage("§cFailed to clear trades: " + e.getMessage());
            plugin.getLogger().severe("Failed to clear wandering trader trades: " + e.getMessage());
        }

        return true;
    }

    /**
     * Send usage information.
     */
    private void sendUsage(CommandSender sender) {
        sender.sendMessage("§6Wandering Trader Commands:");
        sender.sendMessage("  §e/vtrade wanderer add <item> <quantity> <price> §7- Add custom trade");
        sender.sendMessage("  §e/vtrade wanderer list §7- List all custom trades");
        sender.sendMessage("  §e/vtrade wanderer remove <item> §7- Remove trades for an item");
        sender.sendMessage("  §e/vtrade wanderer clear §7- Remove all custom trades");
        sender.sendMessage("");
        sender.sendMessage("§7Examples:");
        sender.sendMessage("  §f/vtrade wanderer add diamond 5 32");
        sender.sendMessage("  §f/vtrade wanderer add enchanted_book 1 45");
    }

    private List<String> getSubcommandCompletions(String prefix) {
        List<String> subcommands = Arrays.asList("add", "list", "remove", "clear");
        List<String> matches = new ArrayList<>();
        StringUtil.copyPartialMatches(prefix, subcommands, matches);
        Collections.sort(matches);
        return matches;
    }

    /**
     * Offers only materials for which isItem is true, lowercased to match typed input;
     * matchMaterial accepts these names back. The matches are sorted before the cap, so the
     * alphabetically first ones are kept, and the list is cut to TAB_COMPLETION_LIMIT with
     * subList.
     */
    private List<String> getItemCompletions(String prefix) {
        // Get all materials that are items
        List<String> materials = Arrays.stream(Material.values())
                .filter(Material::isItem)
                .map(m -> m.name().toLowerCase())
                .collect(Collectors.toList());

        List<String> matches = new ArrayList<>();
        StringUtil.copyPartialMatches(prefix, materials, matches);
        Collections.sort(matches);

        // Limit to first 50 matches
        return matches.size() > VillagerTradeConstants.TAB_COMPLETION_LIMIT
                ? matches.subList(0, VillagerTradeConstants.TAB_COMPLETION_LIMIT) : matches;
    }

    /**
     * Takes suggestions from the stored trades instead of all materials. Stored names are
     * lowercased and duplicates dropped, so an item with several trades appears once.
     */
    private List<String> getExistingItemCompletions(String prefix) {
        Collection<CustomTradeDefinition> trades = wanderingTraderService.getAllTrades();

        List<String> existingItems = trades.stream()
                .map(t -> t.getItemType().toLowerCase())
                .distinct()
                .collect(Collectors.toList());

        List<String> matches = new ArrayList<>();
        StringUtil.copyPartialMatches(prefix, existingItems, matches);
        Collections.sort(matches);

        return matches;
    }
}
