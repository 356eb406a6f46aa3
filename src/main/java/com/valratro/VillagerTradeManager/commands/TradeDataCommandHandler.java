/*
 * Handles the data subcommands selected by args[0]: export, import and clearing of stored dynamic
 * trades. Export puts metadata and the custom price map into a HashMap and writes it by hand as
 * JSON or YAML to a timestamped file in the plugin data folder. Import accepts a file only if it
 * lies inside that folder and picks a hand-written parser by file extension. Any custom_prices map
 * the parser returns is merged into the trade service and saved. Clearing waits on the storage
 * service's future before it refreshes the completion cache, so the cache is rebuilt only after a
 * successful clear.
 */
package com.valratro.VillagerTradeManager.commands;

import com.valratro.VillagerTradeManager.VillagerTradeManager;
import com.valratro.VillagerTradeManager.services.TradeService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

public class TradeDataCommandHandler implements CommandHandler {

    private final VillagerTradeManager plugin;
    private final TradeService tradeService;

    public TradeDataCommandHandler(VillagerTradeManager plugin, TradeService tradeService) {
        this.plugin = plugin;
        this.tradeService = tradeService;
    }

    @Override
    public boolean handle(CommandSender sender, String[] args) {
        // Returns false only for no arguments or an unknown subcommand; the three handlers return
        // true even after they report an error.
        if (args.length == 0) {
            return false;
        }

        // Lowercasing makes the match case-insensitive, so "ExportTrades" reaches the export
        // branch.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "exporttrades":
                return handleExportTrades(sender, args);
            case "importtrades":
                return handleImportTrades(sender, args);
            case "cleardynamictrades":
                return handleClearDynamicTrades(sender, args);
            default:
                return false;
        }
    }

    private boolean handleExportTrades(CommandSender sender, String[] args) {
        // Only players may export; any other sender gets a message and the method returns true
        // without creating a file.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cThis command can only be used by players!");
            return true;
        }

        // Defaults to json when no format is given; any other value except yaml, after
        // lowercasing, is rejected before a file is created.
        String format = args.length > 1 ? args[1].toLowerCase() : "json";
        if (!format.equals("json") && !format.equals("yaml")) {
            sender.sendMessage("§cInvalid format! Use 'json' or 'yaml'.");
            return true;
        }

        try {
            // The name holds the current epoch milliseconds and the format as its extension, for
            // example trade_export_<millis>.yaml.
            File exportFile = new File(plugin.getDataFolder(),
                    "trade_export_" + System.currentTimeMillis() + "." + format);

            Map<String, Object> exportData = new HashMap<>();
            exportData.put("export_timestamp", System.currentTimeMillis());
            exportData.put("plugin_version", plugin.getPluginMeta().getVersion());
            exportData.put("server_version", plugin.getServer().getVersion());

            // Export custom prices
            exportData.put("custom_prices", tradeService.getCustomPrices());

            // Export dynamic trade statistics
            try {
                // get() blocks this thread until the statistics future finishes. A failure or
                // interruption is stored as a message string under the same key and does not stop
                // the export.
                Map<String, Integer> dynamicStats = plugin.getDynamicTradeStorageService()
                        .getTradeStatistics().get();
                exportData.put("dynamic_trade_stats", dynamicStats);
            } catch (InterruptedException | ExecutionException e) {
                exportData.put("dynamic_trade_stats", "Export failed: " + e.getMessage());
            }

            // Write to file
            try (FileWriter writer = new FileWriter(exportFile)) {
                // The writer is opened in try-with-resources, so it is closed even if a write
                // throws; any exception reaches the outer catch and is shown to the sender.
                if (format.equals("json")) {
                    writeJsonExport(writer, exportData);
                } else {
                    writeYamlExport(writer, exportData);
                }
            }

            sender.sendMessage("§aTrade configuration exported to: §f" + exportFile.getName());
            sender.sendMessage("§7File location: §f" + exportFile.getAbsolutePath());

        } catch (Exception e) {
            sender.sendMessage("§cFailed to export trade configuration: " + e.getMessage());
        }

        return true;
    }

    /**
     * Builds the JSON text by string concatenation: the three metadata values under export_info,
     * then each price as a quoted key with a bare integer value.
     */
    private void writeJsonExport(FileWriter writer, Map<String, Object> exportData) throws Exception {
        // Simple JSON export without external library
        writer.write("{\n");
        writer.write("  \"export_info\": {\n");
        writer.write("    \"timestamp\": " + exportData.get("export_timestamp") + ",\n");
        writer.write("    \"plugin_version\": \"" + exportData.get("plugin_version") + "\",\n");
        writer.write("    \"server_version\": \"" + exportData.get("server_version") + "\"\n");
        writer.write("  },\n");

        // Export custom prices
        writer.write("  \"custom_prices\": {\n");
        @SuppressWarnings("unchecked")
        Map<String, Integer> prices = (Map<String, Integer>) exportData.get("custom_prices");
        // i counts the entries written so far, so a comma follows every entry but the last. With
        // three prices, commas follow indices 0 and 1; an empty map gives an empty object.
        int i = 0;
        for (Map.Entry<String, Integer> entry : prices.entrySet()) {
            writer.write("    \"" + entry.getKey() + "\": " + entry.getValue());
            if (i < prices.size() - 1)
                writer.write(",");
            writer.write("\n");
            i++;
        }
        writer.write("  }\n");
        writer.write("}\n");
    }

    /**
     * Writes the same content as YAML: a comment header, an export_info block with quoted version
     * strings, then one indented key: value line per price, which is the layout parseYamlImport
     * reads back.
     */
    private void writeYamlExport(FileWriter writer, Map<String, Object> exportData) throws Exception {
        writer.write("# Villager Trade Manager Export\n");
        // The Generated line uses the current Date at write time, which is separate from the
        // millisecond timestamp stored in exportData.
        writer.write("# Generated: " + new Date() + "\n");
        writer.write("# Plugin Version: " + exportData.get("plugin_version") + "\n\n");

        writer.write("export_info:\n");
        writer.write("  timestamp: " + exportData.get("export_timestamp") + "\n");
        writer.write("  plugin_version: \"" + exportData.get("plugin_version") + "\"\n");
        writer.write("  server_version: \"" + exportData.get("server_version") + "\"\n\n");

        writer.write("custom_prices:\n");
        @SuppressWarnings("unchecked")
        Map<String, Integer> prices = (Map<String, Integer>) exportData.get("custom_prices");
        for (Map.Entry<String, Integer> entry : prices.entrySet()) {
            writer.write("  " + entry.getKey() + ": " + entry.getValue() + "\n");
        }
    }

    /**
     * Import also requires a player, and a filename in args[1] that is resolved relative to the
     * plugin data folder.
     */
    private boolean handleImportTrades(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cThis command can only be used by players!");
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage("§cUsage: /vtrade importtrades <filename>");
            sender.sendMessage("§7File should be in the plugin's data folder.");
            return true;
        }

        String filename = args[1];
        File importFile = new File(plugin.getDataFolder(), filename);

        // A path that leaves the data folder gets the same message as a missing file, so both
        // cases look the same to the sender.
        if (!isInsideFolder(plugin.getDataFolder(), importFile) || !importFile.exists()) {
            sender.sendMessage("§cFile not found: §f" + filename);
            sender.sendMessage("§7Files should be placed in: §f" + plugin.getDataFolder().getAbsolutePath());
            return true;
        }

        try {
            sender.sendMessage("§6Importing trade configuration from: §f" + filename);

            // Only names ending in .yaml or .yml, checked case-insensitively, use YAML; every
            // other name, including one with no extension, is parsed as JSON.
            String format = (filename.toLowerCase().endsWith(".yaml") || filename.toLowerCase().endsWith(".yml"))
                    ? "yaml"
                    : "json";
            Map<String, Object> importData = parseImportFile(importFile, format);

            if (importData == null) {
                sender.sendMessage("§cFailed to parse import file. Invalid format or corrupted file.");
                return true;
            }

            // Import custom prices
            @SuppressWarnings("unchecked")
            Map<String, Integer> customPrices = (Map<String, Integer>) importData.get("custom_prices");
            // putAll adds new keys and overwrites existing ones in the map returned by
            // getCustomPrices, and then the prices file is saved. A missing or empty section skips
            // both steps.
            if (customPrices != null && !customPrices.isEmpty()) {
                tradeService.getCustomPrices().putAll(customPrices);
                tradeService.saveCustomPricesToFile(plugin.getPricesFile());
                sender.sendMessage("§aImported §f" + customPrices.size() + " §acustom prices.");
            } else {
                sender.sendMessage("§7No custom prices found in import file.");
            }

            sender.sendMessage("§aTrade configuration imported successfully!");
            sender.sendMessage("§7Imported by: §f" + sender.getName());
            sender.sendMessage("§7Use §f/vtrade status §7to verify the changes.");

        } catch (Exception e) {
            sender.sendMessage("§cFailed to import trade configuration: " + e.getMessage());
            plugin.getLogger().warning("Import error: " + e.getMessage());
        }

        return true;
    }

    /**
     * Compares canonical paths, which resolve "..", "." and symbolic links, so "../config.yml"
     * resolves outside the folder and fails. Path.startsWith compares whole name elements, so a
     * sibling folder whose name only begins with the data folder's name does not match. An
     * IOException while resolving counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * try-with-resources closes the reader once the chosen parser returns or throws.
     */
    private Map<String, Object> parseImportFile(File file, String format) throws Exception {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            if (format.equals("json")) {
                return parseJsonImport(reader);
            } else {
                return parseYamlImport(reader);
            }
        }
    }

    /**
     * Lines are joined with no separator, so the parser sees the whole file as one string and
     * depends on commas, not line breaks, between entries.
     */
    private Map<String, Object> parseJsonImport(BufferedReader reader) throws Exception {
        // Simple JSON parsing without external library
        StringBuilder jsonContent = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            jsonContent.append(line);
        }

        String content = jsonContent.toString().trim();
        Map<String, Object> result = new HashMap<>();

        // Parse custom_prices section
        int pricesStart = content.indexOf("\"custom_prices\":");
        // If the key is absent, result gets no custom_prices entry and the caller reports that no
        // prices were found.
        if (pricesStart != -1) {
            // The section runs from the first "{" after the key to the first "}" after that brace,
            // which covers the flat key/value pairs the exporter writes.
            int braceStart = content.indexOf("{", pricesStart);
            int braceEnd = content.indexOf("}", braceStart);
            if (braceStart != -1 && braceEnd != -1 && braceEnd > braceStart) {
                String pricesSection = content.substring(braceStart + 1, braceEnd);
                Map<String, Integer> prices = parseJsonPrices(pricesSection);
                result.put("custom_prices", prices);
            }
        }

        return result;
    }

    /**
     * Treats each trimmed line after a custom_prices: header as a price line until an export_info:
     * or dynamic_trade_stats: header appears. Lines before the header, blank lines and # comments
     * are ignored. This parser always puts a custom_prices map, which may be empty.
     */
    private Map<String, Object> parseYamlImport(BufferedReader reader) throws Exception {
        Map<String, Object> result = new HashMap<>();
        Map<String, Integer> prices = new HashMap<>();

        String line;
        boolean inCustomPrices = false;

        while ((line = reader.readLine()) != null) {
            line = line.trim();

            if (line.startsWith("custom_prices:")) {
                inCustomPrices = true;
                continue;
            }

            if (inCustomPrices && !line.isEmpty() && !line.startsWith("#")) {
                if (line.startsWith("export_info:") || line.startsWith("dynamic_trade_stats:")) {
                    inCustomPrices = false;
                    continue;
                }

                // Splits at the first colon, so "  diamond: 32" gives key diamond and value 32. A
                // value that is not an integer, such as a quoted string, is dropped without
                // notice.
                int colonIndex = line.indexOf(":");
                if (colonIndex != -1) {
                    String key = line.substring(0, colonIndex).trim();
                    String valueStr = line.substring(colonIndex + 1).trim();

                    try {
                        int value = Integer.parseInt(valueStr);
                        prices.put(key, value);
                    } catch (NumberFormatException e) {
                        // Skip invalid entries
                    }
                }
            }
        }

        result.put("custom_prices", prices);
        return result;
    }

    /**
     * Splits the section on commas and each entry at its first colon. For "\"diamond\": 32,
     * \"emerald\": 5" this gives diamond=32 and emerald=5. Quotes are stripped only when the key
     * both starts and ends with one, and a later duplicate key replaces the earlier value.
     */
    private Map<String, Integer> parseJsonPrices(String pricesSection) {
        Map<String, Integer> prices = new HashMap<>();
        String[] entries = pricesSection.split(",");

        for (String entry : entries) {
            entry = entry.trim();
            if (entry.isEmpty())
                continue;

            int colonIndex = entry.indexOf(":");
            if (colonIndex != -1) {
                String key = entry.substring(0, colonIndex).trim();
                String valueStr = entry.substring(colonIndex + 1).trim();

                // Remove quotes from key
                if (key.startsWith("\"") && key.endsWith("\"")) {
                    key = key.substring(1, key.length() - 1);
                }

                try {
                    int value = Integer.parseInt(valueStr);
                    prices.put(key, value);
                } catch (NumberFormatException e) {
                    // Skip invalid entries
                }
            }
        }

        return prices;
    }

    /**
     * This path has no player check, unlike export and import, so the console can run it too.
     */
    private boolean handleClearDynamicTrades(CommandSender sender, String[] args) {
        sender.sendMessage("§6=== Clearing Dynamic Trade Data ===");

        // Inside this try, get() blocks until the storage service reports how many records it
        // removed; the 30 is passed through unchanged.
        try {
            // Clear old dynamic trades from database
            int clearedCount = plugin.getDynamicTradeStorageService().clearOldTrades(30).get();

            // This message and the cache refresh after it run only if the clear succeeded; an
            // exception jumps straight to the catch and skips the refresh.
            sender.sendMessage("§aCleared §f" + clearedCount + " §aold dynamic trade records.");

            // Refresh trade completion cache
            plugin.getTradeCompletionService().refreshCache();
            sender.sendMessage("§aTrade completion cache refreshed.");

        } catch (InterruptedException | ExecutionException e) {
            sender.sendMessage("§cFailed to clear dynamic trade data: " + e.getMessage());
        }

        return true;
    }

    @Override
    public List<String> getTabCompletions(CommandSender sender, String[] args) {
        // Completes only the format argument of exporttrades. It offers json and yaml filtered by
        // the text in args[1] and sorted; every other position gets an empty list.
        if (args.length == 2 && args[0].equalsIgnoreCase("exporttrades")) {
            List<String> completions = Arrays.asList("json", "yaml");
            List<String> matches = new ArrayList<>();
            StringUtil.copyPartialMatches(args[1], completions, matches);
            Collections.sort(matches);
            return matches;
        }

        return Collections.emptyList();
    }
}
