package com.valratro.VillagerTradeManager.database;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.sqlite.SQLiteConfig;

/**
 * Local single-file backend. Every getConnection opens a new connection that the caller may
 * close, so several providers (the plugin's own and the migration's) can hold the same file at
 * once. Writers wait on each other's locks instead of failing.
 */
public class SQLiteDatabaseProvider implements DatabaseProvider {
    
    private static final int BUSY_TIMEOUT_MS = 30000;
    
    private final String file;
    private final SQLiteConfig sqliteConfig = new SQLiteConfig();
    // Connections a caller left open are closed with the provider.
    private final Set<Connection> openConnections = ConcurrentHashMap.newKeySet();
    private volatile boolean closed = false;
    
    public SQLiteDatabaseProvider(DatabaseConfig config) {
        this(config.getSqliteConfig().getFile());
    }
    
    public SQLiteDatabaseProvider(String file) {
        this.file = file;
        sqliteConfig.setBusyTimeout(BUSY_TIMEOUT_MS);
        // A transaction takes the write lock at BEGIN, so two transactions queue rather than
        // fail on lock upgrade.
        sqliteConfig.setTransactionMode(SQLiteConfig.TransactionMode.IMMEDIATE);
    }
    
    @Override
    public DatabaseType getType() {
        return DatabaseType.SQLITE;
    }
    
    @Override
    public CompletableFuture<Connection> getConnection() {
        if (closed) {
            return CompletableFuture.failedFuture(new SQLException("SQLite provider is closed"));
        }
        try {
            File parent = new File(file).getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            Connection connection = sqliteConfig.createConnection(getConnectionString());
            openConnections.removeIf(this::isClosed);
            openConnections.add(connection);
            return CompletableFuture.completedFuture(connection);
        } catch (SQLException e) {
            return CompletableFuture.failedFuture(e);
        }
    }
    
    @Override
    public boolean isConnected() {
        return !closed;
    }
    
    @Override
    public void close() {
        closed = true;
        for (Connection connection : openConnections) {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // Already unusable; nothing else to release.
            }
        }
        openConnections.clear();
    }
    
    /**
     * Hands out connections again after close, e.g. once the file has been restored from a backup.
     */
    public void reopen() {
        closed = false;
    }
    
    @Override
    public String getConnectionString() {
        return "jdbc:sqlite:" + file;
    }
    
    @Override
    public CompletableFuture<Boolean> testConnection() {
        return getConnection().thenApply(connection -> {
            try (connection) {
                return connection.isValid(5);
            } catch (SQLException e) {
                return false;
            }
        });
    }
    
    @Override
    public DatabaseCapabilities getCapabilities() {
        return DatabaseCapabilities.sqlite();
    }
    
    private boolean isClosed(Connection connection) {
        try {
            return connection.isClosed();
        } catch (SQLException e) {
            return true;
        }
    }
}
