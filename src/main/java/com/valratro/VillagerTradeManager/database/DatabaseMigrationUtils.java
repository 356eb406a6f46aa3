/*
 * Brings the database schema up to a fixed target version by running numbered migration steps in
 * order and recording each applied version in a schema_version table, and can also check that the
 * expected tables exist. performMigrations reads the highest recorded version, creating the
 * version table first and treating an empty one as 0. For each version above it, up to the target,
 * it runs that version's statements and then inserts the version row. All work goes through the
 * one Connection passed in, which this class never opens or closes, and SQL errors are logged
 * rather than thrown.
 */
package com.valratro.VillagerTradeManager.database;

import com.valratro.VillagerTradeManager.VillagerTradeManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for database schema migrations and versioning.
 * Handles schema evolution and ensures database compatibility across plugin updates.
 */
public class DatabaseMigrationUtils {
    
    private final VillagerTradeManager plugin;
    /**
     * Every statement in this class runs on this connection, and nothing here closes it, so its
     * lifecycle stays with the caller.
     */
    private final Connection databaseConnection;
    
    public DatabaseMigrationUtils(VillagerTradeManager plugin, Connection databaseConnection) {
        this.plugin = plugin;
        this.databaseConnection = databaseConnection;
    }
    
    /**
     * Performs all necessary database migrations.
     */
    public void performMigrations() {
        try {
            final int currentVersion = getCurrentSchemaVersion();
            // Must match the highest case in getMigrationStatements; a version with no case gets
            // an empty statement list from the default branch and is still recorded.
            final int targetVersion = 2; // Update this when adding new migrations
            
            plugin.getLogger().info("Current database schema version: " + currentVersion);
            plugin.getLogger().info("Target database schema version: " + targetVersion);
            
            // Example: stored version 0 with target 2 runs version 1 and then version 2; stored
            // version 2 or higher skips the loop entirely.
            for (int version = currentVersion + 1; version <= targetVersion; version++) {
                // The version row is written only after its statements succeed, so an exception
                // here leaves that version unrecorded and the next run starts from it again.
                applyMigration(version);
                updateSchemaVersion(version);
                plugin.getLogger().info("Applied migration to version " + version);
            }
            
        } catch (SQLException e) {
            // Any SQLException ends the loop, so later versions are not attempted, and the caller
            // gets no exception or return value to detect it.
            plugin.getLogger().severe("Failed to perform database migrations: " + e.getMessage());
            plugin.getLogger().severe("Error details: " + e.getSQLState() + " - " + e.getErrorCode());
            // The full stack trace is printed only when the logging.debug_database config flag is
            // true.
            if (plugin.getConfig().getBoolean("logging.debug_database", false)) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Gets the current schema version from the database.
     */
    private int getCurrentSchemaVersion() throws SQLException {
        // Create schema_version table if it doesn't exist
        createSchemaVersionTableIfNotExists();
        
        // Get current version
        final String selectSQL = "SELECT version FROM schema_version ORDER BY version DESC LIMIT 1";
        // Sorting descending with LIMIT 1 picks the highest version even though one row is kept
        // per applied version.
        try (final Statement stmt = databaseConnection.createStatement();
             final ResultSet rs = stmt.executeQuery(selectSQL)) {
            
            if (rs.next()) {
                return rs.getInt("version");
            } else {
                // An empty table yields 0, so every migration from version 1 upward runs.
                return 0; // No version recorded, assume version 0
            }
        }
    }
    
    /**
     * Creates the schema_version table if it doesn't exist.
     */
    private void createSchemaVersionTableIfNotExists() throws SQLException {
        // IF NOT EXISTS lets this run on every start without touching an existing table or its
        // rows.
        final String createSQL = "CREATE TABLE IF NOT EXISTS schema_version (" +
                "version INTEGER PRIMARY KEY, " +
                "applied_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
                ")";
        
        try (final Statement stmt = databaseConnection.createStatement()) {
            stmt.execute(createSQL);
        }
    }
    
    /**
     * Applies a specific migration version.
     */
    private void applyMigration(int version) throws SQLException {
        // An unknown version gives an empty list, so nothing runs for it.
        final List<String> migrationStatements = getMigrationStatements(version);
        
        for (final String sql : migrationStatements) {
            // Each statement gets its own Statement, closed after use; the first failure throws
            // and skips the rest of the list.
            try (final Statement stmt = databaseConnection.createStatement()) {
                stmt.execute(sql);
            }
        }
    }
    
    /**
     * Updates the schema version in the database.
     */
    private void updateSchemaVersion(int version) throws SQLException {
        // applied_at is filled by its column default, so only the version is bound.
        final String insertSQL = "INSERT INTO schema_version (version) VALUES (?)";
        // version is the primary key, so recording the same version twice raises an SQLException.
        try (final PreparedStatement pstmt = databaseConnection.prepareStatement(insertSQL)) {
            pstmt.setInt(1, version);
            pstmt.executeUpdate();
        }
    }
    
    /**
     * Gets the migration statements for a specific version.
     */
    private List<String> getMigrationStatements(int version) {
        final List<String> statements = new ArrayList<>();
        
        switch (version) {
            case 1:
                // Initial schema (version 1)
                statements.add("CREATE TABLE IF NOT EXISTS custom_prices (item_key TEXT PRIMARY KEY, price INTEGER NOT NULL);");
                statements.add("CREATE TABLE IF NOT EXISTS settings (key TEXT PRIMARY KEY, value TEXT);");
                statements.add("CREATE TABLE IF NOT EXISTS villager_restock_data (villager_uuid TEXT PRIMARY KEY, last_restock_time INTEGER, restock_count_today INTEGER, last_reset_day INTEGER);");
                
                // Insert default settings
                statements.add("INSERT OR IGNORE INTO settings (key, value) VALUES ('trade_management_enabled', 'true')");
                statements.add("INSERT OR IGNORE INTO settings (key, value) VALUES ('custom_restock_enabled', 'false')");
                statements.add("INSERT OR IGNORE INTO settings (key, value) VALUES ('unlimited_restock', 'false')");
                statements.add("INSERT OR IGNORE INTO settings (key, value) VALUES ('instant_restock_enabled', 'false')");
                statements.add("INSERT OR IGNORE INTO settings (key, value) VALUES ('restock_interval_minutes', '30')");
                statements.add("INSERT OR IGNORE INTO settings (key, value) VALUES ('restock_limit_per_day', '3')");
                break;
                
            case 2:
                // Add dynamic trade tracking (version 2)
                statements.add("CREATE TABLE IF NOT EXISTS dynamic_trades (" +
                    "trade_id TEXT PRIMARY KEY, " +
                    "profession TEXT NOT NULL, " +
                    "level INTEGER NOT NULL, " +
                    "input_item TEXT NOT NULL, " +
                    "input_amount INTEGER NOT NULL, " +
                    "output_item TEXT NOT NULL, " +
                    "output_amount INTEGER NOT NULL, " +
                    "simple_name TEXT, " +
                    "detected_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                    "last_seen TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                    "custom_price INTEGER" +
                    ");");
                // Unlike the other statements this one has no existence guard, so it depends on
                // version 2 being recorded to run only once.
                statements.add("ALTER TABLE custom_prices ADD COLUMN trade_hash TEXT;");
                statements.add("CREATE INDEX IF NOT EXISTS idx_dynamic_trades_profession ON dynamic_trades(profession);");
                statements.add("CREATE INDEX IF NOT EXISTS idx_dynamic_trades_last_seen ON dynamic_trades(last_seen);");
                break;
                
            // Add future migrations here
                
            default:
                // Returns the empty list after warning, which leaves applyMigration with nothing
                // to execute.
                plugin.getLogger().warning("Unknown migration version: " + version);
                break;
        }
        
        return statements;
    }
    
    /**
     * Validates that all required tables exist.
     */
    public boolean validateSchema() {
        // Covers the tables created by both versions plus the version table itself.
        final String[] requiredTables = {
            "schema_version", "settings", "custom_prices", "villager_restock_data", "dynamic_trades"
        };
        
        for (final String tableName : requiredTables) {
            if (!tableExists(tableName)) {
                plugin.getLogger().severe("Required table '" + tableName + "' does not exist!");
                // Stops at the first missing table, so any later missing tables are not logged.
                return false;
            }
        }
        
        plugin.getLogger().info("Database schema validation passed");
        return true;
    }
    
    /**
     * Checks if a table exists in the database.
     */
    private boolean tableExists(String tableName) {
        try {
            final DatabaseMetaData metaData = databaseConnection.getMetaData();
            // Null catalog and schema match any; JDBC treats the name as a LIKE pattern, so each
            // underscore here matches any single character.
            try (final ResultSet rs = metaData.getTables(null, null, tableName, new String[]{"TABLE"})) {
                // True when at least one matching table row is returned.
                return rs.next();
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Could not check if table exists: " + e.getMessage());
            // A metadata error is reported as a missing table, which makes validateSchema return
            // false.
            return false;
        }
    }
}
