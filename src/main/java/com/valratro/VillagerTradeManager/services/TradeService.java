/*
 * Holds custom emerald prices in a concurrent map, loaded at construction from the prices file and
 * then the custom_prices table, and written back to both on every change. processVillagerTrades is
 * the path a villager's offers take: offers for banned result items move into per-villager state
 * and come back once unbanned, each remaining offer is named by TradeRegistry or else the dynamic
 * detector, and applyCustomPrice rewrites its first emerald ingredient. The villager's own cost is
 * remembered before being replaced, so removing a price restores it. Per-villager state and stored
 * detected trades live in access-ordered caches that drop their least recently used entries.
 */
package com.valratro.VillagerTradeManager.services;

import com.valratro.VillagerTradeManager.VillagerTradeManager;
import com.valratro.VillagerTradeManager.exception.DatabaseException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;

/**
 * Keeps the custom prices and the trade management flag, and applies prices, bans and dynamic
 * trade detection to a villager's offers. Prices are keyed "<profession>_<trade_id>", or
 * "enchanted_book_<enchant>_<level>" for the book prices of the legacy setprice form, and are kept
 * both in the prices file and in the custom_prices table.
 */
public class TradeService {

    /**
     * Bounds of the two caches; the least recently used entry goes once a size would pass them.
     */
    private static final int MAX_VILLAGER_CACHE_SIZE = 1000;
    private static final int MAX_DETECTED_TRADE_CACHE_SIZE = 10000;
    /**
     * Custom prices above this are applied as 64 emeralds.
     */
    private static final int MAX_EMERALD_COST = 64;

    private final VillagerTradeManager plugin;
    private final DatabaseService databaseService;
    private final SettingsService settingsService;

    /**
     * Values are emerald counts, filled by loadCustomPrices and changed through the methods below
     * or the live map from getCustomPrices.
     */
    private final Map<String, Integer> customPrices = new ConcurrentHashMap<>();
    // Per villager, what the plug-in changed: the emerald costs it replaced and the offers it
    // withheld for banned items, so a reset price or an unbanned item gives them back.
    private final Map<UUID, VillagerState> villagerCache = Collections.synchronizedMap(lruMap(MAX_VILLAGER_CACHE_SIZE));
    // Dynamic trades already stored; seeing one again only refreshes its last_seen.
    private final Map<String, DynamicTradeDetector.DetectedTrade> detectedTradeCache =
            Collections.synchronizedMap(lruMap(MAX_DETECTED_TRADE_CACHE_SIZE));

    public TradeService(VillagerTradeManager plugin, DatabaseService databaseService, SettingsService settingsService) {
        this.plugin = plugin;
        this.databaseService = databaseService;
        this.settingsService = settingsService;
        // Prices load here, so the prices file and DatabaseService must be usable before this
        // service is built; read errors are logged, not thrown.
        loadCustomPrices();
    }

    private static <K, V> Map<K, V> lruMap(int maxSize) {
        // The third argument makes iteration follow access order, so even get reorders entries,
        // which is why both caches are wrapped in synchronizedMap. removeEldestEntry runs after
        // each insert: with a bound of 1000, the 1001st villager evicts the least recently used
        // one.
        return new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        };
    }

    // =================================================================================================================
    //  CUSTOM PRICES
    // =================================================================================================================

    /**
     * The live map: commands change it in place and then call saveCustomPricesToFile.
     */
    public Map<String, Integer> getCustomPrices() {
        // Changes made through it are not saved until saveCustomPricesToFile runs.
        return customPrices;
    }

    public void setCustomPrice(String tradeKey, int price) {
        // Each change rewrites the whole file and table; a save failure is only logged and the new
        // price stays in memory.
        customPrices.put(tradeKey, price);
        savePricesLogged();
    }

    public void removeCustomPrice(String tradeKey) {
        // Removing a key that has no price saves nothing.
        if (customPrices.remove(tradeKey) != null) {
            savePricesLogged();
        }
    }

    private void savePricesLogged() {
        try {
            saveCustomPricesToFile(plugin.getPricesFile());
        } catch (DatabaseException e) {
            plugin.getLogger().severe("Failed to save custom prices: " + e.getMessage());
        }
    }

    /**
     * Writes all prices to the file and replaces the rows of the custom_prices table with them.
     */
    public void saveCustomPricesToFile(File file) throws DatabaseException {
        // The file and the table are both written from this one copy, so they hold the same prices
        // even if the map changes during the save.
        Map<String, Integer> snapshot = new HashMap<>(customPrices);
        Properties properties = new Properties();
        snapshot.forEach((key, price) -> properties.setProperty(key, String.valueOf(price)));
        // FileWriter replaces the file's contents. The file is written before the transaction, so
        // if the transaction then fails the file already holds the new prices and the exception
        // still reaches the caller.
        try (FileWriter writer = new FileWriter(file)) {
            properties.store(writer, "Villager Trade Manager custom prices");
        } catch (IOException e) {
            throw new DatabaseException("Could not write " + file.getName() + ": " + e.getMessage(), e);
        }

        // Deleting every row and inserting the snapshot in one transaction makes the table equal
        // to the map; on failure the rollback keeps the old rows. An empty map leaves the table
        // empty.
        databaseService.executeInTransaction(conn -> {
            try (PreparedStatement delete = conn.prepareStatement("DELETE FROM custom_prices")) {
                delete.executeUpdate();
            }
            try (PreparedStatement insert = conn.prepareStatement("INSERT INTO custom_prices (item_key, price) VALUES (?, ?)")) {
                for (Map.Entry<String, Integer> entry : snapshot.entrySet()) {
                    insert.setString(1, entry.getKey());
                    insert.setInt(2, entry.getValue());
                    insert.addBatch();
                }
                insert.executeBatch();
            }
        }, "saveCustomPrices");
    }

    /**
     * Reads the prices file, then the custom_prices table, whose rows win.
     */
    private void loadCustomPrices() {
        File file = plugin.getPricesFile();
        if (file.exists()) {
            Properties properties = new Properties();
            try (FileReader reader = new FileReader(file)) {
                properties.load(reader);
                // Each value is trimmed and parsed; a value that is not a whole number throws out
                // of the loop, so keys not yet reached are not loaded from the file.
                for (String key : properties.stringPropertyNames()) {
                    customPrices.put(key, Integer.parseInt(properties.getProperty(key).trim()));
                }
            } catch (IOException | NumberFormatException e) {
                plugin.getLogger().warning("Could not read " + file.getName() + ": " + e.getMessage());
            }
        }

        try {
            // Rows are put after the file's entries, so a key present in both ends with the
            // table's price.
            databaseService.executeQuery("SELECT item_key, price FROM custom_prices", rs -> {
                while (rs.next()) {
                    customPrices.put(rs.getString("item_key"), rs.getInt("price"));
                }
                return null;
            }, "loadCustomPrices");
        } catch (DatabaseException e) {
            plugin.getLogger().warning("Could not load custom prices from database: " + e.getMessage());
        }
        // The count covers keys from the file and the table together.
        plugin.getLogger().info("Loaded " + customPrices.size() + " custom prices");
    }

    /**
     * "armorer_armorer_l1_coal_15_emerald_1" gives "Armorer coal (15 coal → 1 emerald)" and
     * "enchanted_book_efficiency_1" gives "efficiency 1 (Enchanted Book)". Other keys come back
     * unchanged.
     */
    public String convertToUserFriendlyFormat(String priceKey) {
        // For book keys the enchantment name sits between the prefix and the last underscore, so
        // multi-word names work: "enchanted_book_fire_protection_2" gives "fire protection 2
        // (Enchanted Book)". A book key with no underscore after the prefix fails the length check
        // and goes on to the profession form.
        int lastSeparator = priceKey.lastIndexOf('_');
        if (priceKey.startsWith("enchanted_book_") && lastSeparator > "enchanted_book_".length()) {
            return priceKey.substring("enchanted_book_".length(), lastSeparator).replace("_", " ") + " "
                    + priceKey.substring(lastSeparator + 1) + " (Enchanted Book)";
        }

        // The first underscore splits profession from trade id, so a profession cannot hold an
        // underscore; in the armorer example the id is "armorer_l1_coal_15_emerald_1". Keys whose
        // id TradeRegistry does not know come back unchanged.
        int separator = priceKey.indexOf('_');
        if (separator > 0) {
            String profession = priceKey.substring(0, separator);
            String tradeId = priceKey.substring(separator + 1);
            if (TradeRegistry.getTradeDefinition(tradeId) != null) {
                String simpleName = SimpleTradeMapper.getSimpleName(profession, tradeId);
                return TradeRegistry.getProfessionDisplayName(profession) + " "
                        + (simpleName != null ? simpleName + " (" + TradeRegistry.getTradeDescription(tradeId) + ")"
                                : TradeRegistry.getTradeDescription(tradeId));
            }
        }
        return priceKey;
    }

    // =================================================================================================================
    //  TRADE MANAGEMENT
    // =================================================================================================================

    public boolean isTradeManagementEnabled() {
        return settingsService.isTradeManagementEnabled();
    }

    public void setTradeManagementEnabled(boolean enabled) {
        // The flag is kept by SettingsService and read again by each processVillagerTrades call.
        settingsService.setTradeManagementEnabled(enabled);
    }

    public Map<String, Object> getCacheStatistics() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("villagerCacheSize", villagerCache.size());
        stats.put("villagerCacheMax", MAX_VILLAGER_CACHE_SIZE);
        // TradeService keeps nothing per player.
        stats.put("playerCacheSize", 0);
        stats.put("playerCacheMax", 0);
        stats.put("detectedTradeCacheSize", detectedTradeCache.size());
        stats.put("detectedTradeCacheMax", MAX_DETECTED_TRADE_CACHE_SIZE);
        stats.put("customPricesSize", customPrices.size());
        // The prices map has no bound, so this entry is text while the other maximums are numbers.
        stats.put("customPricesMax", "unlimited");
        return stats;
    }

    /**
     * Applies bans, dynamic detection and custom prices to the villager's offers. Does nothing
     * while trade management is off or the villager's profession is disabled.
     */
    public void processVillagerTrades(Villager villager) {
        // While management is off, the villager's offers and any withheld ones are left as they
        // are.
        if (!isTradeManagementEnabled() || villager.getProfession() == null) {
            return;
        }
        // The profession's key without its namespace, in lower case, such as "armorer"; it is the
        // prefix of the price keys built below.
        String profession = villager.getProfession().getKey().getKey().toLowerCase();
        if (!settingsService.isProfessionEnabled(profession)) {
            return;
        }
        boolean detectionEnabled = settingsService.getBooleanSetting("dynamic_trade_detection_enabled");
        // State is made on first processing and lives only as long as its cache entry, which holds
        // the withheld offers and the remembered own costs.
        VillagerState state = villagerCache.computeIfAbsent(villager.getUniqueId(), uuid -> new VillagerState());

        List<MerchantRecipe> offers = new ArrayList<>(villager.getRecipes());
        // Offers withheld earlier come back once their item is no longer banned.
        for (Iterator<MerchantRecipe> it = state.withheldOffers.iterator(); it.hasNext(); ) {
            MerchantRecipe withheld = it.next();
            if (!settingsService.isItemBanned(withheld.getResult().getType())) {
                offers.add(withheld);
                it.remove();
            }
        }

        List<MerchantRecipe> kept = new ArrayList<>();
        for (MerchantRecipe recipe : offers) {
            // A banned offer is kept in state and left out of the list set on the villager, so the
            // villager stops offering it until a later call finds the item unbanned.
            if (settingsService.isItemBanned(recipe.getResult().getType())) {
                state.withheldOffers.add(recipe);
                continue;
            }

            // The key stays null when neither the registry nor the detector names the trade;
            // applyCustomPrice can still price such an offer through its enchanted book key.
            String tradeId = TradeRegistry.identifyTrade(profession, recipe.getResult(), recipe.getIngredients());
            if (tradeId == null && detectionEnabled) {
                tradeId = detectAndStore(villager, recipe);
            }
            applyCustomPrice(recipe, tradeId != null ? profession + "_" + tradeId : null, state);
            kept.add(recipe);
        }
        villager.setRecipes(kept);
    }

    /**
     * Returns the detected trade's id, or null when the detector could not analyse the offer.
     */
    private String detectAndStore(Villager villager, MerchantRecipe recipe) {
        long start = System.currentTimeMillis();
        // The detector's time in milliseconds goes to the performance monitor whether or not it
        // found a trade.
        DynamicTradeDetector.DetectedTrade detected = plugin.getDynamicTradeDetector().detectTrade(villager, recipe);
        plugin.getPerformanceMonitorService().recordTradeDetection(System.currentTimeMillis() - start);
        if (detected == null) {
            return null;
        }

        DynamicTradeStorageService storage = plugin.getDynamicTradeStorageService();
        // put returns the earlier entry, so null means the trade is new to this cache and is
        // stored; otherwise only its last seen time is updated. A trade evicted from the cache
        // counts as new when seen again. Storage runs asynchronously and a failure is only logged.
        if (detectedTradeCache.put(detected.getTradeId(), detected) == null) {
            storage.storeDetectedTrade(detected).exceptionally(e -> {
                plugin.getLogger().warning("Failed to store detected trade " + detected.getTradeId() + ": " + e.getMessage());
                return null;
            });
            if (plugin.getConfig().getBoolean("logging.debug_trades", false)) {
                plugin.getLogger().info("Detected new trade: " + detected);
            }
        } else {
            storage.updateTradeLastSeen(detected.getTradeId());
        }
        return detected.getTradeId();
    }

    /**
     * Sets the first emerald ingredient to the custom price of the offer's key, or of its
     * enchanted book key; with neither, puts back the villager's own cost if a price had replaced
     * it. Offers without emeralds among their ingredients are left as they are.
     */
    private void applyCustomPrice(MerchantRecipe recipe, String tradeKey, VillagerState state) {
        // The own cost is remembered under the trade key when there is one, otherwise under the
        // book key; an offer with neither is not priced.
        String bookKey = enchantedBookKey(recipe.getResult());
        String offerKey = tradeKey != null ? tradeKey : bookKey;
        if (offerKey == null) {
            return;
        }

        List<ItemStack> ingredients = new ArrayList<>(recipe.getIngredients());
        for (int i = 0; i < ingredients.size(); i++) {
            ItemStack ingredient = ingredients.get(i);
            // Empty slots and other items are skipped, and the loop returns after the first
            // emerald ingredient, so a second one is never changed.
            if (ingredient == null || ingredient.getType() != Material.EMERALD) {
                continue;
            }

            // The trade key's price wins and the book key's is the fallback: a book sold for 35
            // emeralds with only "enchanted_book_mending_1" priced at 20 gets 20, and 35 is
            // remembered.
            Integer price = tradeKey != null ? customPrices.get(tradeKey) : null;
            if (price == null && bookKey != null) {
                price = customPrices.get(bookKey);
            }
            Integer cost;
            if (price != null) {
                // putIfAbsent keeps the villager's first cost, so processing the same offer again
                // does not record the custom price as the original.
                state.ownCosts.putIfAbsent(offerKey, ingredient.getAmount());
                // A price of 100 becomes 64.
                cost = Math.min(price, MAX_EMERALD_COST);
            } else {
                // With no price, the remembered cost is taken out and put back: the 35 from the
                // example returns once the mending price is removed. null here means nothing had
                // been replaced.
                cost = state.ownCosts.remove(offerKey);
            }
            // The ingredient is rewritten only when the amount really changes; cost is unboxed for
            // the comparison and is non-null here.
            if (cost != null && cost != ingredient.getAmount()) {
                ingredients.set(i, new ItemStack(Material.EMERALD, cost));
                // The ingredient list is a copy, so setIngredients writes the change back to the
                // recipe.
                recipe.setIngredients(ingredients);
            }
            return;
        }
    }

    /**
     * Only the first stored enchantment in the map's iteration order names the key, so efficiency
     * at level 1 gives "enchanted_book_efficiency_1"; a book with no stored enchantments, or any
     * other item, gives null.
     */
    private static String enchantedBookKey(ItemStack result) {
        if (result.getType() != Material.ENCHANTED_BOOK || !(result.getItemMeta() instanceof EnchantmentStorageMeta meta)
                || !meta.hasStoredEnchants()) {
            return null;
        }
        Map.Entry<Enchantment, Integer> enchant = meta.getStoredEnchants().entrySet().iterator().next();
        return "enchanted_book_" + enchant.getKey().getKey().getKey().toLowerCase() + "_" + enchant.getValue();
    }

    /**
     * ownCosts is keyed by offer key, so two offers of one villager with the same key share one
     * remembered cost; withheldOffers holds the recipe objects themselves.
     */
    private static class VillagerState {
        private final Map<String, Integer> ownCosts = new HashMap<>();
        private final List<MerchantRecipe> withheldOffers = new ArrayList<>();
    }
}
