/*
 * Owns the lifecycle of one database backend. initialize() parses and validates the configuration,
 * picks a provider for the configured type, and blocks until that provider's connection test
 * succeeds; only then is the manager marked initialized. Most accessors first call
 * checkInitialized(), so they throw IllegalStateException before a successful initialize() or
 * after shutdown(). shutdown() closes the provider and clears the flag, which lets initialize()
 * run again.
 */
package com.valratro.VillagerTradeManager.database;

import java.sql.Connection;
import java.util.concurrent.CompletableFuture;

import com.valratro.VillagerTradeManager.exception.DatabaseException;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

public class DatabaseManager {
    
    private final Plugin plugin;
    
    private DatabaseConfig config;
    private DatabaseProvider provider;
    private boolean initialized = false;
    
    public DatabaseManager(Plugin plugin) {
        this.plugin = plugin;
    }
    
    /**
     * A second call while already initialized throws instead of replacing the provider. After a
     * failed attempt the flag stays false, so the method can be retried.
     */
    public void initialize(ConfigurationSection databaseConfig) throws DatabaseException {
        if (initialized) {
            throw new DatabaseException("Database manager is already initialized");
        }
        
        try {
            this.config = new DatabaseConfig(databaseConfig);
            config.validate();
            this.provider = createProvider();
            // join() blocks the calling thread until the test finishes. If the future completes
            // exceptionally, join() throws an unchecked CompletionException, which the generic
            // catch below wraps in a DatabaseException.
            boolean connectionTest = provider.testConnection().join();
            if (!connectionTest) {
                throw new DatabaseException("Failed to establish database connection during initialization");
            }
            
            initialized = true;
            if (plugin.getConfig().getBoolean("logging.startup_verbose", false)) {
                plugin.getLogger().info("Database manager initialized successfully with " + provider.getType().getDisplayName() + " provider");
            }
            
        } catch (DatabaseException e) {
            throw e;
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to initialize database manager: " + e.getMessage());
            throw new DatabaseException("Database initialization failed", e);
        }
    }
    
    /**
     * The Supabase provider receives only its sub-config. The SQLite and PostgreSQL providers
     * receive the whole DatabaseConfig.
     */
    private DatabaseProvider createProvider() throws DatabaseException {
        switch (config.getType()) {
            case SQLITE:
                return new SQLiteDatabaseProvider(config);
            case SUPABASE:
                return new SupabaseDatabaseProvider(config.getSupabaseConfig());
            case POSTGRESQL:
                return new PostgreSQLDatabaseProvider(config);
            default:
                throw new DatabaseException("Unsupported database type: " + config.getType());
        }
    }
    
    public CompletableFuture<Connection> getConnection() {
        checkInitialized();
        return provider.getConnection();
    }
    
    /**
     * Unlike the other accessors this one does not throw: it returns false before initialization
     * or after shutdown.
     */
    public boolean isConnected() {
        return initialized && provider != null && provider.isConnected();
    }
    
    public DatabaseType getDatabaseType() {
        checkInitialized();
        return provider.getType();
    }
    
    public DatabaseCapabilities getCapabilities() {
        checkInitialized();
        return provider.getCapabilities();
    }
    
    public CompletableFuture<Boolean> testConnection() {
        checkInitialized();
        return provider.testConnection();
    }
    
    public String getConnectionString() {
        checkInitialized();
        return provider.getConnectionString();
    }
    
    /**
     * Because of the null check, this does nothing harmful if initialize() never created a
     * provider. Clearing the flag makes the guarded accessors throw again.
     */
    public void shutdown() {
        if (provider != null) {
            provider.close();
        }
        initialized = false;
    }
    
    public DatabaseProvider getProvider() {
        checkInitialized();
        return provider;
    }
    
    /**
     * Throws an unchecked IllegalStateException, so callers of the guarded accessors do not have
     * to declare it.
     */
    private void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("Database manager is not initialized. Call initialize() first.");
        }
    }
    
    /**
     * Not guarded: returns null before the first initialize() call, and still returns the last
     * parsed config after shutdown().
     */
    public DatabaseConfig getConfig() {
        return config;
    }
    
    public boolean isInitialized() {
        return initialized;
    }
}
