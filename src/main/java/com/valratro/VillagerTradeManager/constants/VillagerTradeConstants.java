/*
 * Central fixed values for the plugin: scheduling delays and frequencies, scan radius, cache sizes
 * and timeouts, database and backup file names, the keys read from the plugin configuration,
 * supported version labels, and millisecond and tick conversion factors. All members are static
 * constants, and the class cannot be instantiated, so callers read them directly by class name.
 */
package com.valratro.VillagerTradeManager.constants;

public final class VillagerTradeConstants {
    
    /**
     * The private constructor keeps the class from being instantiated, so it is used only through
     * its static fields.
     */
    private VillagerTradeConstants() {
    }
    public static final long DEFAULT_TRADE_MONITOR_FREQUENCY = 120L;
    public static final long TRADE_MONITOR_INITIAL_DELAY = 40L;
    public static final int DEFAULT_VILLAGER_SCAN_RADIUS = 32;
    /**
     * 60000 ms is one minute, the same value as ONE_MINUTE_MS below.
     */
    public static final long CACHE_TIMEOUT_MS = 60000L;
    public static final int MAX_HASH_CACHE_SIZE = 10000;
    /**
     * 300000 ms is five minutes, the same length as COMPLETION_CACHE_TIMEOUT_MS.
     */
    public static final long TRADE_CACHE_TTL_MS = 300000L;
    public static final long COMPLETION_CACHE_TIMEOUT_MS = 300000L;
    public static final int DEFAULT_DB_THREAD_POOL_SIZE = 2;
    public static final int SQLITE_CONNECTION_VALIDATION_TIMEOUT = 5;
    public static final int DEFAULT_MIGRATION_BATCH_SIZE = 1000;
    public static final int MAX_BACKUP_FILES = 5;
    public static final int MAX_EMERALD_COST = 64;
    public static final int DEFAULT_ENCHANTED_BOOK_COST = 15;
    public static final float MAX_DISCOUNT_MULTIPLIER = 0.0f;
    public static final String DATABASE_FILE_NAME = "villager_data.db";
    public static final String PRICES_FILE_NAME = "prices.dat";
    public static final String BACKUP_DIRECTORY_NAME = "backups";
    public static final String BACKUP_FILE_PREFIX = "villager_data_backup_";
    public static final String BACKUP_FILE_SUFFIX = ".db";
    public static final String[] MIGRATION_TABLES = {"settings", "custom_prices", "villager_restock_data"};
    public static final String CONFIG_TRADE_MANAGEMENT_ENABLED = "trade_management_enabled";
    public static final String CONFIG_CUSTOM_RESTOCK_ENABLED = "custom_restock_enabled";
    public static final String CONFIG_RESTOCK_INTERVAL_MINUTES = "restock_interval_minutes";
    public static final String CONFIG_RESTOCK_LIMIT_PER_DAY = "restock_limit_per_day";
    public static final String CONFIG_UNLIMITED_RESTOCK = "unlimited_restock";
    public static final String CONFIG_INSTANT_RESTOCK_ENABLED = "instant_restock_enabled";
    public static final String CONFIG_DYNAMIC_TRADE_DETECTION_ENABLED = "dynamic_trade_detection_enabled";
    /**
     * The dotted keys address nested entries, because Bukkit configuration paths use '.' as the
     * separator, so this key reads debug_trades under the logging section.
     */
    public static final String CONFIG_LOGGING_DEBUG_TRADES = "logging.debug_trades";
    public static final String CONFIG_LOGGING_DEBUG_DATABASE = "logging.debug_database";
    public static final String PLUGIN_VERSION = "11.0";
    public static final String MIN_MINECRAFT_VERSION = "1.20.x";
    public static final String MAX_MINECRAFT_VERSION = "1.21.x";
    public static final long ONE_MINUTE_MS = 60 * 1000L;
    public static final long ONE_HOUR_MS = 60 * ONE_MINUTE_MS;
    /**
     * The chain gives 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    public static final long ONE_DAY_MS = 24 * ONE_HOUR_MS;
    public static final int MAX_COMMAND_LINE_LENGTH = 100;
    public static final int TAB_COMPLETION_LIMIT = 50;
    public static final int MIN_POSITIVE_VALUE = 1;
    public static final int CACHE_CLEANUP_THRESHOLD = 1000;
    /**
     * This is a date-time format pattern: a four-digit year, two-digit month and day, an
     * underscore, then 24-hour hours, minutes and seconds, so it yields fixed-width text that
     * sorts in time order.
     */
    public static final String BACKUP_TIMESTAMP_PATTERN = "yyyyMMdd_HHmmss";
    /**
     * Multiplying a tick count by 50 gives milliseconds, for example 20 ticks × 50 = 1000 ms.
     */
    public static final long TICKS_TO_MILLIS = 50L;
}
