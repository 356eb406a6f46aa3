/*
 * Contract for a database backend: it reports its type and capabilities, supplies connections and
 * connection tests asynchronously, and can be closed.
 */
package com.valratro.VillagerTradeManager.database;

import java.sql.Connection;
import java.util.concurrent.CompletableFuture;

public interface DatabaseProvider {
    
    DatabaseType getType();
    
    CompletableFuture<Connection> getConnection();
    
    boolean isConnected();
    
    void close();
    
    String getConnectionString();
    
    CompletableFuture<Boolean> testConnection();
    
    DatabaseCapabilities getCapabilities();
}
