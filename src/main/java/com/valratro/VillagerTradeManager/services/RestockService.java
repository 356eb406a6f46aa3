/*
 * Restocks villager offers by setting their uses back to zero, and counts per villager how many
 * full restocks happened on the current day. The once-a-minute timer, restockAllVillagers and the
 * trade listener all schedule their work through TaskScheduler. Full restocks go through
 * restockVillager, which refills every offer, raises the day's count in a cached RestockData and
 * hands a copy of its fields to DatabaseService for an asynchronous write. canRestockToday reads
 * the same cache to hold timed restocks to the daily limit, while instant restock refills only
 * exhausted offers and records nothing.
 */
package com.valratro.VillagerTradeManager.services;

import com.valratro.VillagerTradeManager.VillagerTradeManager;
import com.valratro.VillagerTradeManager.events.VillagerTradeEvent;
import com.valratro.VillagerTradeManager.exception.DatabaseException;
import com.valratro.VillagerTradeManager.scheduler.TaskScheduler;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.World;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.MerchantRecipe;

/**
 * Restocks villager trades: on command, every restock interval when custom restock is on (within
 * the daily limit unless restock is unlimited), and right after a trade uses an offer up when
 * instant restock is on. The settings themselves live in SettingsService.
 */
public class RestockService implements Listener {

    private final VillagerTradeManager plugin;
    private final DatabaseService databaseService;
    private final SettingsService settingsService;
    private final TaskScheduler taskScheduler;

    // Rows of villager_restock_data, keyed by villager UUID
    private final Map<String, RestockData> restockCache = new ConcurrentHashMap<>();
    /**
     * Once the cache holds this many villagers, the next load empties it before adding its own
     * entry.
     */
    private static final int MAX_RESTOCK_CACHE_SIZE = 10000;

    // Minutes counted by the timer since the last automatic restock
    private int minutesSinceRestock = 0;

    public RestockService(VillagerTradeManager plugin, DatabaseService databaseService,
                          SettingsService settingsService, TaskScheduler taskScheduler) {
        this.plugin = plugin;
        this.databaseService = databaseService;
        this.settingsService = settingsService;
        this.taskScheduler = taskScheduler;
    }

    /**
     * Starts the automatic restock timer. It runs once a minute, so a changed interval applies
     * without a restart.
     */
    public void start() {
        // 1200 ticks is one minute at 20 ticks a second, so the first run comes a minute after
        // start and then one each minute.
        taskScheduler.runSyncRepeating(() -> {
            if (!settingsService.isCustomRestockEnabled()) {
                return;
            }
            // The counter advances only while custom restock is on and is compared after the
            // increment: with an interval of 30, the 30th enabled run makes it 30, which is not
            // below 30, so it resets and restocks. An interval of 1 or less restocks on every run.
            if (++minutesSinceRestock < settingsService.getRestockIntervalMinutes()) {
                return;
            }
            minutesSinceRestock = 0;
            for (World world : plugin.getServer().getWorlds()) {
                for (Villager villager : world.getEntitiesByClass(Villager.class)) {
                    // Each villager gets its own scheduled task, so the offer check and the
                    // restock run on a later tick than the world scan.
                    taskScheduler.runSyncForEntity(villager, () -> {
                        // Only villagers with a used offer restock, so an idle villager keeps its
                        // daily restocks.
                        if (villager.getRecipes().stream().anyMatch(recipe -> recipe.getUses() > 0)
                                && canRestockToday(villager)) {
                            restockVillager(villager);
                        }
                    });
                }
            }
        }, 1200L, 1200L);
    }

    /**
     * Restocks every villager in the loaded worlds.
     *
     * @return the number of villagers restocked
     */
    public int restockAllVillagers() {
        // The count rises as each restock is scheduled, so it is the number of villagers found in
        // loaded worlds. The daily limit is not checked here, but each of these restocks still
        // raises the day's count.
        int count = 0;
        for (World world : plugin.getServer().getWorlds()) {
            for (Villager villager : world.getEntitiesByClass(Villager.class)) {
                taskScheduler.runSyncForEntity(villager, () -> restockVillager(villager));
                count++;
            }
        }
        return count;
    }

    @EventHandler
    public void onVillagerTrade(VillagerTradeEvent event) {
        // Instant restock refills only offers at their use limit and does not touch the daily
        // count or the stored restock data.
        if (!settingsService.isInstantRestockEnabled()) {
            return;
        }
        Villager villager = event.getVillager();
        // The offers are checked a tick after the trade.
        taskScheduler.runSyncLater(() -> {
            // The list is copied and written back with setRecipes only when at least one offer was
            // refilled.
            List<MerchantRecipe> recipes = new ArrayList<>(villager.getRecipes());
            boolean refilled = false;
            for (MerchantRecipe recipe : recipes) {
                if (recipe.getUses() >= recipe.getMaxUses()) {
                    recipe.setUses(0);
                    refilled = true;
                }
            }
            if (refilled) {
                villager.setRecipes(recipes);
            }
        }, 1L);
    }

    /**
     * Refills all of a villager's offers and records the restock.
     */
    private void restockVillager(Villager villager) {
        // Every offer's uses go to zero whether or not it was used, and the new list is set on the
        // villager before the restock is counted.
        List<MerchantRecipe> recipes = new ArrayList<>(villager.getRecipes());
        for (MerchantRecipe recipe : recipes) {
            recipe.setUses(0);
        }
        villager.setRecipes(recipes);

        String villagerUuid = villager.getUniqueId().toString();
        // data is the cached object itself, so the changes below are seen at once by
        // canRestockToday without waiting for the database write.
        RestockData data = getRestockData(villagerUuid);
        long today = LocalDate.now().toEpochDay();
        // Days are compared as epoch days of the server's local date: a count of 3 left from
        // yesterday becomes 0 here and then 1 after the increment.
        if (data.lastResetDay != today) {
            data.restockCountToday = 0;
            data.lastResetDay = today;
        }
        data.restockCountToday++;
        data.lastRestockTime = System.currentTimeMillis();
        saveRestockData(villagerUuid, data);
    }

    private boolean canRestockToday(Villager villager) {
        if (settingsService.isUnlimitedRestock()) {
            return true;
        }
        // A count stored for an earlier day counts as 0 here without being changed: with a limit
        // of 3, a count of 3 from today refuses, while a count of 3 from yesterday allows.
        RestockData data = getRestockData(villager.getUniqueId().toString());
        int countToday = data.lastResetDay == LocalDate.now().toEpochDay() ? data.restockCountToday : 0;
        return countToday < settingsService.getRestockLimitPerDay();
    }

    private RestockData getRestockData(String villagerUuid) {
        RestockData data = restockCache.get(villagerUuid);
        if (data != null) {
            return data;
        }

        try {
            // A villager with no row gets all zeros; a last reset day of 0 never equals today, so
            // its first restock starts the count at 1.
            data = databaseService.executeQuery(
                "SELECT last_restock_time, restock_count_today, last_reset_day " +
                "FROM villager_restock_data WHERE villager_uuid = ?",
                rs -> rs.next()
                    ? new RestockData(rs.getLong("last_restock_time"), rs.getInt("restock_count_today"), rs.getLong("last_reset_day"))
                    : new RestockData(0, 0, 0),
                "loadRestockData", villagerUuid
            );
        } catch (DatabaseException e) {
            logDatabaseException("Could not load restock data", e, Level.WARNING);
            // On a failed load the zero row is cached like a loaded one, and later calls use it
            // without querying again.
            data = new RestockData(0, 0, 0);
        }

        // Entries are reloaded from the table when needed, so a full cache is simply emptied.
        if (restockCache.size() >= MAX_RESTOCK_CACHE_SIZE) {
            restockCache.clear();
        }
        restockCache.put(villagerUuid, data);
        return data;
    }

    private void saveRestockData(String villagerUuid, RestockData data) {
        // The fields are copied before the work is queued, so the database thread writes this
        // restock's values even if the cached object changes again first.
        long lastRestockTime = data.lastRestockTime;
        int restockCountToday = data.restockCountToday;
        long lastResetDay = data.lastResetDay;

        // The write runs on DatabaseService's single database thread after writes queued before
        // it; errors are logged inside the task and the future is not waited on.
        databaseService.executeAsync(() -> {
            try {
                databaseService.executeUpdate(
                    "INSERT OR REPLACE INTO villager_restock_data " +
                    "(villager_uuid, last_restock_time, restock_count_today, last_reset_day) VALUES (?, ?, ?, ?)",
                    pstmt -> {
                        pstmt.setString(1, villagerUuid);
                        pstmt.setLong(2, lastRestockTime);
                        pstmt.setInt(3, restockCountToday);
                        pstmt.setLong(4, lastResetDay);
                    },
                    "saveRestockData"
                );
            } catch (DatabaseException e) {
                logDatabaseException("Could not save restock data", e, Level.SEVERE);
            }
            return null;
        }, "saveRestockData");
    }

    private void logDatabaseException(String context, Exception e, Level level) {
        // The wrapping exception only builds the message that is logged; the stack trace is not
        // passed to the logger.
        DatabaseException dbException = new DatabaseException(
            context + ": " + e.getMessage(),
            "RestockService",
            "database_operation",
            e
        );
        plugin.getLogger().log(level, dbException.getMessage());
    }

    /**
     * Reports the restock cache's current size and the size at which it is emptied.
     */
    public Map<String, Object> getCacheStatistics() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("restockCacheSize", restockCache.size());
        stats.put("restockCacheMax", MAX_RESTOCK_CACHE_SIZE);
        return stats;
    }

    /**
     * These read SettingsService on each call, so they show the current settings.
     */
    public boolean isCustomRestockEnabled() { return settingsService.isCustomRestockEnabled(); }
    public int getRestockIntervalMinutes() { return settingsService.getRestockIntervalMinutes(); }
    public int getRestockLimitPerDay() { return settingsService.getRestockLimitPerDay(); }
    public boolean isUnlimitedRestock() { return settingsService.isUnlimitedRestock(); }
    public boolean isInstantRestockEnabled() { return settingsService.isInstantRestockEnabled(); }

    /**
     * One row of villager_restock_data
     */
    private static class RestockData {
        /**
         * Milliseconds since the epoch of the last full restock.
         */
        long lastRestockTime;
        /**
         * Full restocks on lastResetDay; instant refills are not counted.
         */
        int restockCountToday;
        /**
         * Epoch day that restockCountToday belongs to; 0 for a villager never restocked or whose
         * row could not be loaded.
         */
        long lastResetDay;

        RestockData(long lastRestockTime, int restockCountToday, long lastResetDay) {
            this.lastRestockTime = lastRestockTime;
            this.restockCountToday = restockCountToday;
            this.lastResetDay = lastResetDay;
        }
    }
}
