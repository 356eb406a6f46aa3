/*
 * Keeps each player's reputation score, raid count and hero villager kill count in the
 * player_reputation table through DatabaseService. A score maps to one of six tiers whose price
 * multipliers run from 0.7 to 1.5. Reads run on the calling thread and fall back to a neutral
 * score of 0, or zeroed stats, when the row is missing or a DatabaseException is thrown. Each
 * write is handed to executeAsync and first tries an UPDATE that clamps the score in SQL; if no
 * row matched, it inserts a new row for the player instead. A DatabaseException is logged, not
 * rethrown.
 */
package com.valratro.VillagerTradeManager.services;

import com.valratro.VillagerTradeManager.VillagerTradeManager;
import com.valratro.VillagerTradeManager.exception.DatabaseException;

import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.entity.Player;

/**
 * Service for managing player reputation and its effects on trade prices.
 */
public class ReputationService {

    /**
     * Multipliers below 1.0 lower prices and those above 1.0 raise them. getReputationTier(int)
     * picks the tier from score bands.
     */
    public enum ReputationTier {
        HEROIC(0.7, "Heroic"),
        TRUSTED(0.8, "Trusted"),
        FRIENDLY(0.9, "Friendly"),
        NEUTRAL(1.0, "Neutral"),
        SUSPICIOUS(1.2, "Suspicious"),
        HOSTILE(1.5, "Hostile");

        private final double priceMultiplier;
        private final String displayName;

        ReputationTier(double priceMultiplier, String displayName) {
            this.priceMultiplier = priceMultiplier;
            this.displayName = displayName;
        }

        public double getPriceMultiplier() {
            return priceMultiplier;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    private final VillagerTradeManager plugin;
    private final DatabaseService databaseService;

    // Reputation action values
    public static final int RAID_PARTICIPATION_POINTS = 50;
    /**
     * Added to the score for each recorded raid or hero villager kill; the kill value is negative,
     * so it lowers the score.
     */
    public static final int HERO_VILLAGER_KILL_POINTS = -30;

    // Reputation bounds
    public static final int MIN_REPUTATION = -500;
    /**
     * The UPDATE statements keep stored scores within [-500, 1000]. Tiers top out at Heroic from
     * 500, so scores above 500 no longer change prices.
     */
    public static final int MAX_REPUTATION = 1000;
    public static final int NEUTRAL_REPUTATION = 0;

    public ReputationService(VillagerTradeManager plugin, DatabaseService databaseService) {
        this.plugin = plugin;
        this.databaseService = databaseService;
    }

    /**
     * Gets a player's current reputation score.
     * 
     * @param playerUuid The player's UUID
     * @return The reputation score (defaults to neutral if not found)
     */
    public int getPlayerReputation(UUID playerUuid) {
        try {
            // The handler already turns a missing row into 0; the null check covers executeQuery
            // itself returning null.
            Integer reputation = databaseService.executeQuery(
                "SELECT reputation_score FROM player_reputation WHERE player_uuid = ?",
                rs -> rs.next() ? rs.getInt("reputation_score") : NEUTRAL_REPUTATION,
                "getPlayerReputation", playerUuid.toString()
            );
            return reputation != null ? reputation : NEUTRAL_REPUTATION;
        } catch (DatabaseException e) {
            logDatabaseException("Could not get player reputation", e, Level.WARNING);
            // A database failure reads as a neutral score, so pricing falls back to the Neutral
            // tier instead of failing.
            return NEUTRAL_REPUTATION;
        }
    }

    /**
     * Gets a player's current reputation score.
     * 
     * @param player The player
     * @return The reputation score
     */
    public int getPlayerReputation(Player player) {
        return getPlayerReputation(player.getUniqueId());
    }

    /**
     * Adds reputation points to a player. Runs asynchronously.
     * 
     * @param playerUuid The player's UUID
     * @param points The points to add (can be negative)
     */
    public void addReputationPoints(UUID playerUuid, int points) {
        // The work runs off the caller's thread, and the task returns null because executeAsync
        // takes a value-returning task. The caller gets neither a result nor an error.
        databaseService.executeAsync(() -> {
            try {
                // The clamp happens in SQL: MAX(min, MIN(max, score + points)) keeps the stored
                // score in [-500, 1000]. For example, 980 + 50 gives 1000, and -490 - 30 gives
                // -500.
                int rowsAffected = databaseService.executeUpdate(
                    "UPDATE player_reputation SET reputation_score = MAX(?, MIN(?, reputation_score + ?)), " +
                    "last_updated = ? WHERE player_uuid = ?",
                    pstmt -> {
                        int newScore = Math.max(MIN_REPUTATION, Math.min(MAX_REPUTATION, getPlayerReputation(playerUuid) + points));
                        // Keep the score within the reputation bounds
                        pstmt.setInt(1, MIN_REPUTATION);
                        pstmt.setInt(2, MAX_REPUTATION);
                        pstmt.setInt(3, points);
                        pstmt.setLong(4, System.currentTimeMillis());
                        pstmt.setString(5, playerUuid.toString());
                    },
                    "addReputationPoints_update"
                );

                // No row matched, so the player has no record yet. The insert starts from the
                // points alone, clamped the same way, with both counters at 0.
                if (rowsAffected == 0) {
                    // Insert new record with initial reputation
                    databaseService.executeUpdate(
                        "INSERT INTO player_reputation (player_uuid, reputation_score, " +
                        "raid_participation_count, hero_villager_kills, last_updated, created_at) VALUES (?, ?, 0, 0, ?, ?)",
                        pstmt -> {
                            int newScore = Math.max(MIN_REPUTATION, Math.min(MAX_REPUTATION, points));
                            pstmt.setString(1, playerUuid.toString());
                            pstmt.setInt(2, newScore);
                            pstmt.setLong(3, System.currentTimeMillis());
                            pstmt.setLong(4, System.currentTimeMillis());
                        },
                        "addReputationPoints_insert"
                    );
                }

                // The reported total comes from a fresh read after the write, which costs an extra
                // query only when debug_database is on.
                if (plugin.getConfig().getBoolean("logging.debug_database", false)) {
                    plugin.getLogger().fine("Added " + points + " reputation points to player " + playerUuid + 
                                          " (new total: " + getPlayerReputation(playerUuid) + ")");
                }

            } catch (DatabaseException e) {
                logDatabaseException("Could not add reputation points", e, Level.SEVERE);
            }
            return null;
        }, "addReputationPoints");
    }

    /**
     * Records raid participation and adds reputation points. Runs asynchronously.
     * 
     * @param playerUuid The player's UUID
     */
    public void recordRaidParticipation(UUID playerUuid) {
        databaseService.executeAsync(() -> {
            try {
                // Raises the score by 50 with only an upper bound, because adding a positive
                // amount cannot push it below the minimum. The raid counter goes up in the same
                // statement.
                int rowsAffected = databaseService.executeUpdate(
                    "UPDATE player_reputation SET reputation_score = MIN(?, reputation_score + ?), " +
                    "raid_participation_count = raid_participation_count + 1, " +
                    "last_updated = ? WHERE player_uuid = ?",
                    pstmt -> {
                        pstmt.setInt(1, MAX_REPUTATION);
                        pstmt.setInt(2, RAID_PARTICIPATION_POINTS);
                        pstmt.setLong(3, System.currentTimeMillis());
                        pstmt.setString(4, playerUuid.toString());
                    },
                    "recordRaidParticipation_update"
                );

                // A first-time player gets a row with a score of 50 and a raid count of 1.
                if (rowsAffected == 0) {
                    // Insert new record
                    databaseService.executeUpdate(
                        "INSERT INTO player_reputation (player_uuid, reputation_score, " +
                        "raid_participation_count, hero_villager_kills, last_updated, created_at) VALUES (?, ?, 1, 0, ?, ?)",
                        pstmt -> {
                            pstmt.setString(1, playerUuid.toString());
                            pstmt.setInt(2, RAID_PARTICIPATION_POINTS);
                            pstmt.setLong(3, System.currentTimeMillis());
                            pstmt.setLong(4, System.currentTimeMillis());
                        },
                        "recordRaidParticipation_insert"
                    );
                }

                if (plugin.getConfig().getBoolean("logging.debug_database", false)) {
                    plugin.getLogger().fine("Recorded raid participation for player " + playerUuid);
                }

            } catch (DatabaseException e) {
                logDatabaseException("Could not record raid participation", e, Level.SEVERE);
            }
            return null;
        }, "recordRaidParticipation");
    }

    /**
     * Records a hero villager kill and reduces reputation. Runs asynchronously.
     * 
     * @param playerUuid The player's UUID
     */
    public void recordHeroVillagerKill(UUID playerUuid) {
        databaseService.executeAsync(() -> {
            try {
                // Lowers the score by 30 with only a lower bound, so -480 becomes -500 rather than
                // -510.
                int rowsAffected = databaseService.executeUpdate(
                    "UPDATE player_reputation SET reputation_score = MAX(?, reputation_score + ?), " +
                    "hero_villager_kills = hero_villager_kills + 1, " +
                    "last_updated = ? WHERE player_uuid = ?",
                    pstmt -> {
                        pstmt.setInt(1, MIN_REPUTATION);
                        pstmt.setInt(2, HERO_VILLAGER_KILL_POINTS);
                        pstmt.setLong(3, System.currentTimeMillis());
                        pstmt.setString(4, playerUuid.toString());
                    },
                    "recordHeroVillagerKill_update"
                );

                // A first-time player starts at -30 with one kill recorded, which is still inside
                // the Neutral band (-50 and up).
                if (rowsAffected == 0) {
                    // Insert new record
                    databaseService.executeUpdate(
                        "INSERT INTO player_reputation (player_uuid, reputation_score, " +
                        "raid_participation_count, hero_villager_kills, last_updated, created_at) VALUES (?, ?, 0, 1, ?, ?)",
                        pstmt -> {
                            pstmt.setString(1, playerUuid.toString());
                            pstmt.setInt(2, HERO_VILLAGER_KILL_POINTS);
                            pstmt.setLong(3, System.currentTimeMillis());
                            pstmt.setLong(4, System.currentTimeMillis());
                        },
                        "recordHeroVillagerKill_insert"
                    );
                }

                if (plugin.getConfig().getBoolean("logging.debug_database", false)) {
                    plugin.getLogger().fine("Recorded hero villager kill for player " + playerUuid);
                }

            } catch (DatabaseException e) {
                logDatabaseException("Could not record hero villager kill", e, Level.SEVERE);
            }
            return null;
        }, "recordHeroVillagerKill");
    }

    /**
     * Gets detailed reputation information for a player.
     * 
     * @param playerUuid The player's UUID
     * @return PlayerReputationStats object with all reputation data
     */
    public PlayerReputationStats getPlayerReputationStats(UUID playerUuid) {
        try {
            // A missing row reads as neutral stats (0, 0, 0), the same values returned on a
            // database error.
            return databaseService.executeQuery(
                "SELECT reputation_score, raid_participation_count, hero_villager_kills " +
                "FROM player_reputation WHERE player_uuid = ?",
                rs -> {
                    if (rs.next()) {
                        return new PlayerReputationStats(
                            rs.getInt("reputation_score"),
                            rs.getInt("raid_participation_count"),
                            rs.getInt("hero_villager_kills")
                        );
                    } else {
                        return new PlayerReputationStats(NEUTRAL_REPUTATION, 0, 0);
                    }
                },
                "getPlayerReputationStats", playerUuid.toString()
            );
        } catch (DatabaseException e) {
            logDatabaseException("Could not get player reputation stats", e, Level.WARNING);
            return new PlayerReputationStats(NEUTRAL_REPUTATION, 0, 0);
        }
    }

    /**
     * Determines the reputation tier based on the current score.
     * 
     * @param reputationScore The player's reputation score
     * @return The reputation tier
     */
    public ReputationTier getReputationTier(int reputationScore) {
        // Bands are checked from the top down, each with an inclusive lower bound: 500 and up is
        // Heroic, 200–499 Trusted, 50–199 Friendly, -50 to 49 Neutral, -200 to -51 Suspicious, and
        // below -200 Hostile. For example, 120 gives Friendly (0.9x) and -60 gives Suspicious
        // (1.2x).
        if (reputationScore >= 500) {
            return ReputationTier.HEROIC;
        } else if (reputationScore >= 200) {
            return ReputationTier.TRUSTED;
        } else if (reputationScore >= 50) {
            return ReputationTier.FRIENDLY;
        } else if (reputationScore >= -50) {
            return ReputationTier.NEUTRAL;
        } else if (reputationScore >= -200) {
            return ReputationTier.SUSPICIOUS;
        } else {
            return ReputationTier.HOSTILE;
        }
    }

    /**
     * Gets the reputation tier for a player.
     * 
     * @param playerUuid The player's UUID
     * @return The reputation tier
     */
    public ReputationTier getReputationTier(UUID playerUuid) {
        // Each call queries the database, so a tier lookup during pricing costs one query every
        // time.
        return getReputationTier(getPlayerReputation(playerUuid));
    }

    /**
     * Gets the reputation tier for a player.
     * 
     * @param player The player
     * @return The reputation tier
     */
    public ReputationTier getReputationTier(Player player) {
        return getReputationTier(player.getUniqueId());
    }

    /**
     * Safely logs database exceptions.
     */
    private void logDatabaseException(String context, Exception e, Level level) {
        // The original exception is wrapped only to build the message text with its context
        // prefix. Only that message is logged; no throwable is passed to the logger, so the stack
        // trace is not recorded.
        DatabaseException dbException = new DatabaseException(
            context + ": " + e.getMessage(), "ReputationService", "database_operation", e);
        plugin.getLogger().log(level, dbException.getMessage());
    }

    /**
     * Data class for player reputation statistics.
     */
    public static class PlayerReputationStats {
        /**
         * A plain snapshot of one row; all three values are defaults (0, 0, 0) for a player with
         * no row.
         */
        public final int reputationScore;
        public final int raidParticipationCount;
        public final int heroVillagerKills;

        public PlayerReputationStats(int reputationScore, int raidParticipationCount, int heroVillagerKills) {
            this.reputationScore = reputationScore;
            this.raidParticipationCount = raidParticipationCount;
            this.heroVillagerKills = heroVillagerKills;
        }
    }
}
