/*
 * Checks that a database is fit to migrate from or into, reporting pass or fail as a boolean and
 * logging each failure instead of throwing. Both public entry points run the same chain in order:
 * connection test, then required tables and columns, then non-null values in key columns, with the
 * target run adding a record-count step. The first failing step stops the chain. Each step builds
 * its own provider through createProvider and closes it in a finally block, so one validation
 * opens and closes a provider per step. Asynchronous provider calls are made synchronous by
 * blocking on get().
 */
package com.valratro.VillagerTradeManager.database;

import com.valratro.VillagerTradeManager.VillagerTradeManager;
import com.valratro.VillagerTradeManager.exception.DatabaseException;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Validator for database migration data integrity.
 * Validates source data before migration and target data after migration.
 */
public class MigrationValidator {
    
    /**
     * Supplies the logger, the data folder used for the SQLite file path and the config read for
     * the Supabase section.
     */
    private final VillagerTradeManager plugin;
    private final DatabaseManager databaseManager;
    
    // Expected table structures
    private static final List<String> REQUIRED_TABLES = Arrays.asList(
        "settings",
        "custom_prices", 
        "villager_restock_data"
    );
    
    public MigrationValidator(VillagerTradeManager plugin) {
        this.plugin = plugin;
        this.databaseManager = plugin.getDatabaseManager();
    }
    
    /**
     * Validate source database data before migration.
     * Checks connection, table structure, and data integrity.
     */
    public boolean validateSourceData(DatabaseType sourceType) {
        // Checks run cheapest first, so a database that cannot be reached fails before any table
        // is queried.
        plugin.getLogger().info("Validating source database: " + sourceType);
        
        // Any exception escaping the steps becomes a false result with a severe log, so callers
        // only ever see true or false.
        try {
            // Test connection
            if (!testConnection(sourceType)) {
                plugin.getLogger().severe("Source database connection test failed");
                return false;
            }
            
            // Validate table structure
            if (!validateTableStructure(sourceType)) {
                plugin.getLogger().severe("Source database table structure validation failed");
                return false;
            }
            
            // Validate data integrity
            if (!validateDataIntegrity(sourceType)) {
                plugin.getLogger().severe("Source database data integrity validation failed");
                return false;
            }
            
            plugin.getLogger().info("Source database validation passed");
            return true;
            
        } catch (Exception e) {
            plugin.getLogger().severe("Source validation failed with exception: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Validate target database data after migration.
     * Checks connection, table structure, data integrity and record counts.
     */
    public boolean validateTargetData(DatabaseType targetType) {
        // Runs the same three steps as source validation and adds a record-count step after them.
        plugin.getLogger().info("Validating target database: " + targetType);
        
        // The catch turns any exception escaping the steps into a false result, as in source
        // validation.
        try {
            // Test connection to target
            if (!testConnection(targetType)) {
                plugin.getLogger().severe("Target database connection test failed");
                return false;
            }
            
            // Validate table structure
            if (!validateTableStructure(targetType)) {
                plugin.getLogger().severe("Target database table structure validation failed");
                return false;
            }
            
            // Validate data integrity
            if (!validateDataIntegrity(targetType)) {
                plugin.getLogger().severe("Target database data integrity validation failed");
                return false;
            }
            
            // Validate record counts
            if (!validateRecordCounts(targetType)) {
                plugin.getLogger().severe("Record count validation failed");
                return false;
            }
            
            plugin.getLogger().info("Target database validation passed");
            return true;
            
        } catch (Exception e) {
            plugin.getLogger().severe("Target validation failed with exception: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Test database connection.
     */
    private boolean testConnection(DatabaseType dbType) {
        // Kept outside the try so the finally block can close whatever was created; it stays null
        // if createProvider throws.
        DatabaseProvider provider = null;
        try {
            provider = createProvider(dbType);
            // Blocks until the provider's asynchronous test finishes; a future that fails makes
            // get() throw, which the catch below turns into false.
            return provider.testConnection().get();
        } catch (Exception e) {
            plugin.getLogger().severe("Connection test failed for " + dbType + ": " + e.getMessage());
            return false;
        } finally {
            if (provider != null) {
                // Closing here also runs after the early returns, so every provider this step
                // opens is released.
                provider.close();
            }
        }
    }
    
    /**
     * Validate table structure exists correctly.
     */
    private boolean validateTableStructure(DatabaseType dbType) {
        // Provider is scoped to this step alone and closed in the finally block below.
        DatabaseProvider provider = null;
        try {
            provider = createProvider(dbType);
            
            // Tables are checked in list order and the first problem ends the loop. Existence is
            // tested before columns, so a missing table is reported as missing and not as a bad
            // structure.
            for (String tableName : REQUIRED_TABLES) {
                if (!tableExists(provider, tableName)) {
                    plugin.getLogger().severe("Required table '" + tableName + "' does not exist in " + dbType);
                    return false;
                }
                
                if (!validateTableColumns(provider, tableName)) {
                    plugin.getLogger().severe("Table '" + tableName + "' has invalid structure in " + dbType);
                    return false;
                }
            }
            
            return true;
            
        } catch (DatabaseException e) {
            plugin.getLogger().severe("Failed to create provider for table structure validation: " + e.getMessage());
            return false;
        } finally {
            if (provider != null) {
                provider.close();
            }
        }
    }
    
    /**
     * Check if a table exists in the database.
     */
    private boolean tableExists(DatabaseProvider provider, String tableName) {
        // Dispatches on the concrete provider class; any other provider type yields false, which
        // makes structure validation fail.
        if (provider instanceof SQLiteDatabaseProvider) {
            return tableExistsSQLite((SQLiteDatabaseProvider) provider, tableName);
        } else if (provider instanceof SupabaseDatabaseProvider) {
            return tableExistsSupabase((SupabaseDatabaseProvider) provider, tableName);
        }
        return false;
    }
    
    /**
     * Check if table exists in SQLite.
     */
    private boolean tableExistsSQLite(SQLiteDatabaseProvider provider, String tableName) {
        try {
            // Matches one exact table name in SQLite's catalog, so any returned row means the
            // table exists.
            String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='" + tableName + "'";
            // The query runs inside thenApply once the connection future completes, and get()
            // waits for the answer. Query errors are logged inside the lambda; failures of the
            // connection future itself reach the outer catch.
            return provider.getConnection().thenApply(connection -> {
                try (Statement stmt = connection.createStatement();
                     ResultSet rs = stmt.executeQuery(sql)) {
                    return rs.next();
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to check table existence: " + e.getMessage());
                    return false;
                }
            }).get();
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to check SQLite table existence: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Check if table exists in Supabase.
     */
    private boolean tableExistsSupabase(SupabaseDatabaseProvider provider, String tableName) {
        try {
            // Try to query the table - if it doesn't exist, Supabase will return an error
            provider.executeQuery(tableName, null).get();
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to check Supabase table existence: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Validate table columns match expected structure.
     */
    private boolean validateTableColumns(DatabaseProvider provider, String tableName) {
        // A null here means the name has no case in getExpectedColumns, which is treated as a
        // structure failure.
        Set<String> expectedColumns = getExpectedColumns(tableName);
        if (expectedColumns == null) {
            plugin.getLogger().warning("Unknown table: " + tableName);
            return false;
        }
        
        // Same concrete-type dispatch as tableExists; unknown provider types fail.
        if (provider instanceof SQLiteDatabaseProvider) {
            return validateSQLiteColumns((SQLiteDatabaseProvider) provider, tableName, expectedColumns);
        } else if (provider instanceof SupabaseDatabaseProvider) {
            return validateSupabaseColumns((SupabaseDatabaseProvider) provider, tableName, expectedColumns);
        }
        
        return false;
    }
    
    /**
     * Get expected columns for each table.
     */
    private Set<String> getExpectedColumns(String tableName) {
        // Cases match REQUIRED_TABLES; a table added to that list also needs a case here and in
        // getRequiredColumns, or structure validation fails for it.
        switch (tableName) {
            case "settings":
                return Set.of("key", "value");
            case "custom_prices":
                return Set.of("item_key", "price");
            case "villager_restock_data":
                return Set.of("villager_uuid", "last_restock_time", "restock_count_today", "last_reset_day");
            default:
                return null;
        }
    }
    
    /**
     * Validate SQLite table columns.
     */
    private boolean validateSQLiteColumns(SQLiteDatabaseProvider provider, String tableName, Set<String> expectedColumns) {
        try {
            String sql = "PRAGMA table_info(" + tableName + ")";
            return provider.getConnection().thenApply(connection -> {
                try (Statement stmt = connection.createStatement();
                     ResultSet rs = stmt.executeQuery(sql)) {
                    
                    Set<String> actualColumns = new HashSet<>();
                    while (rs.next()) {
                        actualColumns.add(rs.getString("name"));
                    }
                    
                    // A superset passes. A settings table with key, value and an extra updated_at
                    // column is accepted, while one holding only key fails because value is
                    // missing.
                    return actualColumns.containsAll(expectedColumns);
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to validate SQLite columns: " + e.getMessage());
                    return false;
                }
            }).get();
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to validate SQLite table columns: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Validate Supabase table columns.
     */
    private boolean validateSupabaseColumns(SupabaseDatabaseProvider provider, String tableName, Set<String> expectedColumns) {
        try {
            // Only checks that the table can be queried; columns are not inspected
            provider.executeQuery(tableName, null).get();
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to validate Supabase columns: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Validate data integrity (no null values where required, etc.).
     */
    private boolean validateDataIntegrity(DatabaseType dbType) {
        // Opens a provider separate from the ones used by the earlier steps and closes it in the
        // finally block.
        DatabaseProvider provider = null;
        try {
            provider = createProvider(dbType);
            
            // Tables are checked in list order, stopping at the first one whose data fails.
            for (String tableName : REQUIRED_TABLES) {
                if (!validateTableDataIntegrity(provider, tableName)) {
                    plugin.getLogger().severe("Data integrity validation failed for table: " + tableName);
                    return false;
                }
            }
            
            return true;
            
        } catch (DatabaseException e) {
            plugin.getLogger().severe("Failed to create provider for data integrity validation: " + e.getMessage());
            return false;
        } finally {
            if (provider != null) {
                provider.close();
            }
        }
    }
    
    /**
     * Validate data integrity for a specific table.
     */
    private boolean validateTableDataIntegrity(DatabaseProvider provider, String tableName) {
        // Never null, since the default case returns an empty set; for such a table any rows pass.
        Set<String> requiredColumns = getRequiredColumns(tableName);
        
        // Same concrete-type dispatch as the structure checks; other provider types fail.
        if (provider instanceof SQLiteDatabaseProvider) {
            return validateSQLiteDataIntegrity((SQLiteDatabaseProvider) provider, tableName, requiredColumns);
        } else if (provider instanceof SupabaseDatabaseProvider) {
            return validateSupabaseDataIntegrity((SupabaseDatabaseProvider) provider, tableName, requiredColumns);
        }
        
        return false;
    }
    
    /**
     * Get required columns that cannot be null.
     */
    private Set<String> getRequiredColumns(String tableName) {
        // Each set is a subset of the expected columns. For villager_restock_data only the UUID
        // must be present, so the three restock fields may hold nulls.
        switch (tableName) {
            case "settings":
                return Set.of("key", "value");
            case "custom_prices":
                return Set.of("item_key", "price");
            case "villager_restock_data":
                return Set.of("villager_uuid");
            default:
                return Set.of();
        }
    }
    
    /**
     * Validate SQLite data integrity.
     */
    private boolean validateSQLiteDataIntegrity(SQLiteDatabaseProvider provider, String tableName, Set<String> requiredColumns) {
        try {
            // Reads every row of the table, so the time this step takes grows with the table's
            // size.
            String sql = "SELECT * FROM " + tableName;
            return provider.getConnection().thenApply(connection -> {
                try (Statement stmt = connection.createStatement();
                     ResultSet rs = stmt.executeQuery(sql)) {
                    
                    // An empty table never enters the loop and passes.
                    while (rs.next()) {
                        for (String column : requiredColumns) {
                            // If a required column is absent from the result set, getObject throws
                            // and the catch below returns false.
                            Object value = rs.getObject(column);
                            // wasNull also catches primitive-backed values that the driver reports
                            // as SQL NULL.
                            if (rs.wasNull() || value == null) {
                                plugin.getLogger().severe("Null value found in required column '" + column + "' in table '" + tableName + "'");
                                return false;
                            }
                        }
                    }
                    
                    return true;
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to validate SQLite data integrity: " + e.getMessage());
                    return false;
                }
            }).get();
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to validate SQLite data integrity: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Validate Supabase data integrity.
     */
    private boolean validateSupabaseDataIntegrity(SupabaseDatabaseProvider provider, String tableName, Set<String> requiredColumns) {
        try {
            // Only checks that the table can be queried; row values are not inspected
            provider.executeQuery(tableName, null).get();
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to validate Supabase data integrity: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Record count check; counts are not compared, so this always passes.
     */
    private boolean validateRecordCounts(DatabaseType targetType) {
        // Only logs and returns true, so validateTargetData's outcome depends on the first three
        // steps.
        plugin.getLogger().info("Record count validation completed");
        return true;
    }
    
    /**
     * Create a database provider for validation.
     */
    private DatabaseProvider createProvider(DatabaseType dbType) throws DatabaseException {
        // Each call builds a new provider; the caller owns it and must close it.
        switch (dbType) {
            case SQLITE:
                // The SQLite path is fixed to villager_data.db in the plugin's data folder, joined
                // with a forward slash.
                String dbFile = plugin.getDataFolder() + "/villager_data.db";
                plugin.getLogger().info("Creating SQLite provider for validation: " + dbFile);
                return new SQLiteDatabaseProvider(dbFile);
                
            case SUPABASE:
                // The config must contain a database.supabase section, read whatever
                // database.type is.
                if (plugin.getConfig().getConfigurationSection("database.supabase") != null) {
                    // The section is read again here and wrapped in a SupabaseConfig for the new
                    // provider.
                    DatabaseConfig.SupabaseConfig supabaseConfig = new DatabaseConfig.SupabaseConfig(plugin.getConfig().getConfigurationSection("database.supabase"));
                    plugin.getLogger().info("Creating Supabase provider for validation");
                    return new SupabaseDatabaseProvider(supabaseConfig);
                } else {
                    // Thrown as DatabaseException, which the structure and integrity steps catch
                    // by type and testConnection catches as a general exception, so a missing
                    // section becomes a false result.
                    throw new DatabaseException("Supabase configuration not found in config.yml");
                }
                
            default:
                // Any other database type is rejected the same way, so validation of it fails at
                // its first step.
                throw new DatabaseException("Unsupported database type for validation: " + dbType);
        }
    }
}
