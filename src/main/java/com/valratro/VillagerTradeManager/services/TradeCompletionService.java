/*
 * Supplies tab-completion lists for trade commands: profession names, trade names and IDs per
 * profession, and a fixed list of emerald costs. Trade completions come from two maps, keyed by
 * lower-cased profession, which refreshCache builds off-thread from the static registry, the
 * simple-name mappings and stored dynamic trades. Each new map is built locally and then swapped
 * into a volatile field whole, so readers see either the old map or the new one. Lookups call
 * ensureCacheFresh first, which blocks the caller on a rebuild once the last one is over five
 * minutes old; forceCacheRefresh zeroes the timestamp so the next lookup rebuilds.
 */
package com.valratro.VillagerTradeManager.services;

import com.valratro.VillagerTradeManager.VillagerTradeManager;
import com.valratro.VillagerTradeManager.exception.DatabaseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.util.StringUtil;

/**
 * Service for providing autocompletion for trade-related commands Handles both
 * static and dynamic trades
 */
public class TradeCompletionService {

    private final VillagerTradeManager plugin;
    private final TradeRegistry tradeRegistry;
    private final SimpleTradeMapper simpleTradeMapper;
    private final DynamicTradeStorageService dynamicTradeStorage;

    // Cache for completion data
    private volatile Map<String, Set<String>> professionSimpleNames = new HashMap<>();
    /**
     * Replaced as a whole, never edited in place, so readers need no lock.
     */
    private volatile Map<String, Set<String>> professionTradeIds = new HashMap<>();
    /**
     * Zero until the first successful refresh, so the first lookup always rebuilds.
     */
    private volatile long lastCacheUpdate = 0;
    private static final long CACHE_TIMEOUT_MS = 300000; // 5 minutes

    public TradeCompletionService(VillagerTradeManager plugin,
            TradeRegistry tradeRegistry,
            SimpleTradeMapper simpleTradeMapper,
            DynamicTradeStorageService dynamicTradeStorage) {
        this.plugin = plugin;
        this.tradeRegistry = tradeRegistry;
        this.simpleTradeMapper = simpleTradeMapper;
        this.dynamicTradeStorage = dynamicTradeStorage;
    }

    /**
     * Get all known professions, standard and dynamic
     */
    public Set<String> getAllProfessions() {
        Set<String> professions = new HashSet<>();

        // Always include standard professions from TradeRegistry
        professions.addAll(TradeRegistry.getAllProfessions());

        // Add any non-standard professions that have dynamic trades
        try {
            // Statistics keys other than "total" count as profession names. The get() blocks the
            // calling thread until storage answers. On failure, the standard professions are still
            // returned.
            dynamicTradeStorage.getTradeStatistics().thenAccept(stats -> stats.keySet().stream()
                    .filter(key -> !key.equals("total"))
                    .forEach(professions::add)).get(); // Block for command completion
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load dynamic professions for completion: " + e.getMessage());
        }

        return professions;
    }

    /**
     * Get profession completions based on input
     */
    public List<String> getProfessionCompletions(String input) {
        Set<String> professions = getAllProfessions();
        List<String> completions = new ArrayList<>();
        // Bukkit prefix-matches without regard to case, so "fa" against farmer and fisherman
        // yields only farmer, and empty input yields every profession.
        StringUtil.copyPartialMatches(input, professions, completions);
        Collections.sort(completions);
        return completions;
    }

    /**
     * Get trade completions for a specific profession
     */
    public List<String> getTradeCompletions(String profession, String input) {
        // Ensure cache is updated
        ensureCacheFresh();

        // A set, so a simple name that equals a trade ID is offered once. An unknown profession
        // leaves it empty and returns an empty list.
        Set<String> allTrades = new HashSet<>();

        // Add simple names
        Set<String> simpleNames = professionSimpleNames.get(profession.toLowerCase());
        if (simpleNames != null) {
            allTrades.addAll(simpleNames);
        }

        // Add trade IDs
        Set<String> tradeIds = professionTradeIds.get(profession.toLowerCase());
        if (tradeIds != null) {
            allTrades.addAll(tradeIds);
        }

        List<String> completions = new ArrayList<>();
        StringUtil.copyPartialMatches(input, allTrades, completions);
        Collections.sort(completions);
        return completions;
    }

    /**
     * Get emerald cost completions
     */
    public List<String> getEmeraldCostCompletions(String input) {
        // Provide common emerald costs
        List<String> commonCosts = Arrays.asList(
                "1", "2", "3", "4", "5", "6", "7", "8", "9", "10",
                "15", "20", "25", "30", "35", "40", "45", "50", "55", "60", "64");

        List<String> completions = new ArrayList<>();
        // Sorting is by string, so input "1" gives "1", "10", "15" and "2" sorts after "15".
        StringUtil.copyPartialMatches(input, commonCosts, completions);
        Collections.sort(completions);
        return completions;
    }

    /**
     * Update completion cache asynchronously
     */
    public CompletableFuture<Void> refreshCache() {
        // Runs on the common pool. Callers that need the result must wait on the returned future,
        // as ensureCacheFresh does.
        return CompletableFuture.runAsync(() -> {
            try {
                Map<String, Set<String>> newSimpleNames = new HashMap<>();
                Map<String, Set<String>> newTradeIds = new HashMap<>();

                // Load static trades
                for (String profession : TradeRegistry.getAllProfessions()) {
                    // Simple names from mappings
                    Set<String> simpleNames = SimpleTradeMapper.getSimpleNames(profession);
                    // Professions with no names or IDs get no key, which professionHasTrades
                    // treats the same as empty sets.
                    if (!simpleNames.isEmpty()) {
                        newSimpleNames.put(profession.toLowerCase(), new HashSet<>(simpleNames));
                    }

                    // Trade IDs from registry
                    List<String> tradeIds = TradeRegistry.getTradesForProfession(profession);
                    if (!tradeIds.isEmpty()) {
                        newTradeIds.put(profession.toLowerCase(), new HashSet<>(tradeIds));
                    }
                }

                // Load dynamic trades
                try {
                    // The maps are published only inside this callback. If loading dynamic trades
                    // fails, the static data just built is dropped and the timestamp stays old, so
                    // the next lookup tries again.
                    dynamicTradeStorage.loadAllDynamicTrades()
                            .thenAccept(dynamicTrades -> {
                                // Add dynamic trades to completion sets
                                for (DynamicTradeDetector.DetectedTrade trade : dynamicTrades.values()) {
                                    String profession = trade.getProfession().toLowerCase();

                                    // Add simple name
                                    newSimpleNames.computeIfAbsent(profession, k -> new HashSet<>())
                                            .add(trade.getSimpleName());

                                    // Add trade ID
                                    newTradeIds.computeIfAbsent(profession, k -> new HashSet<>())
                                            .add(trade.getTradeId());
                                }

                                // Update cache atomically
                                professionSimpleNames = newSimpleNames;
                                // Both fields are assigned one after the other, so a reader
                                // between the two lines can pair new simple names with old trade
                                // IDs.
                                professionTradeIds = newTradeIds;
                                lastCacheUpdate = System.currentTimeMillis();

                                plugin.getLogger().fine("Refreshed trade completion cache with "
                                        + dynamicTrades.size() + " dynamic trades");
                            })
                            .get(); // Block for consistency
                } catch (Exception e) {
                    // get() wraps callback failures, so the storage error is found as the cause.
                    if (e.getCause() instanceof DatabaseException) {
                        plugin.getLogger().warning("Failed to load dynamic trades for cache refresh: " + e.getCause().getMessage());
                    } else {
                        plugin.getLogger().warning("Failed to refresh trade completion cache: " + e.getMessage());
                    }
                }

            } catch (Exception e) {
                plugin.getLogger().warning("Failed to refresh trade completion cache: " + e.getMessage());
            }
        });
    }

    /**
     * Ensure completion cache is fresh
     */
    private void ensureCacheFresh() {
        long now = System.currentTimeMillis();
        // Example: last update at 1,000 ms and now 301,001 ms gives 300,001, which is over the
        // limit and triggers a blocking rebuild.
        if (now - lastCacheUpdate > CACHE_TIMEOUT_MS) {
            try {
                // Blocking here means the first completion after expiry waits for the whole
                // rebuild, including the database read.
                refreshCache().get(); // Block if cache is stale
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to refresh completion cache: " + e.getMessage());
            }
        }
    }

    /**
     * Get cache statistics
     */
    public Map<String, Integer> getCacheStatistics() {
        Map<String, Integer> stats = new HashMap<>();
        // Counts only professions that have simple names. Professions with only trade IDs are not
        // included.
        stats.put("professions", professionSimpleNames.size());
        stats.put("total_simple_names", professionSimpleNames.values().stream().mapToInt(Set::size).sum());
        stats.put("total_trade_ids", professionTradeIds.values().stream().mapToInt(Set::size).sum());
        // Before any successful refresh, this measures from time zero.
        stats.put("cache_age_seconds", (int) ((System.currentTimeMillis() - lastCacheUpdate) / 1000));
        return stats;
    }

    /**
     * Check if a profession has any trades available
     */
    public boolean professionHasTrades(String profession) {
        ensureCacheFresh();
        String prof = profession.toLowerCase();
        // True when either set has an entry, so a profession with only IDs or only simple names
        // still counts.
        return (professionSimpleNames.containsKey(prof) && !professionSimpleNames.get(prof).isEmpty()) || (professionTradeIds.containsKey(prof) && !professionTradeIds.get(prof).isEmpty());
    }

    /**
     * Get a summary of the number of simple names and trade IDs for a profession
     */
    public String getProfessionTradeSummary(String profession) {
        ensureCacheFresh();
        String prof = profession.toLowerCase();

        int simpleNames = professionSimpleNames.getOrDefault(prof, Collections.emptySet()).size();
        int tradeIds = professionTradeIds.getOrDefault(prof, Collections.emptySet()).size();

        // Echoes the profession as given, while the counts use the lower-cased key.
        return String.format("%s: %d simple names, %d trade IDs", profession, simpleNames, tradeIds);
    }

    /**
     * Force cache refresh (for admin commands)
     */
    public void forceCacheRefresh() {
        // Does not rebuild by itself. The next lookup sees the age over five minutes and rebuilds
        // then.
        lastCacheUpdate = 0;
    }
}
