/*
 * Persists trades reported by DynamicTradeDetector in the dynamic_trades table and reads them
 * back, with each public method except an empty batch running through DatabaseService.executeAsync
 * so callers get a CompletableFuture. Writes use INSERT OR REPLACE and fill custom_price from a
 * custom_prices lookup made over a separate DatabaseProvider connection. Items are flattened to a
 * lowercase material name plus an amount by itemToStorageString and rebuilt by
 * storageStringToItem, so only material and count survive a round trip. resultSetToDetectedTrade
 * turns rows back into DetectedTrade objects and yields null for a row it cannot convert, which
 * the list and map loaders skip.
 */
package com.valratro.VillagerTradeManager.services;

import com.valratro.VillagerTradeManager.VillagerTradeManager;
import com.valratro.VillagerTradeManager.database.DatabaseProvider;
import com.valratro.VillagerTradeManager.exception.DatabaseException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class DynamicTradeStorageService {

    /**
     * Used for the config flags that gate debug logging and for the logger.
     */
    private final VillagerTradeManager plugin;
    /**
     * Used only to open the connection for the custom_prices lookup; all other SQL goes through
     * databaseService.
     */
    private final DatabaseProvider databaseProvider;
    private final DatabaseService databaseService;

    public DynamicTradeStorageService(VillagerTradeManager plugin, DatabaseProvider databaseProvider, DatabaseService databaseService) {
        this.plugin = plugin;
        this.databaseProvider = databaseProvider;
        this.databaseService = databaseService;
    }

    /**
     * Writes one trade as a full row. If the replace hits an existing row, every column is
     * rewritten: detected_at is reset to the current time along with last_seen, and custom_price
     * is recomputed from custom_prices instead of being kept from the old row.
     */
    public CompletableFuture<Void> storeDetectedTrade(DynamicTradeDetector.DetectedTrade detectedTrade) {
        return databaseService.executeAsync(() -> {
            try {
                // Use REPLACE to handle duplicates - if trade exists, update it; otherwise insert new

                databaseService.executeUpdate(
                    "INSERT OR REPLACE INTO dynamic_trades (trade_id, profession, level, input_item, input_amount, output_item, " +
                    "output_amount, simple_name, detected_at, last_seen, custom_price) VALUES (?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, ?)",
                    pstmt -> {
                        pstmt.setString(1, detectedTrade.getTradeId());
                        pstmt.setString(2, detectedTrade.getProfession());
                        pstmt.setInt(3, detectedTrade.getLevel());
                        // Only the first ingredient is stored, so the list must hold at least one
                        // item; otherwise get(0) throws inside the binder and the write fails.
                        pstmt.setString(4, itemToStorageString(detectedTrade.getIngredients().get(0)));
                        pstmt.setInt(5, detectedTrade.getIngredients().get(0).getAmount());
                        pstmt.setString(6, itemToStorageString(detectedTrade.getResult()));
                        pstmt.setInt(7, detectedTrade.getResult().getAmount());
                        pstmt.setString(8, detectedTrade.getSimpleName());
                        
                        // Set custom price if it exists in custom_prices table
                        Integer customPrice = getCustomPriceForTrade(detectedTrade.getTradeId());
                        // The lookup runs inside the binder, once per trade. A null result writes
                        // SQL NULL, which clears any price set earlier on the row through
                        // setCustomPrice.
                        if (customPrice != null) {
                            pstmt.setInt(9, customPrice);
                        } else {
                            pstmt.setNull(9, java.sql.Types.INTEGER);
                        }
                    }, "storeDetectedTrade"
                );

                // Logged at FINE, so the message needs the logger level to allow it as well as the
                // config flag being true.
                if (plugin.getConfig().getBoolean("logging.debug_database", false)) {
                    plugin.getLogger().fine("Stored dynamic trade: " + detectedTrade.getTradeId());
                }

                return null;
            } catch (DatabaseException e) {
                // DatabaseException is checked, so it is wrapped and rethrown unchecked out of the
                // async task.
                throw new RuntimeException(e);
            }
        }, "storeDetectedTrade");
    }

    public CompletableFuture<Void> storeDetectedTradesBatch(List<DynamicTradeDetector.DetectedTrade> detectedTrades) {
        // An empty list returns an already completed future without touching the database or the
        // executor.
        if (detectedTrades.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        return databaseService.executeAsync(() -> {
            try {
                // All rows go through one prepared statement on the connection that
                // executeInTransaction supplies.
                databaseService.executeInTransaction(conn -> {
                    String sql = "INSERT OR REPLACE INTO dynamic_trades (trade_id, profession, level, input_item, input_amount, output_item, " +
                        "output_amount, simple_name, detected_at, last_seen, custom_price) VALUES (?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, ?)";

                    try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                        int batchSize = 0;
                        // Rows are sent in chunks. For example, 120 trades give executeBatch calls
                        // of 50 and 50 inside the loop, then 20 after it.
                        final int MAX_BATCH_SIZE = 50;

                        for (DynamicTradeDetector.DetectedTrade detectedTrade : detectedTrades) {
                            pstmt.setString(1, detectedTrade.getTradeId());
                            pstmt.setString(2, detectedTrade.getProfession());
                            pstmt.setInt(3, detectedTrade.getLevel());
                            pstmt.setString(4, itemToStorageString(detectedTrade.getIngredients().get(0)));
                            pstmt.setInt(5, detectedTrade.getIngredients().get(0).getAmount());
                            pstmt.setString(6, itemToStorageString(detectedTrade.getResult()));
                            pstmt.setInt(7, detectedTrade.getResult().getAmount());
                            pstmt.setString(8, detectedTrade.getSimpleName());

                            // Set custom price if it exists
                            Integer customPrice = getCustomPriceForTrade(detectedTrade.getTradeId());
                            // This is the same per-trade custom_prices lookup as in the single
                            // store: one query per trade, on a connection separate from the
                            // transaction's.
                            if (customPrice != null) {
                                pstmt.setInt(9, customPrice);
                            } else {
                                pstmt.setNull(9, java.sql.Types.INTEGER);
                            }

                            pstmt.addBatch();

                            // Execute batch when reaching maximum batch size
                            if (++batchSize >= MAX_BATCH_SIZE) {
                                pstmt.executeBatch();
                                batchSize = 0;
                            }
                        }

                        // Execute remaining batch
                        if (batchSize > 0) {
                            pstmt.executeBatch();
                        }

                        if (plugin.getConfig().getBoolean("logging.debug_database", false)) {
                            plugin.getLogger().fine("Batch stored " + detectedTrades.size() + " dynamic trades");
                        }
                    }
                }, "storeDetectedTradesBatch");

                return null;
            } catch (DatabaseException e) {
                throw new RuntimeException(e);
            }
        }, "storeDetectedTradesBatch");
    }

    /**
     * Touches only last_seen. An unknown trade id updates no rows, and that is not reported.
     */
    public CompletableFuture<Void> updateTradeLastSeen(String tradeId) {
        return databaseService.executeAsync(() -> {
            try {
                databaseService.executeUpdate(
                    "UPDATE dynamic_trades SET last_seen = CURRENT_TIMESTAMP WHERE trade_id = ?",
                    pstmt -> pstmt.setString(1, tradeId),
                    "updateTradeLastSeen"
                );
                return null;
            } catch (DatabaseException e) {
                throw new RuntimeException(e);
            }
        }, "updateTradeLastSeen");
    }

    /**
     * Results are keyed by trade id. A HashMap does not keep the query's ORDER BY, and a later row
     * with the same id replaces an earlier one.
     */
    public CompletableFuture<Map<String, DynamicTradeDetector.DetectedTrade>> loadAllDynamicTrades() {
        return databaseService.executeAsync(() -> {
            // Filled from inside the query callback, which itself returns null; the method returns
            // this map instead.
            Map<String, DynamicTradeDetector.DetectedTrade> trades = new HashMap<>();
            try {
                databaseService.executeQuery(
                    "SELECT * FROM dynamic_trades ORDER BY profession, level",
                    rs -> {
                        while (rs.next()) {
                            DynamicTradeDetector.DetectedTrade trade = resultSetToDetectedTrade(rs);
                            if (trade != null) {
                                trades.put(trade.getTradeId(), trade);
                            }
                        }
                        return null;
                    },
                    "loadAllDynamicTrades"
                );

                plugin.getLogger().info("Loaded " + trades.size() + " dynamic trades from database");
                return trades;
            } catch (DatabaseException e) {
                throw new RuntimeException(e);
            }
        }, "loadAllDynamicTrades");
    }

    /**
     * Unlike the full load, this list keeps the query's order, by level and then detection time;
     * the profession is passed to executeQuery as the bound parameter.
     */
    public CompletableFuture<List<DynamicTradeDetector.DetectedTrade>> loadTradesForProfession(String profession) {
        return databaseService.executeAsync(() -> {
            try {
                return databaseService.executeQuery(
                    "SELECT * FROM dynamic_trades WHERE profession = ? ORDER BY level, detected_at",
                    rs -> {
                        List<DynamicTradeDetector.DetectedTrade> trades = new ArrayList<>();
                        while (rs.next()) {
                            DynamicTradeDetector.DetectedTrade trade = resultSetToDetectedTrade(rs);
                            if (trade != null) {
                                trades.add(trade);
                            }
                        }
                        return trades;
                    },
                    "loadTradesForProfession", profession
                );
            } catch (DatabaseException e) {
                throw new RuntimeException(e);
            }
        }, "loadTradesForProfession");
    }

    /**
     * COUNT(*) always yields one row, so the result is true exactly when at least one row has this
     * id. Any Exception, including SQLException from the raw connection, is rethrown unchecked.
     */
    public CompletableFuture<Boolean> tradeExists(String tradeId) {
        return databaseService.executeAsync(() -> {
            try {
                // The connection comes straight from databaseService and is closed by
                // try-with-resources together with the statement.
                try (Connection conn = databaseService.getConnection();
                     PreparedStatement pstmt = conn.prepareStatement("SELECT COUNT(*) FROM dynamic_trades WHERE trade_id = ?")) {
                    pstmt.setString(1, tradeId);
                    try (ResultSet rs = pstmt.executeQuery()) {
                        return rs.next() && rs.getInt(1) > 0;
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, "tradeExists");
    }

    /**
     * Writes the price only to the dynamic_trades row and leaves custom_prices untouched, so the
     * next store of the same trade rebuilds custom_price from custom_prices.
     */
    public CompletableFuture<Void> setCustomPrice(String tradeId, int price) {
        return databaseService.executeAsync(() -> {
            try {
                databaseService.executeUpdate(
                    "UPDATE dynamic_trades SET custom_price = ? WHERE trade_id = ?",
                    pstmt -> {
                        pstmt.setInt(1, price);
                        pstmt.setString(2, tradeId);
                    },
                    "setCustomPrice"
                );

                if (plugin.getConfig().getBoolean("logging.debug_database", false)) {
                    plugin.getLogger().fine("Set custom price for dynamic trade: " + tradeId + " = " + price);
                }

                return null;
            } catch (DatabaseException e) {
                throw new RuntimeException(e);
            }
        }, "setCustomPrice");
    }

    /**
     * Sets the column to NULL; a trade id with no row changes nothing.
     */
    public CompletableFuture<Void> removeCustomPrice(String tradeId) {
        return databaseService.executeAsync(() -> {
            try {
                databaseService.executeUpdate(
                    "UPDATE dynamic_trades SET custom_price = NULL WHERE trade_id = ?",
                    pstmt -> pstmt.setString(1, tradeId),
                    "removeCustomPrice"
                );

                if (plugin.getConfig().getBoolean("logging.debug_database", false)) {
                    plugin.getLogger().fine("Removed custom price for dynamic trade: " + tradeId);
                }

                return null;
            } catch (DatabaseException e) {
                throw new RuntimeException(e);
            }
        }, "removeCustomPrice");
    }

    /**
     * SQLite concatenation builds the modifier: daysOld 30 gives '-30 days', so rows whose
     * last_seen is more than thirty days before now are deleted. Returns the deleted count; on
     * DatabaseException it logs and completes with 0 instead of failing the future.
     */
    public CompletableFuture<Integer> cleanupOldTrades(int daysOld) {
        return databaseService.executeAsync(() -> {
            try {
                int deleted = databaseService.executeUpdate(
                    "DELETE FROM dynamic_trades WHERE last_seen < datetime('now', '-' || ? || ' days')",
                    pstmt -> pstmt.setInt(1, daysOld),
                    "cleanupOldTrades"
                );

                // Only logs when something was actually removed.
                if (deleted > 0) {
                    plugin.getLogger().info("Cleaned up " + deleted + " old dynamic trades (" + daysOld + " days old)");
                }

                return deleted;
            } catch (DatabaseException e) {
                plugin.getLogger().severe("Failed to cleanup old trades: " + e.getMessage());
                return 0;
            }
        }, "cleanupOldTrades");
    }

    /**
     * Runs two queries into one map: first a count per profession, then the overall count stored
     * under the key "total", written last.
     */
    public CompletableFuture<Map<String, Integer>> getTradeStatistics() {
        return databaseService.executeAsync(() -> {
            Map<String, Integer> stats = new HashMap<>();
            try {
                // Get count by profession
                databaseService.executeQuery(
                    "SELECT profession, COUNT(*) as count FROM dynamic_trades GROUP BY profession",
                    rs -> {
                        while (rs.next()) {
                            stats.put(rs.getString("profession"), rs.getInt("count"));
                        }
                        return null;
                    },
                    "getTradeStatistics"
                );

                // Get total count
                databaseService.executeQuery(
                    "SELECT COUNT(*) as total FROM dynamic_trades",
                    rs -> {
                        if (rs.next()) {
                            stats.put("total", rs.getInt("total"));
                        }
                        return null;
                    },
                    "getTradeStatistics"
                );

                return stats;
            } catch (DatabaseException e) {
                throw new RuntimeException(e);
            }
        }, "getTradeStatistics");
    }

    /**
     * Any failure while reading or rebuilding, such as a missing column, is logged and turned into
     * null, which the loaders treat as a row to skip. Only one ingredient is restored, matching
     * what the store methods write.
     */
    private DynamicTradeDetector.DetectedTrade resultSetToDetectedTrade(ResultSet rs) throws SQLException {
        try {
            String tradeId = rs.getString("trade_id");
            String profession = rs.getString("profession");
            int level = rs.getInt("level");

            ItemStack inputItem = storageStringToItem(rs.getString("input_item"), rs.getInt("input_amount"));
            List<ItemStack> ingredients = Arrays.asList(inputItem);

            ItemStack result = storageStringToItem(rs.getString("output_item"), rs.getInt("output_amount"));

            String simpleName = rs.getString("simple_name");

            // The arguments after result are fixed constants, not read from the row. custom_price,
            // detected_at and last_seen are not carried into the object.
            return new DynamicTradeDetector.DetectedTrade(
                tradeId, profession, level, ingredients, result,
                0, 12, false, null, simpleName
            );
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to convert ResultSet to DetectedTrade: " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes the lowercase enum name, so Material.EMERALD becomes "emerald". Amount and item meta
     * are not part of the string; the amount has its own column, and a null item becomes the text
     * "null".
     */
    private String itemToStorageString(ItemStack item) {
        if (item == null) return "null";

        StringBuilder sb = new StringBuilder();
        sb.append(item.getType().name().toLowerCase());

        if (item.hasItemMeta() && item.getType().name().equals("ENCHANTED_BOOK")) {
            // Enchantments are not serialized
        }

        return sb.toString();
    }

    /**
     * Inverse of itemToStorageString: "emerald" is upper-cased back to EMERALD. The text "null", a
     * SQL NULL, or a name that Material.valueOf rejects each give an AIR stack with the stored
     * amount, the last case with a warning.
     */
    private ItemStack storageStringToItem(String storageString, int amount) {
        if (storageString == null || storageString.equals("null")) {
            return new ItemStack(Material.AIR, amount);
        }

        try {
            Material material = Material.valueOf(storageString.toUpperCase());
            return new ItemStack(material, amount);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Unknown material in storage string: " + storageString);
            return new ItemStack(Material.AIR, amount);
        }
    }

    /**
     * Get a detected trade by profession, result, and ingredients
     */
    public CompletableFuture<DynamicTradeDetector.DetectedTrade> getDetectedTrade(String profession, ItemStack result, List<ItemStack> ingredients) {
        // Matches on profession and on output material and amount, plus the first ingredient's
        // material and amount when ingredients are given; an empty list matches any input. Only
        // the first matching row is returned, and null means either no match or a logged failure.
        return databaseService.executeAsync(() -> {
            try {
                try (Connection conn = databaseService.getConnection()) {
                    // Build query based on parameters
                    StringBuilder sql = new StringBuilder("SELECT * FROM dynamic_trades WHERE profession = ? AND output_item = ? AND output_amount = ?");
                    // Values are collected in placeholder order, so the loop below binds them to
                    // positions 1 through n.
                    List<Object> params = new ArrayList<>();
                    params.add(profession);
                    params.add(itemToStorageString(result));
                    params.add(result.getAmount());

                    if (!ingredients.isEmpty()) {
                        sql.append(" AND input_item = ? AND input_amount = ?");
                        ItemStack firstIngredient = ingredients.get(0);
                        params.add(itemToStorageString(firstIngredient));
                        params.add(firstIngredient.getAmount());
                    }

                    try (PreparedStatement pstmt = conn.prepareStatement(sql.toString())) {
                        for (int i = 0; i < params.size(); i++) {
                            Object param = params.get(i);
                            // Only Strings and Integers are collected here; amounts are autoboxed
                            // ints and take the setInt branch.
                            if (param instanceof String) {
                                pstmt.setString(i + 1, (String) param);
                            } else if (param instanceof Integer) {
                                pstmt.setInt(i + 1, (Integer) param);
                            }
                        }

                        try (ResultSet rs = pstmt.executeQuery()) {
                            // Only the first row is converted; any further matches are ignored.
                            if (rs.next()) {
                                return resultSetToDetectedTrade(rs);
                            }
                            return null;
                        }
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to get detected trade: " + e.getMessage());
                return null;
            }
        }, "getDetectedTrade");
    }

    /**
     * Clear old trade records
     */
    public CompletableFuture<Integer> clearOldTrades(int daysOld) {
        // Uses the same delete and day arithmetic as cleanupOldTrades, with its own log text and
        // operation name. It returns 0 after logging on DatabaseException.
        return databaseService.executeAsync(() -> {
            try {
                int deleted = databaseService.executeUpdate(
                    "DELETE FROM dynamic_trades WHERE last_seen < datetime('now', '-' || ? || ' days')",
                    pstmt -> pstmt.setInt(1, daysOld),
                    "clearOldTrades"
                );

                if (deleted > 0) {
                    plugin.getLogger().info("Cleared " + deleted + " old dynamic trade records (" + daysOld + " days old)");
                }

                return deleted;
            } catch (DatabaseException e) {
                plugin.getLogger().severe("Failed to clear old trades: " + e.getMessage());
                return 0;
            }
        }, "clearOldTrades");
    }

    /**
     * Get custom price for a trade from the custom_prices table
     */
    private Integer getCustomPriceForTrade(String tradeId) {
        // Runs on the calling thread, using a connection from databaseProvider separate from the
        // one doing the write. It returns the price of the first row whose item_key equals the
        // trade id.
        try (Connection conn = databaseProvider.getConnection().get()) {
            String sql = "SELECT price FROM custom_prices WHERE item_key = ?";
            
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setString(1, tradeId);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt("price");
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to get custom price for trade " + tradeId + ": " + e.getMessage());
            // Failing the write keeps the stored custom price, which a NULL would replace.
            throw new RuntimeException(e);
        }
        // Reached only when the query returned no row.
        return null;
    }
}
