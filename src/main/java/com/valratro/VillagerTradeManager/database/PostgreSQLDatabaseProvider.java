/*
 * Builds one HikariCP pool from the PostgreSQL and pool sections of DatabaseConfig and hands out
 * pooled connections wrapped by PostgreSQLDialect, so SQLite-style statements are rewritten before
 * they run. getConnection returns a future that is already complete, successfully or not.
 * testConnection borrows one connection, checks it and returns it to the pool; close shuts the
 * pool, and isConnected reports whether it is still running.
 */
package com.valratro.VillagerTradeManager.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * PostgreSQL backend over a HikariCP pool sized by the connection_pool settings. Closing a
 * connection from getConnection returns it to the pool. Its statements are written for SQLite;
 * PostgreSQLDialect translates them on the connections handed out.
 */
public class PostgreSQLDatabaseProvider implements DatabaseProvider {
    
    private final String connectionString;
    private final HikariDataSource dataSource;
    
    public PostgreSQLDatabaseProvider(DatabaseConfig config) {
        DatabaseConfig.PostgreSQLConfig postgresConfig = config.getPostgreSQLConfig();
        DatabaseConfig.ConnectionPoolConfig poolConfig = config.getConnectionPoolConfig();
        this.connectionString = postgresConfig.getConnectionString();
        
        HikariConfig hikariConfig = new HikariConfig();
        hikariConfig.setDriverClassName("org.postgresql.Driver");
        hikariConfig.setJdbcUrl(connectionString);
        hikariConfig.setUsername(postgresConfig.getUsername());
        hikariConfig.setPassword(postgresConfig.getPassword());
        hikariConfig.setMaximumPoolSize(poolConfig.getMaximumPoolSize());
        hikariConfig.setMinimumIdle(poolConfig.getMinimumIdle());
        hikariConfig.setConnectionTimeout(poolConfig.getConnectionTimeout());
        hikariConfig.setIdleTimeout(poolConfig.getIdleTimeout());
        hikariConfig.setMaxLifetime(poolConfig.getMaxLifetime());
        hikariConfig.setPoolName(poolConfig.getPoolName());
        // Creating the data source starts the pool here, so bad URLs or credentials can make this
        // constructor throw instead of the first query.
        this.dataSource = new HikariDataSource(hikariConfig);
    }
    
    @Override
    public DatabaseType getType() {
        return DatabaseType.POSTGRESQL;
    }
    
    @Override
    public CompletableFuture<Connection> getConnection() {
        try {
            // The call blocks for at most the pool's connection timeout; an SQLException comes
            // back as a failed future rather than being thrown.
            return CompletableFuture.completedFuture(PostgreSQLDialect.wrap(dataSource.getConnection()));
        } catch (SQLException e) {
            return CompletableFuture.failedFuture(e);
        }
    }
    
    @Override
    public boolean isConnected() {
        return dataSource.isRunning();
    }
    
    @Override
    public void close() {
        dataSource.close();
    }
    
    @Override
    public String getConnectionString() {
        return connectionString;
    }
    
    @Override
    public CompletableFuture<Boolean> testConnection() {
        return getConnection().thenApply(connection -> {
            // Closing returns the connection to the pool; isValid waits up to 5 seconds, and a
            // pool that cannot hand out a connection gives a failed future rather than false.
            try (connection) {
                return connection.isValid(5);
            } catch (SQLException e) {
                return false;
            }
        });
    }
    
    @Override
    public DatabaseCapabilities getCapabilities() {
        return DatabaseCapabilities.postgresql();
    }
}
