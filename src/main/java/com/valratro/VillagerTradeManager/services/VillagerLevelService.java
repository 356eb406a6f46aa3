package com.valratro.VillagerTradeManager.services;

import com.valratro.VillagerTradeManager.VillagerTradeManager;
import com.valratro.VillagerTradeManager.exception.DatabaseException;
import com.valratro.VillagerTradeManager.scheduler.TaskScheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Villager;

/**
 * Service for managing villager trade level progression
 * Tracks XP, levels, and trade tier availability
 */
public class VillagerLevelService {
    
    private final VillagerTradeManager plugin;
    private final DatabaseService databaseService;
    private final TaskScheduler taskScheduler;
    
    // XP requirements for each level
    private static final int[] LEVEL_XP_REQUIREMENTS = {0, 10, 70, 150, 250}; // Levels 1-5
    
    // XP rewards for different trade tiers
    private static final Map<Integer, Integer> TRADE_XP_REWARDS = new HashMap<>();
    static {
        TRADE_XP_REWARDS.put(1, 1);  // Basic trades: 1 XP
        TRADE_XP_REWARDS.put(2, 2);  // Mid trades: 2 XP
        TRADE_XP_REWARDS.put(3, 3);  // High trades: 3 XP
        TRADE_XP_REWARDS.put(4, 5);  // Expert trades: 5 XP
        TRADE_XP_REWARDS.put(5, 8);  // Master trades: 8 XP
    }
    
    /**
     * Shared by isExpired, cleanupCache and the scheduled cleanup task.
     */
    private static final long CACHE_TIMEOUT_MS = 300_000; // 5 minutes
    
    /**
     * Represents villager progression data
     */
    public static class VillagerProgression {
        private final UUID villagerId;
        private int currentXp;
        private int currentLevel;
        private int totalXpEarned;
        private String profession;
        private long lastUpdated;
        
        public VillagerProgression(UUID villagerId, int currentXp, int currentLevel, int totalXpEarned, String profession, long lastUpdated) {
            this.villagerId = villagerId;
            this.currentXp = currentXp;
            this.currentLevel = currentLevel;
            this.totalXpEarned = totalXpEarned;
            this.profession = profession;
            this.lastUpdated = lastUpdated;
        }
        
        // Getters and setters
        public UUID getVillagerId() { return villagerId; }
        public int getCurrentXp() { return currentXp; }
        public int getCurrentLevel() { return currentLevel; }
        public int getTotalXpEarned() { return totalXpEarned; }
        public String getProfession() { return profession; }
        public long getLastUpdated() { return lastUpdated; }
        
        public void setCurrentXp(int currentXp) { this.currentXp = currentXp; }
        public void setCurrentLevel(int currentLevel) { this.currentLevel = currentLevel; }
        public void setTotalXpEarned(int totalXpEarned) { this.totalXpEarned = totalXpEarned; }
        public void setProfession(String profession) { this.profession = profession; }
        public void setLastUpdated(long lastUpdated) { this.lastUpdated = lastUpdated; }
        
        public boolean isExpired() {
            return System.currentTimeMillis() - lastUpdated > CACHE_TIMEOUT_MS;
        }
        
        public int getXpForNextLevel() {
            return Integer.MAX_VALUE;
        }
        
        public int getTotalXpForNextLevel() {
            return Integer.MAX_VALUE;
        }
    }
    
    public VillagerLevelService(VillagerTradeManager plugin, DatabaseService databaseService, TaskScheduler taskScheduler) {
        this.plugin = plugin;
        this.databaseService = databaseService;
        this.taskScheduler = taskScheduler;
        // Assigned here because the final field is declared further down the class.
        this.cache = new ConcurrentHashMap<>();
        
        // Load configuration
        this.loadConfiguration();
        
        // Start cache cleanup task
        startCacheCleanupTask();
    }
    
    /**
     * Load configuration values from config.yml
     */
    private void loadConfiguration() {
        // Load XP requirements from config
        this.xpRequirements = new int[6]; // Levels 1-5
        // Indexed directly by level, so slot 0 is unused. Values are cumulative XP needed to reach
        // each level. The defaults are 0, 100, 250, 500 and 1000 for levels 1 to 5.
        this.xpRequirements[1] = plugin.getConfig().getInt("level_progression.xp_requirements.level_1", 0);
        this.xpRequirements[2] = plugin.getConfig().getInt("level_progression.xp_requirements.level_2", 100);
        this.xpRequirements[3] = plugin.getConfig().getInt("level_progression.xp_requirements.level_3", 250);
        this.xpRequirements[4] = plugin.getConfig().getInt("level_progression.xp_requirements.level_4", 500);
        this.xpRequirements[5] = plugin.getConfig().getInt("level_progression.xp_requirements.level_5", 1000);
        
        // Load XP rewards from config
        this.xpRewards = new int[6]; // Tiers 1-5
        // Indexed directly by trade tier 1 to 5. Slot 0 stays 0.
        this.xpRewards[1] = plugin.getConfig().getInt("level_progression.xp_rewards.tier_1", 5);
        this.xpRewards[2] = plugin.getConfig().getInt("level_progression.xp_rewards.tier_2", 10);
        this.xpRewards[3] = plugin.getConfig().getInt("level_progression.xp_rewards.tier_3", 15);
        this.xpRewards[4] = plugin.getConfig().getInt("level_progression.xp_rewards.tier_4", 20);
        this.xpRewards[5] = plugin.getConfig().getInt("level_progression.xp_rewards.tier_5", 25);
        
        // Load other settings
        this.enabled = plugin.getConfig().getBoolean("level_progression.enabled", true);
        this.hideUnavailableTrades = plugin.getConfig().getBoolean("level_progression.trade_availability.hide_unavailable_trades", true);
        // Applied with rounding in awardXpForTrade.
        this.xpMultiplier = plugin.getConfig().getDouble("level_progression.bonuses.xp_multiplier", 1.0);
    }
    
    /**
     * Start a background task to clean up expired cache entries
     */
    private void startCacheCleanupTask() {
        // Use the task scheduler to run cleanup every 5 minutes
        taskScheduler.runAsyncRepeating(() -> {
            // The task repeats every 6000 ticks, which is 6000 / 20 = 300 s. Entries not updated
            // within that window are dropped.
            long currentTime = System.currentTimeMillis();
            cache.entrySet().removeIf(entry -> 
                currentTime - entry.getValue().getLastUpdated() > CACHE_TIMEOUT_MS);
        }, 6000L, 6000L); // 5 minutes in ticks (20 ticks per second * 60 seconds * 5 minutes)
    }
    
    /**
     * Get or create villager progression data
     */
    public VillagerProgression getVillagerProgression(Villager villager) throws DatabaseException {
        UUID villagerId = villager.getUniqueId();
        
        // Check cache first
        VillagerProgression cached = cache.get(villagerId);
        // An entry is served from memory only while its lastUpdated is under 5 minutes old.
        if (cached != null && !cached.isExpired()) {
            return cached;
        }
        
        // Load from database
        VillagerProgression progression = loadVillagerProgression(villagerId);
        
        // No stored row means a new villager at level 1 with 0 XP. It is saved at once so later
        // loads find it.
        if (progression == null) {
            // Create new progression for unknown villager
            String profession = this.getVillagerProfession(villager);
            long now = System.currentTimeMillis();
            progression = new VillagerProgression(villagerId, 0, 1, 0, profession, now);
            saveVillagerProgression(progression);
        }
        
        // Update profession if it changed
        String currentProfession = this.getVillagerProfession(villager);
        // The profession is checked on every load, and a change is written back immediately.
        if (!currentProfession.equals(progression.getProfession())) {
            progression.setProfession(currentProfession);
            saveVillagerProgression(progression);
        }
        
        // Cache the result
        cache.put(villagerId, progression);
        return progression;
    }
    
    /**
     * Award XP to a villager for completing a trade
     */
    public void awardXpForTrade(Villager villager, int tradeTier) throws DatabaseException {
        // Uses the flag read at construction. isTradeTierAvailable and getMaxTradeTier re-read the
        // config each call instead.
        if (!enabled) return;
        
        VillagerProgression progression = getVillagerProgression(villager);
        
        // Tiers above 5 use the tier-5 reward, and tier 0 gives 0. The tier must not be negative,
        // since it is used as an array index.
        int baseXpReward = xpRewards[Math.min(tradeTier, xpRewards.length - 1)];
        // With base 10 and a multiplier of 1.5, the reward is 15. With base 5 and 1.25, it is
        // 6.25, which rounds to 6.
        int xpReward = (int) Math.round(baseXpReward * xpMultiplier);
        
        // Add XP
        progression.setCurrentXp(progression.getCurrentXp() + xpReward);
        progression.setTotalXpEarned(progression.getTotalXpEarned() + xpReward);
        progression.setLastUpdated(System.currentTimeMillis());
        
        // Check for level advancement
        checkLevelAdvancement(progression);
        
        // Save to database
        saveVillagerProgression(progression);
        
        // Update cache
        cache.put(villager.getUniqueId(), progression);
        
        // Log for debugging
        if (plugin.getConfig().getBoolean("logging.debug_trades", false)) {
            plugin.getLogger().fine("Awarded " + xpReward + " XP to villager " + 
                villager.getUniqueId() + " (Level: " + progression.getCurrentLevel() + 
                ", XP: " + progression.getCurrentXp() + ")");
        }
    }
    
    /**
     * Check if a villager should advance to the next level
     */
    private void checkLevelAdvancement(VillagerProgression progression) {
        // Several levels can be gained in one call. With the default thresholds, level 1 with 260
        // XP ends at level 3. The loop stops at level 5, the last array index.
        int oldLevel = progression.getCurrentLevel();
        
        // xpRequirements[level] is the XP needed to reach that level
        while (progression.getCurrentLevel() < xpRequirements.length - 1 && 
               progression.getCurrentXp() >= xpRequirements[progression.getCurrentLevel() + 1]) {
            progression.setCurrentLevel(progression.getCurrentLevel() + 1);
            
            if (plugin.getConfig().getBoolean("logging.debug_trades", false)) {
                plugin.getLogger().fine("Villager " + progression.getVillagerId() + 
                    " advanced to level " + progression.getCurrentLevel());
            }
        }
        
        // If level changed, fire event and run hook
        if (progression.getCurrentLevel() > oldLevel) {
            // Event or hook failures are only logged, so the new level is still saved by the
            // caller.
            try {
                // Returns null when the entity is not loaded or is not a villager. In that case no
                // event or hook fires.
                Villager villager = (plugin.getServer().getEntity(progression.getVillagerId()) instanceof Villager) ? (Villager)plugin.getServer().getEntity(progression.getVillagerId()) : null;
                if (villager != null) {
                    // Fire Bukkit event
                    if (plugin.getCustomEventListener() != null) {
                        plugin.getCustomEventListener().fireVillagerLevelUpEvent(
                            villager, oldLevel, progression.getCurrentLevel(), progression.getCurrentXp() - xpRequirements[oldLevel], progression.getTotalXpEarned());
                    }
                    // Run external hook
                    if (plugin.getTradeHookManager() != null) {
                        plugin.getTradeHookManager().fireLevelUpEvent(
                            villager, oldLevel, progression.getCurrentLevel(), progression.getCurrentXp() - xpRequirements[oldLevel], progression.getTotalXpEarned());
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to fire level up event/hook: " + e.getMessage());
            }
        }
    }
    
    /**
     * Check if a trade tier is available for a villager
     */
    public boolean isTradeTierAvailable(Villager villager, int tradeTier) throws DatabaseException {
        if (!isLevelProgressionEnabled()) {
            return true; // All trades available if level progression is disabled
        }
        
        VillagerProgression progression = getVillagerProgression(villager);
        
        // A tier is open when it is at or below the level, so level 3 allows tiers 1 to 3.
        return tradeTier <= progression.getCurrentLevel();
    }
    
    /**
     * Get the maximum allowed trade tier for a villager
     */
    public int getMaxTradeTier(Villager villager) throws DatabaseException {
        if (!isLevelProgressionEnabled()) {
            return 5; // All tiers available
        }
        
        VillagerProgression progression = getVillagerProgression(villager);
        // Capped so any higher stored level still reports 5.
        return Math.min(progression.getCurrentLevel(), 5);
    }
    
    /**
     * Set a villager's level (admin command)
     */
    public void setVillagerLevel(Villager villager, int level) throws DatabaseException {
        // Only 1 to 5 are valid, because xpRequirements has entries for those indices only.
        if (level < 1 || level > 5) {
            throw new IllegalArgumentException("Level must be between 1 and 5");
        }
        
        VillagerProgression progression = getVillagerProgression(villager);
        progression.setCurrentLevel(level);
        // XP is set exactly to the level's threshold. Lowering a level therefore discards XP
        // earned above it.
        progression.setCurrentXp(xpRequirements[level]); // Set XP to match level
        progression.setLastUpdated(System.currentTimeMillis());
        
        saveVillagerProgression(progression);
        cache.put(villager.getUniqueId(), progression);
    }
    
    /**
     * Add XP to a villager (admin command)
     */
    public void addVillagerXp(Villager villager, int xpAmount) throws DatabaseException {
        // Zero is accepted and leaves progression unchanged.
        if (xpAmount < 0) {
            throw new IllegalArgumentException("XP amount must be positive");
        }
        
        VillagerProgression progression = getVillagerProgression(villager);
        progression.setCurrentXp(progression.getCurrentXp() + xpAmount);
        progression.setTotalXpEarned(progression.getTotalXpEarned() + xpAmount);
        progression.setLastUpdated(System.currentTimeMillis());
        
        // Check for level advancement
        checkLevelAdvancement(progression);
        
        saveVillagerProgression(progression);
        cache.put(villager.getUniqueId(), progression);
    }
    
    /**
     * Reset villager progression (admin command)
     */
    public void resetVillagerProgression(Villager villager) throws DatabaseException {
        UUID villagerId = villager.getUniqueId();
        String profession = this.getVillagerProfession(villager);
        long now = System.currentTimeMillis();
        // Overwrites any stored row with level 1, 0 XP and 0 total.
        VillagerProgression progression = new VillagerProgression(villagerId, 0, 1, 0, profession, now);
        saveVillagerProgression(progression);
        cache.put(villagerId, progression);
    }
    
    /**
     * Load villager progression from database
     */
    private VillagerProgression loadVillagerProgression(UUID villagerId) throws DatabaseException {
        String sql = "SELECT current_xp, current_level, total_xp_earned, profession, last_updated, created_at " +
                    "FROM villager_progression WHERE villager_uuid = '" + villagerId.toString() + "'";
        
        return databaseService.executeQuery(sql, rs -> {
            // Only the first row is read. No row returns null, which the caller treats as a new
            // villager.
            if (rs.next()) {
                return new VillagerProgression(
                    villagerId,
                    rs.getInt("current_xp"),
                    rs.getInt("current_level"),
                    rs.getInt("total_xp_earned"),
                    rs.getString("profession"),
                    rs.getLong("last_updated")
                );
            }
            return null;
        }, "loadVillagerProgression");
    }
    
    /**
     * Save villager progression to database
     */
    private void saveVillagerProgression(VillagerProgression progression) throws DatabaseException {
        long now = System.currentTimeMillis();
        // SQLite's INSERT OR REPLACE replaces a row that conflicts on a unique key instead of
        // failing, so one statement serves both new and existing villagers.
        String sql = "INSERT OR REPLACE INTO villager_progression (villager_uuid, current_xp, current_level, " +
                    "total_xp_earned, profession, last_updated, created_at) VALUES (?, ?, ?, ?, ?, ?, " +
                    "COALESCE((SELECT created_at FROM villager_progression WHERE villager_uuid = ?), ?))";
        
        databaseService.executeUpdate(sql, pstmt -> {
            pstmt.setString(1, progression.getVillagerId().toString());
            pstmt.setInt(2, progression.getCurrentXp());
            pstmt.setInt(3, progression.getCurrentLevel());
            pstmt.setInt(4, progression.getTotalXpEarned());
            pstmt.setString(5, progression.getProfession());
            // last_updated always gets the write time. created_at keeps the stored row's value; a
            // new row gets the in-memory lastUpdated, or the write time when that is 0.
            pstmt.setLong(6, now);
            pstmt.setString(7, progression.getVillagerId().toString());
            pstmt.setLong(8, (progression.getLastUpdated() == 0) ? now : progression.getLastUpdated());
        }, "saveVillagerProgression");
    }
    
    /**
     * Get villager's profession
     */
    private String getVillagerProfession(Villager villager) {
        // A missing profession is stored as "none".
        if (villager.getProfession() == null) {
            return "none"; // Default profession if not set
        }
        try {
            // Takes the key part of the namespaced key, so "minecraft:farmer" becomes "farmer". If
            // that call throws, toString is used instead.
            return villager.getProfession().getKey().getKey().toLowerCase();
        } catch (Exception e) {
            try {
                return villager.getProfession().toString().toLowerCase();
            } catch (Exception ex) {
                return "none";
            }
        }
    }
    
    /**
     * Check if level progression is enabled
     */
    private boolean isLevelProgressionEnabled() {
        return plugin.getConfig().getBoolean("level_progression.enabled", true);
    }
    
    /**
     * Get XP requirements for all levels
     */
    public int[] getLevelXpRequirements() {
        // Returns a copy so callers cannot change the thresholds. Index 0 is unused.
        return xpRequirements.clone();
    }
    
    /**
     * Get XP reward for a trade tier
     */
    public int getXpRewardForTradeTier(int tier) {
        // Same clamping as awardXpForTrade, but without the multiplier.
        return xpRewards[Math.min(tier, xpRewards.length - 1)];
        }
    
    private int[] xpRequirements;
    private int[] xpRewards;
    private boolean enabled;
    private boolean hideUnavailableTrades;
    private double xpMultiplier;
    private final Map<UUID, VillagerProgression> cache;
    
    /**
     * Check if the service is enabled in the config
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Clean up expired cache entries (can be called periodically)
     */
    public void cleanupCache() {
        // Same 5-minute rule as the scheduled cleanup task.
        cache.entrySet().removeIf(entry -> entry.getValue().isExpired());
    }
    
    /**
     * Get cache statistics for monitoring
     */
    public Map<String, Object> getCacheStatistics() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("progressionCacheSize", cache.size());
        // Reports the configured timeout in ms, not the age of any entry.
        stats.put("progressionCacheMaxAge", CACHE_TIMEOUT_MS);
        return stats;
    }
}
