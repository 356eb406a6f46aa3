/*
 * Runs the price subcommands setprice, listtrades and resetprice and supplies their tab
 * completions. handle lowercases the first argument, drops it, and passes the rest to one
 * subcommand method; setprice then picks a simple, legacy or universal form by argument count and
 * by whether the first argument is a profession. Every write goes into the custom price map from
 * TradeService, keyed either profession_tradeId or enchanted_book_enchant_level, and is followed
 * by saveCustomPricesToFile on the plugin's prices file. Inputs are checked by InputValidator,
 * while names, IDs and descriptions come from TradeRegistry and SimpleTradeMapper.
 */
package com.valratro.VillagerTradeManager.commands;

import com.valratro.VillagerTradeManager.VillagerTradeManager;
import com.valratro.VillagerTradeManager.exception.DatabaseException;
import com.valratro.VillagerTradeManager.services.SimpleTradeMapper;
import com.valratro.VillagerTradeManager.services.TradeRegistry;
import com.valratro.VillagerTradeManager.services.TradeService;
import com.valratro.VillagerTradeManager.validation.InputValidator;
import com.valratro.VillagerTradeManager.validation.ValidationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;
import org.bukkit.util.StringUtil;

/**
 * Handler for price management commands (setprice, listtrades, resetprice).
 * Handles the unified price system using SimpleTradeMapper.
 */
public class PriceCommandHandler implements CommandHandler {
    /**
     * Provides the prices file path passed to each save and the logger used for save failures.
     */
    private final VillagerTradeManager plugin;
    /**
     * Holds the custom price map every subcommand reads or writes, and performs the save to file.
     */
    private final TradeService tradeService;

    public PriceCommandHandler(VillagerTradeManager plugin, TradeService tradeService) {
        this.plugin = plugin;
        this.tradeService = tradeService;
    }

    @Override
    public boolean handle(CommandSender sender, String[] args) {
        // handle returns false only here and for an unknown subcommand; every subcommand method
        // returns true on all of its paths, including validation failures.
        if (args.length == 0) {
            // No subcommand given
            return false;
        }

        // Lowercasing makes subcommands case-insensitive, and the copy drops the subcommand, so
        // ["SetPrice","armorer","diamond_leggings","30"] reaches the handler as
        // ["armorer","diamond_leggings","30"].
        String subCommand = args[0].toLowerCase();
        String[] subArgs = Arrays.copyOfRange(args, 1, args.length);

        switch (subCommand) {
            case "setprice":
                return handleSetPriceCommand(sender, subArgs);
            case "listtrades":
                return handleListTradesCommand(sender, subArgs);
            case "resetprice":
                return handleResetPriceCommand(sender, subArgs);
            default:
                // Unknown subcommand
                return false;
        }
    }

    @Override
    public List<String> getTabCompletions(CommandSender sender, String[] args) {
        // With no arguments the prefix is empty, which copyPartialMatches treats as matching every
        // profession display name.
        if (args.length == 0) {
            return getProfessionCompletions("");
        } else if (args.length == 1) {
            return getProfessionCompletions(args[0]);
        } else if (args.length == 2) {
            // Try to understand the first argument to provide better completions
            String potentialProfession = args[0].toLowerCase();
            // A first argument that is itself a lowercase profession key gets trade names for the
            // second position, e.g. "armorer d" offers armorer simple names starting with d;
            // otherwise one of the three subcommand names gets professions.
            if (TradeRegistry.isValidProfession(potentialProfession)) {
                // First argument is a profession, suggest trades for that profession
                return getTradeCompletions(potentialProfession, args[1]);
            } else if (args[0].equalsIgnoreCase("setprice") ||
                       args[0].equalsIgnoreCase("listtrades") ||
                       args[0].equalsIgnoreCase("resetprice")) {
                // Commands that expect profession as second argument
                return getProfessionCompletions(args[1]);
            }
        } else if (args.length == 3) {
            // Third arg: context-dependent completions
            if (args[0].equalsIgnoreCase("setprice") || args[0].equalsIgnoreCase("resetprice")) {
                // Trade completions for those commands that take trade as third parameter
                String profession = args[1].toLowerCase();
                // For setprice and resetprice the third argument is a trade of the profession
                // typed second, so "setprice armorer dia" offers armorer simple names starting
                // with dia; listtrades falls through to the null at the end.
                return getTradeCompletions(profession, args[2]);
            }
        } else if (args.length == 4 && args[0].equalsIgnoreCase("setprice")) {
            // Fourth arg for complex setprice - number suggestions
            List<String> completions = Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55", "60", "64");
            List<String> matches = new ArrayList<>();
            // Sorting is by string, not by number, so the prefix "1" yields 1, 10, 15 and an empty
            // prefix starts 1, 10, 15, 2, 20, 25.
            StringUtil.copyPartialMatches(args[3], completions, matches);
            Collections.sort(matches);
            return matches;
        } else if (args.length == 5 && args[0].equalsIgnoreCase("setprice")) {
            // Fifth arg for universal setprice - emerald cost suggestions
            List<String> completions = Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55", "60", "64");
            List<String> matches = new ArrayList<>();
            // Same candidate list and string sort as the fourth position, applied to the emerald
            // cost slot of the universal setprice form.
            StringUtil.copyPartialMatches(args[4], completions, matches);
            Collections.sort(matches);
            return matches;
        }
        // Reached whenever no branch built a list, for example two arguments where the first is
        // neither a profession nor a subcommand, or three arguments after listtrades.
        return null;
    }

    // =================================================================================================================
    //  COMMAND HANDLERS
    // =================================================================================================================

    private boolean handleSetPriceCommand(CommandSender sender, String[] args) {
        // Handle different command formats with validation
        if (args.length == 3) {
            // Auto-detect format: profession + item_type + emerald_cost (simple)
            // vs enchant + level + emerald_cost (legacy)
            ValidationResult<String> profRes = InputValidator.validateProfession(args[0]);
            // Any first argument the validator rejects as a profession, including a misspelled
            // one, is handled as enchant, level and price. So "armorer diamond_leggings 30" takes
            // the simple form and "efficiency 1 20" the legacy one.
            if (profRes.isValid()) {
                return handleSimpleSetPriceCommand(sender, args);
            } else {
                return handleLegacySetPriceCommand(sender, args);
            }
        } else if (args.length == 4) {
            // Four arguments always select the universal form; no profession check happens before
            // dispatch, since that method validates every argument itself.
            return handleUniversalSetPriceCommand(sender, args);
        } else {
            // Any other count, whether zero, one, two or five or more, prints all three forms with
            // examples and still returns true.
            sender.sendMessage("§cUsage:");
            sender.sendMessage("§7Simple: /vtrade setprice <profession> <item_name> <emerald_cost>");
            sender.sendMessage("§7Legacy: /vtrade setprice <enchant> <level> <price>");
            sender.sendMessage("§7Universal: /vtrade setprice <profession> <trade_id> <price> <emerald_cost>");
            sender.sendMessage("§7Examples:");
            sender.sendMessage("  §7/vtrade setprice armorer diamond_leggings 30");
            sender.sendMessage("  §7/vtrade setprice efficiency 1 20");
            sender.sendMessage("  §7/vtrade setprice armorer armorer_l1_coal_15_emerald_1 5 10");
            return true;
        }
    }

    private boolean handleLegacySetPriceCommand(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage("§cUsage: /vtrade setprice <enchant> <level> <price>");
            return true;
        }

        // Only the level and price go through InputValidator; the enchantment name is just
        // lowercased and becomes part of the key.
        String enchantName = args[0].toLowerCase();

        // Validate input using centralized validation
        ValidationResult<Integer> levelResult = InputValidator.validateEnchantmentLevel(args[1]);
        if (levelResult.isInvalid()) {
            sender.sendMessage("§c" + levelResult.getFirstError().orElse("Invalid enchantment level"));
            return true;
        }

        ValidationResult<Integer> priceResult = InputValidator.validateEmeraldCost(args[2]);
        if (priceResult.isInvalid()) {
            sender.sendMessage("§c" + priceResult.getFirstError().orElse("Invalid price"));
            return true;
        }

        int level = levelResult.getValue();
        int price = priceResult.getValue();

        // Legacy enchanted book price key
        String itemKey = "enchanted_book_" + enchantName + "_" + level;
        // Example: "efficiency 1 20" stores 20 under enchanted_book_efficiency_1. The entry is put
        // before the save runs, and this method does not undo the put when the save throws
        // DatabaseException.
        tradeService.getCustomPrices().put(itemKey, price);

        try {
            tradeService.saveCustomPricesToFile(plugin.getPricesFile());
            sender.sendMessage("§aSet custom price for §7" + enchantName + " " + level + " §ato §e" + price + " §aemeralds.");
        } catch (DatabaseException e) {
            sender.sendMessage("§cFailed to save custom price: " + e.getMessage());
            plugin.getLogger().severe("Failed to save custom price for " + enchantName + " " + level + ": " + e.getMessage());
        }

        return true;
    }

    private boolean handleUniversalSetPriceCommand(CommandSender sender, String[] args) {
        // Args: [profession, tradeId, price, emeraldCost]

        // Validate profession
        ValidationResult<String> professionResult = InputValidator.validateProfession(args[0]);
        // Checks run in order: profession, then trade ID against that profession, then both
        // numbers. The first failure ends the command with its first error, or a default text when
        // the result carries none.
        if (professionResult.isInvalid()) {
            sender.sendMessage("§c" + professionResult.getFirstError().orElse("Invalid profession"));
            return true;
        }

        // Validate trade ID for the profession
        ValidationResult<String> tradeIdResult = InputValidator.validateTradeIdForProfession(args[1], professionResult.getValue());
        if (tradeIdResult.isInvalid()) {
            sender.sendMessage("§c" + tradeIdResult.getFirstError().orElse("Invalid trade ID"));
            return true;
        }

        // Validate price
        ValidationResult<Integer> priceResult = InputValidator.validateEmeraldCost(args[2]);
        if (priceResult.isInvalid()) {
            sender.sendMessage("§c" + priceResult.getFirstError().orElse("Invalid price"));
            return true;
        }

        // Validate emerald cost
        ValidationResult<Integer> emeraldCostResult = InputValidator.validateEmeraldCost(args[3]);
        if (emeraldCostResult.isInvalid()) {
            sender.sendMessage("§c" + emeraldCostResult.getFirstError().orElse("Invalid emerald cost"));
            return true;
        }

        String profession = professionResult.getValue();
        String tradeId = tradeIdResult.getValue();
        // The value stored is the fourth argument, so "armorer armorer_l1_coal_15_emerald_1 5 10"
        // stores 10.
        int emeraldCost = emeraldCostResult.getValue();

        // Create the universal price key
        String priceKey = profession + "_" + tradeId;
        // For profession armorer and trade ID armorer_l1_coal_15_emerald_1 the key is
        // armorer_armorer_l1_coal_15_emerald_1, the same shape resetprice removes and the inspect
        // command reads.
        tradeService.getCustomPrices().put(priceKey, emeraldCost);

        try {
            tradeService.saveCustomPricesToFile(plugin.getPricesFile());
            // The description and display name are looked up only after a successful save, for the
            // confirmation message.
            String tradeDescription = TradeRegistry.getTradeDescription(tradeId);
            sender.sendMessage("§aSet custom price for §7" + TradeRegistry.getProfessionDisplayName(profession) +
                             " §f" + tradeDescription + " §ato §e" + emeraldCost + " §aemeralds.");
        } catch (DatabaseException e) {
            sender.sendMessage("§cFailed to save custom price: " + e.getMessage());
            plugin.getLogger().severe("Failed to save custom price for " + profession + " " + tradeId + ": " + e.getMessage());
        }

        return true;
    }

    /**
     * The validator accepts a simple name or a technical ID; a simple name is turned into its
     * technical ID, and the price is stored under that ID. A librarian's enchantment and level
     * that the registry lacks is stored under its enchanted book key. The simple name is used only
     * in messages and falls back to the ID when none exists.
     */
    private boolean handleSimpleSetPriceCommand(CommandSender sender, String[] args) {
        // Simple format: /vtrade setprice <profession> <item_type> <emerald_cost>
        // Example: /vtrade setprice armorer diamond_leggings 30

        // Validate profession
        ValidationResult<String> professionResult = InputValidator.validateProfession(args[0]);
        if (professionResult.isInvalid()) {
            sender.sendMessage("§c" + professionResult.getFirstError().orElse("Invalid profession"));
            return true;
        }

        // Validate trade name (supports both simple names and technical IDs)
        ValidationResult<String> tradeResult = InputValidator.validateSimpleTradeName(args[1], professionResult.getValue());
        // The sender sees the validator's first error, then a hint that both name styles are
        // accepted.
        if (tradeResult.isInvalid()) {
            sender.sendMessage("§c" + tradeResult.getFirstError().orElse("Invalid trade"));
            sender.sendMessage("§7You can use either simple names (e.g., 'diamond_leggings') or technical IDs.");
            
            // Add helpful suggestions for common enchantments
            String simpleName = args[1].toLowerCase();
            // A bare enchantment name such as sharpness gets an extra hint to add the level, e.g.
            // sharpness_1; the regex must match the whole lowercased argument, so sharpness_1
            // itself gets no hint.
            if (simpleName.matches("^(efficiency|fortune|silk_touch|unbreaking|sharpness|smite|bane_of_arthropods|knockback|fire_aspect|looting|sweeping|protection|fire_protection|feather_falling|blast_protection|projectile_protection|respiration|aqua_affinity|thorns|depth_strider|frost_walker|mending|curse_of_vanishing|curse_of_binding|power|punch|flame|infinity|mending|loyalty|impaling|riptide|channeling|multishot|piercing|quick_charge|soul_speed|swift_sneak)$")) {
                sender.sendMessage("§7For enchantments, you must specify the level: §f" + simpleName + "_1§7, §f" + simpleName + "_2§7, etc.");
            }
            return true;
        }

        // Validate emerald cost
        ValidationResult<Integer> costResult = InputValidator.validateEmeraldCost(args[2]);
        if (costResult.isInvalid()) {
            sender.sendMessage("§c" + costResult.getFirstError().orElse("Invalid emerald cost"));
            return true;
        }

        String profession = professionResult.getValue();
        // getTechnicalId maps a simple name to its ID for this profession; a null result means the
        // validated value is kept as it is.
        String technicalId = SimpleTradeMapper.getTechnicalId(profession, tradeResult.getValue());
        if (technicalId == null) {
            technicalId = tradeResult.getValue(); // Already a technical ID, or an enchantment and level
        }
        int emeraldCost = costResult.getValue();

        // Get the simple name for display purposes
        String displayName = SimpleTradeMapper.getSimpleName(profession, technicalId);
        // The display name is computed from the resolved ID, so a name typed as a technical ID can
        // still be shown by its simple name when the mapper has one.
        if (displayName == null) {
            displayName = technicalId; // Fallback to technical ID if no simple name exists
        }

        // Store using technical ID
        String priceKey = TradeRegistry.getTradeDefinition(technicalId) != null ? profession + "_" + technicalId
                : "enchanted_book_" + technicalId;
        // For a registry ID the key is profession_ID, the same key the universal and reset
        // commands use. For a librarian value efficiency_1 that the registry lacks, it is
        // enchanted_book_efficiency_1, the same key the legacy form builds for "efficiency 1 20".
        tradeService.getCustomPrices().put(priceKey, emeraldCost);

        try {
            tradeService.saveCustomPricesToFile(plugin.getPricesFile());
            sender.sendMessage("§aSet custom price for §7" + profession + " " + displayName + " §ato §e" + emeraldCost + " §aemeralds.");
        } catch (DatabaseException e) {
            sender.sendMessage("§cFailed to save custom price: " + e.getMessage());
            plugin.getLogger().severe("Failed to save custom price for " + profession + " " + displayName + ": " + e.getMessage());
        }

        return true;
    }

    private boolean handleListTradesCommand(CommandSender sender, String[] args) {
        // With no profession given, every registered profession is listed by display name with the
        // size of its trade ID list.
        if (args.length < 1) {
            // Show all available professions
            sender.sendMessage("§6Available Professions and Trade Counts:");
            for (String profession : TradeRegistry.getAllProfessions()) {
                List<String> tradeIds = TradeRegistry.getTradesForProfession(profession);
                String displayName = TradeRegistry.getProfessionDisplayName(profession);
                sender.sendMessage("  §a" + displayName + "§7: " + tradeIds.size() + " trades");
            }
            sender.sendMessage("");
            sender.sendMessage("§7Use §f/vtrade listtrades <profession> §7to see detailed trades for a specific profession.");
            return true;
        }

        // Validate profession
        ValidationResult<String> professionResult = InputValidator.validateProfession(args[0]);
        if (professionResult.isInvalid()) {
            sender.sendMessage("§c" + professionResult.getFirstError().orElse("Invalid profession"));
            // On a bad profession the error is followed by every profession's display name,
            // separated by commas.
            sender.sendMessage("§7Available professions: " + String.join(", ",
                TradeRegistry.getAllProfessions().stream()
                .map(TradeRegistry::getProfessionDisplayName)
                .collect(Collectors.joining(", "))));
            return true;
        }

        String profession = professionResult.getValue();
        // The technical ID list is printed in the order the registry returns it.
        List<String> tradeIds = TradeRegistry.getTradesForProfession(profession);

        sender.sendMessage("§6" + TradeRegistry.getProfessionDisplayName(profession) + " Trades:");

        // Get simple names for better display
        Set<String> simpleNames = SimpleTradeMapper.getSimpleNames(profession);

        // Simple names are listed before technical IDs. Each is mapped back to its technical ID to
        // find a custom price, so the same price also shows beside that ID in the second list.
        if (!simpleNames.isEmpty()) {
            sender.sendMessage("§7Simple Names (recommended):");
            for (String simpleName : simpleNames) {
                String technicalId = SimpleTradeMapper.getTechnicalId(profession, simpleName);
                // Check if there's a custom price for this trade
                Integer customPrice = tradeService.getCustomPrices().get(profession + "_" + technicalId);
                String priceInfo = customPrice != null ? " §7(Custom: §e" + customPrice + "§7)" : "";
                sender.sendMessage("  §a" + simpleName + priceInfo);
            }
            sender.sendMessage("");
        }

        sender.sendMessage("§7Technical IDs:");
        for (String tradeId : tradeIds) {
            String description = TradeRegistry.getTradeDescription(tradeId);
            // Check if there's a custom price for this trade
            Integer customPrice = tradeService.getCustomPrices().get(profession + "_" + tradeId);
            String priceInfo = customPrice != null ? " §7(Custom: §e" + customPrice + "§7)" : "";
            sender.sendMessage("  §7" + tradeId + ": §f" + description + priceInfo);
        }
        sender.sendMessage("§7Use §f/vtrade setprice " + profession + " <simple_name> <emerald_cost> §7for simple commands.");
        sender.sendMessage("§7Or §f/vtrade setprice " + profession + " <trade_id> <price> <emerald_cost> §7for technical commands.");

        return true;
    }

    private boolean handleResetPriceCommand(CommandSender sender, String[] args) {
        // Fewer than two arguments prints usage; any argument after the second is ignored.
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /vtrade resetprice <profession> <trade_id>");
            sender.sendMessage("§7Use §f/vtrade listtrades <profession> §7to see available trades.");
            return true;
        }

        // Validate profession
        ValidationResult<String> professionResult = InputValidator.validateProfession(args[0]);
        if (professionResult.isInvalid()) {
            sender.sendMessage("§c" + professionResult.getFirstError().orElse("Invalid profession"));
            return true;
        }

        // Validate trade ID for the profession
        ValidationResult<String> tradeIdResult = InputValidator.validateTradeIdForProfession(args[1], professionResult.getValue());
        if (tradeIdResult.isInvalid()) {
            sender.sendMessage("§c" + tradeIdResult.getFirstError().orElse("Invalid trade ID"));
            sender.sendMessage("§7Use §f/vtrade listtrades " + professionResult.getValue() + " §7to see available trades.");
            return true;
        }

        String profession = professionResult.getValue();
        String tradeId = tradeIdResult.getValue();

        // Create the universal price key
        String priceKey = profession + "_" + tradeId;
        // The price key is built the same way as in the universal setprice form, so a price set
        // there is removed here.
        Integer removedPrice = tradeService.getCustomPrices().remove(priceKey);

        // A save runs only when an entry was actually removed; with nothing stored under the key,
        // the file is left untouched and the sender is told so.
        if (removedPrice != null) {
            try {
                tradeService.saveCustomPricesToFile(plugin.getPricesFile());
                String tradeDescription = TradeRegistry.getTradeDescription(tradeId);
                sender.sendMessage("§aReset price for §7" + TradeRegistry.getProfessionDisplayName(profession) +
                                 " §f" + tradeDescription + " §ato default.");
            } catch (DatabaseException e) {
                sender.sendMessage("§cFailed to save price reset: " + e.getMessage());
                plugin.getLogger().severe("Failed to save price reset for " + profession + " " + tradeId + ": " + e.getMessage());
            }
        } else {
            sender.sendMessage("§7No custom price was set for this trade.");
        }

        return true;
    }

    // =================================================================================================================
    //  HELPER METHODS
    // =================================================================================================================

    private List<String> getProfessionCompletions(String prefix) {
        // Candidates are display names rather than profession keys; copyPartialMatches keeps those
        // that start with the prefix, ignoring case, and the matches are sorted alphabetically.
        List<String> professions = TradeRegistry.getAllProfessions().stream()
                .map(TradeRegistry::getProfessionDisplayName)
                .collect(Collectors.toList());
        List<String> matches = new ArrayList<>();
        StringUtil.copyPartialMatches(prefix, professions, matches);
        Collections.sort(matches);
        return matches;
    }

    private List<String> getTradeCompletions(String profession, String prefix) {
        // An unknown profession gives an empty list rather than null.
        if (!TradeRegistry.isValidProfession(profession)) {
            return Collections.emptyList();
        }

        // Suggest simple trade names
        Set<String> simpleNames = SimpleTradeMapper.getSimpleNames(profession);
        List<String> matches = new ArrayList<>();
        // Only the simple names from SimpleTradeMapper are offered; technical IDs are never
        // suggested, though the setprice and resetprice commands accept them.
        StringUtil.copyPartialMatches(prefix, simpleNames, matches);
        Collections.sort(matches);
        return matches;
    }
}
