/*
 * Copies every row of three fixed tables from one database backend to the other (SQLite or
 * Supabase) on a background task. migrateDatabase sets the shared volatile state and starts the
 * task. The task checks both connections and can back up the target. executeMigration then walks
 * the tables in list order: each table is read whole into maps through a fresh provider, can be
 * cleared in the target, and is written in batches, each batch through its own fresh provider. One
 * MigrationProgress object holds the progress; callers can poll it, cancelMigration can mark it,
 * and the task drops it when it ends. When a run fails and a backup was made, a SQLite target can
 * be restored from the newest backup file.
 */
package com.valratro.VillagerTradeManager.database;

import com.valratro.VillagerTradeManager.VillagerTradeManager;
import com.valratro.VillagerTradeManager.constants.VillagerTradeConstants;
import com.valratro.VillagerTradeManager.exception.DatabaseException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Handles migration between different database backends (SQLite <-> Supabase).
 * Provides data validation, progress tracking, and rollback capabilities.
 */
public class DatabaseMigrationManager {
    
    private final VillagerTradeManager plugin;
    /**
     * Used only during SQLite rollback, to close and reopen the plugin's live provider around the
     * file restore; the code allows it to be null.
     */
    private final DatabaseManager databaseManager;
    
    // Migration state tracking
    private volatile boolean migrationInProgress = false;
    /**
     * Set by cancelMigration on a caller's thread and read by the task before each table, hence
     * volatile.
     */
    private volatile boolean cancelRequested = false;
    /**
     * Non-null only from the start of a run until the task's finally block clears it, so pollers
     * must expect null.
     */
    private volatile MigrationProgress currentProgress;
    
    // Tables to migrate
    private static final List<String> MIGRATION_TABLES = Arrays.asList(
        "settings",
        "custom_prices", 
        "villager_restock_data"
    );
    
    public DatabaseMigrationManager(VillagerTradeManager plugin, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
    }
    
    /**
     * Starts the database migration process.
     */
    public CompletableFuture<MigrationResult> migrateDatabase(
            DatabaseType sourceType, 
            DatabaseType targetType,
            MigrationOptions options) {
        
        // A second call while a run is active gets an already completed failure future and starts
        // no task.
        if (migrationInProgress) {
            return CompletableFuture.completedFuture(
                MigrationResult.failure("Migration already in progress"));
        }
        
        // Migrating a backend onto itself is refused before any state is touched.
        if (sourceType == targetType) {
            return CompletableFuture.completedFuture(
                MigrationResult.failure("Source and target databases must be different"));
        }
        
        // The flags and progress are set on the calling thread before the task is submitted, so
        // isMigrationInProgress and cancelMigration see the run as soon as this method returns.
        migrationInProgress = true;
        cancelRequested = false;
        currentProgress = new MigrationProgress();
        
        // With no executor given, supplyAsync runs the task on the common ForkJoinPool. Every path
        // inside returns a MigrationResult, so the returned future completes normally even when
        // the migration fails.
        return CompletableFuture.supplyAsync(() -> {
            try {
                plugin.getLogger().info("Starting database migration: " + 
                    sourceType + " -> " + targetType);
                
                // Validate connections
                if (!validateConnections(sourceType, targetType)) {
                    // This early return skips the backup and migration, but the finally block
                    // still resets the state.
                    return MigrationResult.failure("Database connection validation failed");
                }
                
                // Create backup if requested
                if (options.createBackup) {
                    // The backup is taken before anything is written to the target. For a SQLite
                    // target, this makes a file that rollback can later restore. For a Supabase
                    // target, it only logs.
                    createBackup(targetType);
                }
                
                // Start migration
                MigrationResult result = executeMigration(sourceType, targetType, options);
                
                // Success here means every table was copied and the target passed validation; a
                // dry run also ends here, with zero records.
                if (result.isSuccess()) {
                    plugin.getLogger().info("Database migration completed successfully");
                } else {
                    // The error message has already been prefixed by executeMigration, for example
                    // with the failing table name.
                    plugin.getLogger().severe("Database migration failed: " + result.getErrorMessage());
                    
                    // Attempt rollback if configured
                    if (options.rollbackOnFailure && options.createBackup) {
                        // The rollback is chosen by the target type and restores the backup this
                        // run made of it, so it runs only when one was made.
                        rollbackMigration(sourceType, targetType);
                    }
                }
                
                // Both success and failure results are returned as values; only the rollback step
                // can add work after a failure.
                return result;
                
            } catch (Exception e) {
                // This also catches the DatabaseException that createBackup throws, so a failed
                // backup ends the run before any data is written and without a rollback.
                plugin.getLogger().severe("Migration failed with exception: " + e.getMessage());
                e.printStackTrace();
                return MigrationResult.failure("Migration failed: " + e.getMessage());
            } finally {
                // Reset migration state
                migrationInProgress = false;
                // Runs on every exit path, including the early returns and cancellation, so a new
                // migration can start once this task ends.
                currentProgress = null;
            }
        });
    }
    
    /**
     * Validates both source and target database connections.
     */
    private boolean validateConnections(DatabaseType sourceType, DatabaseType targetType) {
        // Both tests run to completion before either result is looked at, and each get() blocks
        // the task thread. The two providers are throwaway instances from createProvider and are
        // closed in the inner finally even if a test throws. Any exception, such as a missing
        // Supabase section, makes the method return false.
        try {
            DatabaseProvider sourceProvider = createProvider(sourceType);
            DatabaseProvider targetProvider = createProvider(targetType);
            
            // Test both connections
            boolean sourceValid;
            boolean targetValid;
            try {
                sourceValid = sourceProvider.testConnection().get();
                targetValid = targetProvider.testConnection().get();
            } finally {
                sourceProvider.close();
                targetProvider.close();
            }
            
            if (!sourceValid) {
                plugin.getLogger().severe("Source database connection test failed");
                return false;
            }
            
            if (!targetValid) {
                plugin.getLogger().severe("Target database connection test failed");
                return false;
            }
            
            return true;
            
        } catch (Exception e) {
            plugin.getLogger().severe("Connection validation failed: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Creates a backup of the target database.
     */
    private void createBackup(DatabaseType targetType) throws DatabaseException {
        // Only SQLITE and SUPABASE are handled; any other target type makes this method do nothing
        // beyond the log line.
        plugin.getLogger().info("Creating backup of target database: " + targetType);
        
        // Failures from the SQLite branch propagate as DatabaseException to the task's catch
        // block.
        if (targetType == DatabaseType.SQLITE) {
            // Create backup of SQLite file
            createSQLiteBackup();
        } else if (targetType == DatabaseType.SUPABASE) {
            createSupabaseBackup();
        }
    }
    
    /**
     * Creates a backup of SQLite database file.
     */
    private void createSQLiteBackup() throws DatabaseException {
        // Copies the live data file whole; it does not read through a provider.
        try {
            File dbFile = new File(plugin.getDataFolder(), "villager_data.db");
            // No file means no backup is written, so a later rollback in the same run restores
            // whatever backup files already exist.
            if (!dbFile.exists()) {
                plugin.getLogger().warning("SQLite database file not found, skipping backup");
                return;
            }
            
            File backupDir = new File(plugin.getDataFolder(), "backups");
            if (!backupDir.exists()) {
                backupDir.mkdirs();
            }
            
            // The name has one-second resolution, so two backups made within the same second share
            // a name, and REPLACE_EXISTING makes the second overwrite the first.
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
            File backupFile = new File(backupDir, "villager_data_backup_" + timestamp + ".db");
            
            Files.copy(dbFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // After this, the directory is pruned to MAX_BACKUP_FILES matching files, with the
            // file just written among the newest kept.
            plugin.getLogger().info("SQLite backup created: " + backupFile.getName());
            
            // Clean up old backups
            cleanupOldBackups(backupDir, VillagerTradeConstants.MAX_BACKUP_FILES);
            
        } catch (Exception e) {
            // Any failure, including the copy itself, is rethrown, and this aborts the whole
            // migration.
            throw new DatabaseException("Failed to create SQLite backup: " + e.getMessage(), e);
        }
    }
    
    /**
     * Supabase backup is not implemented; only logs the request.
     */
    private void createSupabaseBackup() {
        plugin.getLogger().info("Supabase backup requested - implement data export to backup tables if needed");
    }
    
    /**
     * Cleans up old backup files.
     */
    private void cleanupOldBackups(File backupDir, int keepCount) {
        // With keepCount 5 and seven matching files, the files are sorted newest first and indices
        // 5 and 6, the two oldest, are deleted. listFiles returns null for an unreadable
        // directory, and then nothing happens. Errors are only logged, so the backup that was just
        // made still counts.
        try {
            File[] backupFiles = backupDir.listFiles((dir, name) -> 
                name.startsWith("villager_data_backup_") && name.endsWith(".db"));
            
            if (backupFiles == null || backupFiles.length <= keepCount) {
                return;
            }
            
            // Sort by last modified time (newest first)
            Arrays.sort(backupFiles, Comparator.comparingLong(File::lastModified).reversed());
            
            // Delete older backups
            for (int i = keepCount; i < backupFiles.length; i++) {
                // A file that cannot be deleted is left in place with no message, and the loop
                // goes on.
                if (backupFiles[i].delete()) {
                    plugin.getLogger().fine("Deleted old backup: " + backupFiles[i].getName());
                }
            }
            
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to cleanup old backups: " + e.getMessage());
        }
    }
    
    /**
     * Executes the actual migration process.
     */
    private MigrationResult executeMigration(DatabaseType sourceType, DatabaseType targetType, MigrationOptions options) {
        // Set from the fixed list, so the total is always three.
        currentProgress.setTotalTables(MIGRATION_TABLES.size());
        currentProgress.setStatus("Starting migration...");
        
        try {
            // Validate source data
            MigrationValidator validator = new MigrationValidator(plugin);
            // The source is checked before anything is written; the same validator checks the
            // target only after all tables are copied.
            if (!validator.validateSourceData(sourceType)) {
                return MigrationResult.failure("Source data validation failed");
            }
            
            // Migrate each table
            for (String tableName : MIGRATION_TABLES) {
                // Cancellation is seen only between tables, so a table already being copied is
                // finished first.
                if (cancelRequested) {
                    return MigrationResult.failure("Migration cancelled by user");
                }
                currentProgress.setCurrentTable(tableName);
                currentProgress.setStatus("Migrating table: " + tableName);
                
                // The first failing table stops the run; tables copied before it stay written in
                // the target.
                MigrationResult tableResult = migrateTable(tableName, sourceType, targetType, options);
                if (!tableResult.isSuccess()) {
                    return MigrationResult.failure("Failed to migrate table '" + tableName + 
                        "': " + tableResult.getErrorMessage());
                }
                
                // Counted only after a table fully succeeds, including tables that were empty and
                // skipped.
                currentProgress.incrementCompletedTables();
            }
            
            // Validate target data
            if (!validator.validateTargetData(targetType)) {
                return MigrationResult.failure("Target data validation failed");
            }
            
            currentProgress.setStatus("Migration completed successfully");
            // The running total across all tables is narrowed to int for the result.
            return MigrationResult.success((int) currentProgress.getTotalRecordsMigrated());
            
        } catch (Exception e) {
            // Catches what migrateTable does not turn into a result, such as a validator
            // exception.
            plugin.getLogger().severe("Migration execution failed: " + e.getMessage());
            return MigrationResult.failure("Migration execution failed: " + e.getMessage());
        }
    }
    
    /**
     * Migrates data from one table to another.
     */
    private MigrationResult migrateTable(String tableName, DatabaseType sourceType, DatabaseType targetType, MigrationOptions options) {
        // Reads the whole table into memory first and then writes it in slices; any exception
        // becomes a failure result, not a throw.
        try {
            plugin.getLogger().info("Migrating table: " + tableName);
            
            // Get source data
            List<Map<String, Object>> sourceData = getTableData(tableName, sourceType);
            // The total is per table and replaces the previous table's value.
            currentProgress.setTotalRecords(sourceData.size());
            
            // An empty source table returns before clearTargetTable runs, so the matching target
            // table keeps its rows. A read error does not land here: getTableData throws it.
            if (sourceData.isEmpty()) {
                plugin.getLogger().info("Table '" + tableName + "' is empty, skipping");
                return MigrationResult.success(0);
            }
            
            // A dry run reads the source but clears and writes nothing.
            if (options.dryRun) {
                // Every table of a dry run reports zero, so the overall result of a dry run is
                // zero records.
                return MigrationResult.success(0);
            }
            
            // Clear target table if requested
            if (options.clearTargetTables) {
                // A failed clear is only logged, and inserting still proceeds onto the existing
                // rows.
                clearTargetTable(tableName, targetType);
            }
            
            // Insert data in batches
            int batchSize = options.batchSize;
            int migrated = 0;
            
            for (int i = 0; i < sourceData.size(); i += batchSize) {
                int endIndex = Math.min(i + batchSize, sourceData.size());
                // subList is a view of sourceData. Because i is always below the size, every slice
                // holds at least one row, which insertSQLiteBatch needs.
                List<Map<String, Object>> batch = sourceData.subList(i, endIndex);
                
                MigrationResult batchResult = insertBatch(tableName, batch, targetType);
                if (!batchResult.isSuccess()) {
                    // The first failing batch ends the table; rows from earlier batches stay
                    // inserted.
                    return MigrationResult.failure("Failed to insert batch: " + batchResult.getErrorMessage());
                }
                
                migrated += batch.size();
                // currentRecords restarts for each table, while addMigratedRecords builds the
                // cumulative count across tables that becomes the final result.
                currentProgress.setCurrentRecords(migrated);
                currentProgress.addMigratedRecords(batch.size());
                
                // Update progress
                double progress = (double) migrated / sourceData.size() * 100;
                currentProgress.setStatus(String.format("Migrating %s: %.1f%% complete (%d/%d records)", 
                    tableName, progress, migrated, sourceData.size()));
            }
            
            plugin.getLogger().info("Successfully migrated " + migrated + " records for table: " + tableName);
            return MigrationResult.success(migrated);
            
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to migrate table '" + tableName + "': " + e.getMessage());
            return MigrationResult.failure("Table migration failed: " + e.getMessage());
        }
    }
    
    /**
     * Gets all data from a table.
     */
    private List<Map<String, Object>> getTableData(String tableName, DatabaseType dbType) throws DatabaseException {
        // This list is returned only when the provider is neither known type. migrateTable then
        // treats the table as empty and skips it.
        List<Map<String, Object>> data = new ArrayList<>();
        
        try {
            DatabaseProvider provider = createProvider(dbType);
            
            try {
                if (provider instanceof SQLiteDatabaseProvider) {
                    return getSQLiteTableData(tableName, provider);
                } else if (provider instanceof SupabaseDatabaseProvider) {
                    return getSupabaseTableData(tableName, (SupabaseDatabaseProvider) provider);
                }
            } finally {
                // The provider is closed by this finally block after the branch has computed its
                // return value.
                provider.close();
            }
            
        } catch (Exception e) {
            // Wraps every failure, including ones from createProvider, so callers see a single
            // exception type.
            throw new DatabaseException("Failed to get table data for '" + tableName + "': " + e.getMessage(), e);
        }
        
        return data;
    }
    
    /**
     * Gets table data from SQLite.
     */
    private List<Map<String, Object>> getSQLiteTableData(String tableName, DatabaseProvider provider) throws DatabaseException {
        // Blocks for a connection and selects every column of the fixed table name. Each row
        // becomes a HashMap keyed by the metadata column name, so key order need not match column
        // order. An empty table gives an empty list.
        List<Map<String, Object>> data = new ArrayList<>();
        Connection connection = null;
        Statement stmt = null;
        ResultSet rs = null;
        
        try {
            connection = provider.getConnection().get();
            stmt = connection.createStatement();
            rs = stmt.executeQuery("SELECT * FROM " + tableName);
            
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                ResultSetMetaData metaData = rs.getMetaData();
                int columnCount = metaData.getColumnCount();
                
                for (int i = 1; i <= columnCount; i++) {
                    String columnName = metaData.getColumnName(i);
                    Object value = rs.getObject(i);
                    row.put(columnName, value);
                }
                
                data.add(row);
            }
            
        } catch (SQLException e) {
            // Query and row-reading errors become DatabaseException, which getTableData wraps
            // again with the table name.
            throw new DatabaseException("Failed to read SQLite data: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new DatabaseException("Unexpected error reading SQLite data: " + e.getMessage(), e);
        } finally {
            try {
                // Resources are closed in reverse order of opening; a close failure is only
                // logged.
                if (rs != null) rs.close();
                if (stmt != null) stmt.close();
                if (connection != null) connection.close();
            } catch (SQLException e) {
                plugin.getLogger().warning("Failed to close SQLite resources: " + e.getMessage());
            }
        }
        
        return data;
    }
    
    /**
     * Gets table data from Supabase.
     */
    private List<Map<String, Object>> getSupabaseTableData(String tableName, SupabaseDatabaseProvider provider) throws DatabaseException {
        // executeQuery with a null second argument yields a future ResultSet, and the callback
        // fills the list one row map per result row.
        List<Map<String, Object>> data = new ArrayList<>();
        
        try {
            // get() blocks until the callback has filled data, so the list is complete when
            // returned. Every column is copied, as in the SQLite branch.
            provider.executeQuery(tableName, null).thenAccept(resultSet -> {
                try {
                    while (resultSet.next()) {
                        Map<String, Object> row = new HashMap<>();
                        ResultSetMetaData metaData = resultSet.getMetaData();
                        for (int i = 1; i <= metaData.getColumnCount(); i++) {
                            row.put(metaData.getColumnName(i), resultSet.getObject(i));
                        }
                        data.add(row);
                    }
                } catch (Exception e) {
                    // This RuntimeException makes the following get() throw an ExecutionException,
                    // which the outer catch turns into a DatabaseException.
                    throw new RuntimeException("Failed to read Supabase data: " + e.getMessage(), e);
                }
            }).get();
            
        } catch (Exception e) {
            throw new DatabaseException("Failed to get Supabase data: " + e.getMessage(), e);
        }
        
        return data;
    }
    
    /**
     * Clears data from target table.
     */
    private void clearTargetTable(String tableName, DatabaseType targetType) {
        // Uses a new provider of the target type that is closed afterwards; no failure here
        // reaches the caller.
        try {
            DatabaseProvider provider = createProvider(targetType);
            
            try {
                if (provider instanceof SQLiteDatabaseProvider) {
                    // get() waits for the DELETE, which has no WHERE clause and so removes every
                    // row, so the table is empty before the first batch is written.
                    provider.getConnection().thenAccept(connection -> {
                        try (Statement stmt = connection.createStatement()) {
                            stmt.execute("DELETE FROM " + tableName);
                        } catch (Exception e) {
                            // A failed DELETE is logged inside the callback and not rethrown, so
                            // the migration continues.
                            plugin.getLogger().warning("Failed to clear SQLite table: " + e.getMessage());
                        }
                    }).get();
                } else if (provider instanceof SupabaseDatabaseProvider) {
                    // Supabase table clearing is not implemented; only logs
                    plugin.getLogger().info("Clearing Supabase table: " + tableName);
                }
            } finally {
                provider.close();
            }
            
        } catch (Exception e) {
            // Covers provider creation and waiting failures; these are likewise only logged.
            plugin.getLogger().warning("Failed to clear target table: " + e.getMessage());
        }
    }
    
    /**
     * Inserts a batch of data into target table.
     */
    private MigrationResult insertBatch(String tableName, List<Map<String, Object>> batch, DatabaseType targetType) {
        // Each batch opens its own provider of the target type; the finally block closes it after
        // the inner insert has already built its result.
        DatabaseProvider provider = null;
        
        try {
            provider = createProvider(targetType);
            
            if (provider instanceof SQLiteDatabaseProvider) {
                return insertSQLiteBatch(tableName, batch, provider);
            } else if (provider instanceof SupabaseDatabaseProvider) {
                return insertSupabaseBatch(tableName, batch, (SupabaseDatabaseProvider) provider);
            }
            
        } catch (Exception e) {
            return MigrationResult.failure("Batch insert failed: " + e.getMessage());
        } finally {
            if (provider != null) {
                provider.close();
            }
        }
        
        // Reached only when the created provider is neither known type.
        return MigrationResult.failure("Unsupported target database type");
    }
    
    /**
     * Inserts a batch into SQLite.
     */
    private MigrationResult insertSQLiteBatch(String tableName, List<Map<String, Object>> batch, DatabaseProvider provider) {
        // The caller passes only non-empty batches, so reading the first row is always valid.
        Connection connection = null;
        PreparedStatement pstmt = null;
        
        try {
            connection = provider.getConnection().get();
            
            // Build INSERT statement based on first row columns
            String sql = buildInsertSQL(tableName, batch.get(0).keySet());
            // The column list comes from the first row, but each row binds its values in its own
            // keySet iteration order. Parameters line up with columns only while every row yields
            // the same keys in the same order.
            pstmt = connection.prepareStatement(sql);
            
            for (Map<String, Object> row : batch) {
                int paramIndex = 1;
                for (String column : row.keySet()) {
                    pstmt.setObject(paramIndex++, row.get(column));
                }
                // Each row is a separate executeUpdate, so a failure partway through returns a
                // failure while leaving the earlier rows of the batch written.
                pstmt.executeUpdate();
            }
            
            // Reports the batch size; the rows written are not counted separately.
            return MigrationResult.success(batch.size());
            
        } catch (Exception e) {
            return MigrationResult.failure("SQLite batch insert failed: " + e.getMessage());
        } finally {
            try {
                if (pstmt != null) pstmt.close();
                if (connection != null) connection.close();
            } catch (SQLException e) {
                plugin.getLogger().warning("Failed to close SQLite resources: " + e.getMessage());
            }
        }
    }
    
    /**
     * Inserts a batch into Supabase, one row at a time.
     */
    private MigrationResult insertSupabaseBatch(String tableName, List<Map<String, Object>> batch, SupabaseDatabaseProvider provider) {
        // Inserts one row at a time, waiting for each. The first failed insert ends the batch, and
        // the rows before it remain in the target.
        try {
            for (Map<String, Object> row : batch) {
                provider.executeInsert(tableName, row).get();
            }
            
            return MigrationResult.success(batch.size());
            
        } catch (Exception e) {
            return MigrationResult.failure("Supabase batch insert failed: " + e.getMessage());
        }
    }
    
    /**
     * Builds an INSERT SQL statement.
     */
    private String buildInsertSQL(String tableName, Set<String> columns) {
        // For example, table t with columns {a, b} gives "INSERT INTO t (a, b) VALUES (?, ?)",
        // with the column order taken from the set's iteration order.
        StringBuilder sql = new StringBuilder("INSERT INTO ");
        sql.append(tableName).append(" (");
        
        // Add column names
        String columnList = String.join(", ", columns);
        sql.append(columnList).append(") VALUES (");
        
        // Add placeholders
        String placeholders = String.join(", ", Collections.nCopies(columns.size(), "?"));
        sql.append(placeholders).append(")");
        
        return sql.toString();
    }
    
    /**
     * Rolls back a failed migration.
     */
    private void rollbackMigration(DatabaseType sourceType, DatabaseType targetType) {
        // Exceptions from the SQLite restore are caught here and logged, so the task still returns
        // the original failure result.
        plugin.getLogger().info("Rolling back migration...");
        
        try {
            if (targetType == DatabaseType.SQLITE) {
                // Restore SQLite from backup
                rollbackSQLiteMigration();
            } else if (targetType == DatabaseType.SUPABASE) {
                rollbackSupabaseMigration();
            }
            
            plugin.getLogger().info("Migration rollback completed");
            
        } catch (Exception e) {
            plugin.getLogger().severe("Migration rollback failed: " + e.getMessage());
            plugin.getLogger().severe("Manual intervention may be required to restore database consistency");
        }
    }
    
    /**
     * Rolls back SQLite migration from backup file.
     */
    private void rollbackSQLiteMigration() {
        // Restores the SQLite data file by copying the newest backup over it; any exception is
        // rethrown to rollbackMigration.
        try {
            File dbFile = new File(plugin.getDataFolder(), "villager_data.db");
            File backupDir = new File(plugin.getDataFolder(), "backups");
            
            if (!backupDir.exists()) {
                plugin.getLogger().warning("No backup directory found for rollback");
                return;
            }
            
            // Find the most recent backup file
            File[] backupFiles = backupDir.listFiles((dir, name) -> 
                name.startsWith("villager_data_backup_") && name.endsWith(".db"));
            
            // With no backup files the method only warns, and rollbackMigration still logs that
            // the rollback completed.
            if (backupFiles == null || backupFiles.length == 0) {
                plugin.getLogger().warning("No backup files found for rollback");
                return;
            }
            
            // Sort by last modified time (newest first) and get the most recent
            Arrays.sort(backupFiles, Comparator.comparingLong(File::lastModified).reversed());
            // The newest file by modification time is used. This is the backup that createBackup
            // wrote for this run.
            File latestBackup = backupFiles[0];
            
            plugin.getLogger().info("Restoring from backup: " + latestBackup.getName());
            
            // Close current database connection if possible
            if (databaseManager != null && databaseManager.getProvider() instanceof SQLiteDatabaseProvider) {
                // The plugin's own SQLite provider is closed before the file is overwritten and
                // reopened after it.
                databaseManager.getProvider().close();
            }
            
            // Restore the backup file
            Files.copy(latestBackup.toPath(), dbFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // getProvider is read again after the copy, and only a SQLite provider is reopened.
            if (databaseManager != null && databaseManager.getProvider() instanceof SQLiteDatabaseProvider) {
                ((SQLiteDatabaseProvider) databaseManager.getProvider()).reopen();
            }
            
            plugin.getLogger().info("SQLite database restored from backup successfully");
            
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to rollback SQLite migration: " + e.getMessage());
            // Rethrown so that rollbackMigration logs the failure as severe along with the
            // manual-intervention notice.
            throw new RuntimeException("SQLite rollback failed", e);
        }
    }
    
    /**
     * Supabase rollback is not implemented; only logs the request.
     */
    private void rollbackSupabaseMigration() {
        // Both messages are logged and no data is changed.
        plugin.getLogger().info("Supabase rollback requested - implement data restoration from backup tables if needed");
        plugin.getLogger().warning("Supabase rollback is not fully implemented - manual intervention may be required");
    }
    
    /**
     * Creates a database provider instance.
     */
    private DatabaseProvider createProvider(DatabaseType dbType) throws DatabaseException {
        // Every call builds a new provider that the caller owns and must close; the plugin's own
        // provider is not reused.
        switch (dbType) {
            case SQLITE:
                // The path is the data folder joined with "/" and the same file name that backup
                // and rollback use.
                String dbFile = plugin.getDataFolder() + "/villager_data.db";
                plugin.getLogger().info("Creating SQLite provider for migration: " + dbFile);
                return new SQLiteDatabaseProvider(dbFile);
                
            case SUPABASE:
                // Requires a database.supabase section, read whatever database.type is.
                if (plugin.getConfig().getConfigurationSection("database.supabase") != null) {
                    DatabaseConfig.SupabaseConfig supabaseConfig = new DatabaseConfig.SupabaseConfig(plugin.getConfig().getConfigurationSection("database.supabase"));
                    plugin.getLogger().info("Creating Supabase provider for migration");
                    return new SupabaseDatabaseProvider(supabaseConfig);
                } else {
                    // Thrown when the section is absent; validateConnections turns it into a false
                    // result and getTableData wraps it.
                    throw new DatabaseException("Supabase configuration not found in config.yml");
                }
                
            // Reached for any enum constant other than the two cases above.
            default:
                throw new DatabaseException("Unsupported database type for migration: " + dbType);
        }
    }
    
    /**
     * Gets the current migration progress.
     */
    public MigrationProgress getCurrentProgress() {
        // Returns the live shared object during a run, or null outside one.
        return currentProgress;
    }
    
    /**
     * Checks if a migration is currently in progress.
     */
    public boolean isMigrationInProgress() {
        // True from the moment migrateDatabase starts a task until the task's finally block runs.
        return migrationInProgress;
    }
    
    /**
     * Cancels an ongoing migration.
     */
    public boolean cancelMigration() {
        // Returns false when no run is active, so the flag is not left set for the next run.
        if (!migrationInProgress) {
            return false;
        }
        
        plugin.getLogger().info("Cancelling migration...");
        // The running task stops before its next table, and its finally block clears the state. No
        // new migration can be started before it finishes.
        cancelRequested = true;
        // A table already being copied goes on writing batch statuses over this message until that
        // table ends.
        currentProgress.setStatus("Migration cancelled by user");
        return true;
    }
}
