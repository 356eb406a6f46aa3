package com.valratro.VillagerTradeManager.services;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Dynamically detects and identifies villager trades based on ingredients and
 * results
 */
public class DynamicTradeDetector {

    private final TradeRegistry tradeRegistry;
    private final SimpleTradeMapper simpleTradeMapper;
    private final PerformanceMonitorService performanceMonitor;
    private final Logger logger;
    private final Map<String, String> hashCache = new ConcurrentHashMap<>(); // Cache hash results
    private static final int MAX_CACHE_SIZE = 10000;

    // Cache for detected trades to avoid reanalysis
    private final Map<String, DetectedTrade> tradeCache = new ConcurrentHashMap<>();
    private final Map<String, Long> cacheTimestamps = new ConcurrentHashMap<>();
    private static final long CACHE_TTL_MS = 300000; // 5 minutes TTL

    public DynamicTradeDetector(TradeRegistry tradeRegistry, SimpleTradeMapper simpleTradeMapper,
            PerformanceMonitorService performanceMonitor, Logger logger) {
        this.tradeRegistry = tradeRegistry;
        this.simpleTradeMapper = simpleTradeMapper;
        this.performanceMonitor = performanceMonitor;
        this.logger = logger;
    }

    /**
     * Clean up expired cache entries to prevent memory leaks
     */
    public void cleanupExpiredCache() {
        long currentTime = System.currentTimeMillis();

        // Remove expired entries
        cacheTimestamps.entrySet().removeIf(entry -> currentTime - entry.getValue() > CACHE_TTL_MS);
        // This must run after the timestamp cleanup. Any trade without a timestamp is dropped,
        // including one whose timestamp was just removed.
        tradeCache.keySet().removeIf(tradeId -> !cacheTimestamps.containsKey(tradeId));

        // Clean hash cache if it's too large
        if (hashCache.size() > MAX_CACHE_SIZE) {
            // Remove an arbitrary 20% of entries
            int toRemove = hashCache.size() / 5;
            // ConcurrentHashMap key-set streams tolerate removal while iterating. For example,
            // 12000 entries gives 2400 removed, which brings the size back under the limit.
            hashCache.keySet().stream().limit(toRemove).forEach(hashCache::remove);
        }
    }

    /**
     * Scans a villager's current trades and returns detected trade information
     */
    public List<DetectedTrade> scanVillagerTrades(Villager villager) {
        List<DetectedTrade> detectedTrades = new ArrayList<>();

        // This catches failures from getRecipes or the loop. Trades detected before the failure
        // are still returned, and the method never returns null.
        try {
            List<MerchantRecipe> recipes = villager.getRecipes();

            for (MerchantRecipe recipe : recipes) {
                DetectedTrade detectedTrade = analyzeTrade(recipe, villager);
                if (detectedTrade != null) {
                    detectedTrades.add(detectedTrade);
                }
            }
        } catch (Exception e) {
            if (logger != null) {
                logger.warning("Error scanning villager trades: " + e.getMessage());
            }
        }

        return detectedTrades;
    }

    /**
     * Detects a specific trade based on recipe and villager data
     */
    public DetectedTrade detectTrade(Villager villager, MerchantRecipe recipe) {
        return analyzeTrade(recipe, villager);
    }

    /**
     * Analyzes a trade recipe to generate trade information
     */
    private DetectedTrade analyzeTrade(MerchantRecipe recipe, Villager villager) {
        try {
            List<ItemStack> ingredients = recipe.getIngredients();
            ItemStack result = recipe.getResult();

            // Recipes with no ingredients or no result yield null, and scanVillagerTrades skips
            // them.
            if (ingredients.isEmpty() || result == null) {
                return null;
            }

            // Safely get profession key
            if (villager.getProfession() == null)
                return null;

            String professionKey = null;
            try {
                // getKey() may return null
                if (villager.getProfession().getKey() != null) {
                    professionKey = villager.getProfession().getKey().getKey().toLowerCase();
                }
            } catch (Exception e) {
                if (logger != null)
                    logger.warning("Failed to get profession key: " + e.getMessage());
                return null;
            }

            // A profession without a key cannot be named in the ID, so the trade is skipped.
            if (professionKey == null)
                return null;

            // Generate trade ID based on ingredients and result
            String tradeId = generateTradeId(professionKey, villager.getVillagerLevel(), ingredients, result);

            // Check if this matches a known trade (or variant)
            String knownTradeId = TradeRegistry.identifyTrade(professionKey, result, ingredients);
            boolean isKnown = (knownTradeId != null);

            // Generate simple name for user-friendly identification
            String simpleName = generateSimpleName(professionKey, result, ingredients, tradeId);

            // Uses and max uses are captured at scan time and are not refreshed later.
            return new DetectedTrade(
                    tradeId,
                    professionKey,
                    villager.getVillagerLevel(),
                    ingredients,
                    result,
                    recipe.getUses(),
                    recipe.getMaxUses(),
                    isKnown,
                    knownTradeId,
                    simpleName);

        } catch (Exception e) {
            if (logger != null) {
                logger.warning("Error analyzing trade: " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Generates a unique trade ID - always uses hash to ensure uniqueness
     */
    private String generateTradeId(String profession, int level, List<ItemStack> ingredients, ItemStack result) {
        // Always use hash-based ID for dynamic trades to ensure uniqueness and
        // stability
        StringBuilder content = new StringBuilder(256); // Pre-sized StringBuilder
        // Only the profession, the level and the item strings feed the hash. Uses and max uses are
        // left out, so the ID stays the same as a trade is used up.
        content.append(profession).append("_").append(level).append("_");

        // Create sorted ingredient representation for consistent hashing
        ingredients.stream()
                .map(this::itemToString)
                .sorted()
                .forEach(s -> content.append(s).append(","));

        // The extra "_" separates the ingredient list from the result in the hashed content.
        content.append("_");
        content.append(itemToString(result));

        String hash = generateHash(content.toString());
        // The readable prefix keeps IDs of different professions and levels apart even when their
        // hashes are equal.
        return profession + "_l" + level + "_" + hash;
    }

    /**
     * Converts an ItemStack to a comparable string representation
     */
    private String itemToString(ItemStack item) {
        // A null slot still produces a string, so it takes part in sorting and hashing instead of
        // failing.
        if (item == null)
            return "null";

        StringBuilder sb = new StringBuilder(64); // Pre-sized StringBuilder
        sb.append(item.getType().name().toLowerCase());
        // The amount is part of the string, so the same item in different counts yields a
        // different trade ID.
        sb.append(":").append(item.getAmount());

        // Include enchantments for more specific identification
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();

            // Handle Enchanted Books specifically
            if (item.getType() == Material.ENCHANTED_BOOK
                    && meta instanceof EnchantmentStorageMeta esm) {
                esm.getStoredEnchants().forEach((ench, level) -> sb.append("_").append(ench.getKey().getKey())
                        .append(":").append(level));
            } else if (meta.hasEnchants()) {
                meta.getEnchants().forEach((ench, level) -> sb.append("_").append(ench.getKey().getKey())
                        .append(":").append(level));
            }
        }

        return sb.toString();
    }

    /**
     * Generates a hash with caching for better performance
     */
    private String generateHash(String content) {
        // Try to get from cache first
        String cachedHash = hashCache.get(content);
        if (cachedHash != null) {
            if (performanceMonitor != null) {
                performanceMonitor.recordHashComputation(true);
            }
            return cachedHash;
        }

        // Generate hash if not cached
        if (performanceMonitor != null) {
            performanceMonitor.recordHashComputation(false);
        }

        // 8-character hex string from String.hashCode()
        String hash = Integer.toHexString(content.hashCode());
        if (hash.length() < 8) {
            // Integer.toHexString has no leading zeros, so a small positive hash is left-padded to
            // a fixed width. For example, 0xabc becomes "00000abc". Negative hash codes already
            // give 8 characters.
            hash = String.format("%8s", hash).replace(' ', '0');
        } else if (hash.length() > 8) {
            hash = hash.substring(0, 8);
        }

        // Cache the result if cache isn't too large
        if (hashCache.size() < MAX_CACHE_SIZE) {
            // Once the cache reaches the limit, new hashes are still returned but not stored until
            // cleanup frees room.
            hashCache.put(content, hash);
        }

        return hash;
    }

    /**
     * Generates a simple name for user-friendly trade identification
     */
    private String generateSimpleName(String profession, ItemStack result, List<ItemStack> ingredients,
            String tradeId) {
        // Look up an existing simple name in the SimpleTradeMapper
        String existingName = SimpleTradeMapper.getSimpleName(profession, tradeId);
        if (existingName != null) {
            return existingName;
        }

        // Generate a simple name based on result material and any variants
        String baseName = result.getType().name().toLowerCase().replace("_", "");

        // Add variant suffix if the item has specific enchantments or unique
        // properties
        if (result.hasItemMeta()) {
            ItemMeta meta = result.getItemMeta();

            if (result.getType() == Material.ENCHANTED_BOOK
                    && meta instanceof EnchantmentStorageMeta esm) {
                // A book with no stored enchantments keeps the plain material name.
                if (esm.hasStoredEnchants()) {
                    Map.Entry<Enchantment, Integer> firstEnchant = esm.getStoredEnchants()
                            .entrySet().iterator().next();
                    // For enchanted books the material name is replaced entirely by the first
                    // stored enchantment and its level, for example "mending_1".
                    baseName = firstEnchant.getKey().getKey().getKey().toLowerCase() + "_"
                            + String.valueOf(firstEnchant.getValue());
                }
            } else if (meta.hasEnchants()) {
                // Add enchant info for tools, armor, etc.
                Map.Entry<Enchantment, Integer> firstEnchant = meta.getEnchants().entrySet()
                        .iterator().next();
                // Other items keep the material name and append only the first enchantment.
                baseName += "_" + firstEnchant.getKey().getKey().getKey().toLowerCase() + "_"
                        + String.valueOf(firstEnchant.getValue());
            }
        }

        // Check for collisions and add suffix if needed
        if (SimpleTradeMapper.hasSimpleName(profession, baseName)) {
            // The ID ends with the 8-character hex hash, so this appends its last 4 characters.
            // For example, "farmer_l2_0a1b2c3d" gives the suffix "_2c3d".
            baseName += "_" + tradeId.substring(tradeId.length() - 4);
        }

        return baseName;
    }

    /**
     * Represents a detected trade with all its information
     */
    public static class DetectedTrade {
        private final String tradeId;
        private final String profession;
        private final int level;
        private final List<ItemStack> ingredients;
        private final ItemStack result;
        private final int uses;
        private final int maxUses;
        private final boolean isKnown;
        private final String knownTradeId;
        private final String simpleName;

        public DetectedTrade(String tradeId, String profession, int level, List<ItemStack> ingredients,
                ItemStack result, int uses, int maxUses, boolean isKnown,
                String knownTradeId, String simpleName) {
            this.tradeId = tradeId;
            this.profession = profession;
            this.level = level;
            // The list copy is shallow. The ItemStack objects in it are the same ones the caller
            // passed in.
            this.ingredients = new ArrayList<>(ingredients); // Defensive copy
            this.result = result.clone(); // Defensive copy
            this.uses = uses;
            this.maxUses = maxUses;
            this.isKnown = isKnown;
            this.knownTradeId = knownTradeId;
            this.simpleName = simpleName;
        }

        /**
         * All fields are final, so a DetectedTrade is a snapshot of the recipe when it was
         * analyzed.
         */
        public String getTradeId() {
            return tradeId;
        }

        public String getProfession() {
            return profession;
        }

        public int getLevel() {
            return level;
        }

        public List<ItemStack> getIngredients() {
            return new ArrayList<>(ingredients); // Defensive copy
        }

        public ItemStack getResult() {
            return result.clone(); // Defensive copy
        }

        public int getUses() {
            return uses;
        }

        public int getMaxUses() {
            return maxUses;
        }

        public boolean isKnown() {
            return isKnown;
        }

        public String getKnownTradeId() {
            return knownTradeId;
        }

        public String getSimpleName() {
            return simpleName;
        }

        @Override
        public String toString() {
            return String.format("DetectedTrade{id=%s, profession=%s, level=%d, result=%s, known=%s, simpleName=%s}",
                    tradeId, profession, level, result.getType().name(), isKnown, simpleName);
        }
    }
}
