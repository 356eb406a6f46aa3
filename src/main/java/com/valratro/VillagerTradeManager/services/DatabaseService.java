package com.valratro.VillagerTradeManager.services;

import com.valratro.VillagerTradeManager.VillagerTradeManager;
import com.valratro.VillagerTradeManager.database.DatabaseManager;
import com.valratro.VillagerTradeManager.exception.DatabaseException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Runs SQL for the services over the active provider of the DatabaseManager. Every call takes its
 * own connection and closes what it opened, so a query made from inside an update's setter runs
 * on a second connection instead of waiting on the first.
 */
public class DatabaseService {
    
    /**
     * Reads the result of a query. The result set is closed after it returns.
     */
    @FunctionalInterface
    public interface ResultSetHandler<T> {
        T handle(ResultSet rs) throws SQLException;
    }
    
    /**
     * Binds the parameters of an update.
     */
    @FunctionalInterface
    public interface StatementSetter {
        void setParameters(PreparedStatement pstmt) throws SQLException;
    }
    
    /**
     * Work done on one connection inside one transaction.
     */
    @FunctionalInterface
    public interface TransactionWork {
        void execute(Connection connection) throws SQLException;
    }
    
    private final VillagerTradeManager plugin;
    private final DatabaseManager databaseManager;
    // One thread keeps asynchronous writes in the order they were submitted.
    private final ExecutorService executor;
    
    public DatabaseService(VillagerTradeManager plugin, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "VillagerTradeManager-Database");
            thread.setDaemon(true);
            return thread;
        });
    }
    
    /**
     * Runs a query with the given values bound to its placeholders in order, and hands the rows to
     * the handler.
     */
    public <T> T executeQuery(String sql, ResultSetHandler<T> handler, String operationName, Object... params) throws DatabaseException {
        try (Connection connection = openConnection(operationName);
             PreparedStatement pstmt = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                pstmt.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = pstmt.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (SQLException e) {
            throw new DatabaseException("Query failed: " + e.getMessage(), operationName, e);
        }
    }
    
    /**
     * Runs an insert, update, delete or DDL statement and returns the affected row count. The
     * setter may be null when the statement has no parameters.
     */
    public int executeUpdate(String sql, StatementSetter setter, String operationName) throws DatabaseException {
        try (Connection connection = openConnection(operationName);
             PreparedStatement pstmt = connection.prepareStatement(sql)) {
            if (setter != null) {
                setter.setParameters(pstmt);
            }
            return pstmt.executeUpdate();
        } catch (SQLException e) {
            throw new DatabaseException("Update failed: " + e.getMessage(), operationName, e);
        }
    }
    
    /**
     * Runs the work on the database thread. A failure completes the future exceptionally and is
     * logged with the operation name.
     */
    public <T> CompletableFuture<T> executeAsync(Supplier<T> work, String operationName) {
        return CompletableFuture.supplyAsync(work, executor).whenComplete((result, error) -> {
            if (error != null) {
                plugin.getLogger().warning("Async database operation '" + operationName + "' failed: " + error.getMessage());
            }
        });
    }
    
    /**
     * Commits the work, or rolls it back and throws if any part of it fails.
     */
    public void executeInTransaction(TransactionWork work, String operationName) throws DatabaseException {
        try (Connection connection = openConnection(operationName)) {
            connection.setAutoCommit(false);
            try {
                work.execute(connection);
                connection.commit();
            } catch (SQLException | RuntimeException e) {
                connection.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new DatabaseException("Transaction failed: " + e.getMessage(), operationName, e);
        }
    }
    
    /**
     * Gives a connection of the active provider. The caller closes it.
     */
    public Connection getConnection() throws DatabaseException {
        return openConnection("getConnection");
    }
    
    /**
     * Waits for queued asynchronous work so pending writes land before the provider closes.
     */
    public void shutdown() {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Database tasks did not finish in time; cancelling them");
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
    
    private Connection openConnection(String operationName) throws DatabaseException {
        try {
            return databaseManager.getConnection().get();
        } catch (ExecutionException e) {
            throw new DatabaseException("Could not get a database connection: " + e.getCause().getMessage(), operationName, e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DatabaseException("Interrupted while getting a database connection", operationName, e);
        } catch (IllegalStateException e) {
            throw new DatabaseException(e.getMessage(), operationName, e);
        }
    }
}
