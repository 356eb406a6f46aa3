/*
 * Tracks a running migration for status display: the start time taken at construction, table
 * counts, record counts for the current table and a running total of migrated records. Fields are
 * volatile or atomic so one thread can update while another reads, though each value is updated on
 * its own, so a reader may see a mix of old and new ones. Overall percent combines completed
 * tables with the fraction of the current table, and the time remaining extrapolates linearly from
 * elapsed time at that percent.
 */
package com.valratro.VillagerTradeManager.database;

import com.valratro.VillagerTradeManager.constants.VillagerTradeConstants;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracks progress during database migration operations.
 * Provides real-time status and estimated completion time.
 */
public class MigrationProgress {
    
    /**
     * Elapsed time counts from construction, not from the first status or counter update.
     */
    private final long startTime;
    private volatile String status = "Initializing...";
    private volatile String currentTable;
    private final AtomicInteger totalTables = new AtomicInteger(0);
    private final AtomicInteger completedTables = new AtomicInteger(0);
    private final AtomicInteger totalRecords = new AtomicInteger(0);
    /**
     * currentRecords and totalRecords describe only the current table and are set absolutely;
     * totalRecordsMigrated accumulates across all tables.
     */
    private final AtomicInteger currentRecords = new AtomicInteger(0);
    private final AtomicLong totalRecordsMigrated = new AtomicLong(0);
    
    public MigrationProgress() {
        this.startTime = System.currentTimeMillis();
    }
    
    // Status methods
    public void setStatus(String status) {
        this.status = status;
    }
    
    public String getStatus() {
        return status;
    }
    
    public void setCurrentTable(String tableName) {
        this.currentTable = tableName;
    }
    
    public String getCurrentTable() {
        return currentTable;
    }
    
    // Table progress
    public void setTotalTables(int total) {
        this.totalTables.set(total);
    }
    
    public int getTotalTables() {
        return totalTables.get();
    }
    
    public void incrementCompletedTables() {
        this.completedTables.incrementAndGet();
    }
    
    public int getCompletedTables() {
        return completedTables.get();
    }
    
    // Record progress
    public void setTotalRecords(int total) {
        this.totalRecords.set(total);
    }
    
    public int getTotalRecords() {
        return totalRecords.get();
    }
    
    public void setCurrentRecords(int current) {
        this.currentRecords.set(current);
    }
    
    public int getCurrentRecords() {
        return currentRecords.get();
    }
    
    public void addMigratedRecords(int count) {
        this.totalRecordsMigrated.addAndGet(count);
    }
    
    public long getTotalRecordsMigrated() {
        return totalRecordsMigrated.get();
    }
    
    // Time tracking
    public long getElapsedTimeMs() {
        return System.currentTimeMillis() - startTime;
    }
    
    public double getOverallProgress() {
        final int total = getTotalTables();
        // With no tables set the result is 0, which also avoids dividing by zero.
        if (total == 0) {
            return 0.0;
        }
        
        final int completed = getCompletedTables();
        // Example: 4 tables, 1 completed, current table at 50 of 200 records gives 0.25 + 0.25 / 4
        // = 0.3125, reported as 31.25 percent.
        double tableProgress = (double) completed / total;
        
        // Add current table progress if available
        if (currentTable != null && getTotalRecords() > 0) {
            final double currentTableProgress = (double) getCurrentRecords() / getTotalRecords();
            tableProgress += currentTableProgress / total;
        }
        
        // Capped at 100 in case counters pass their totals.
        return Math.min(tableProgress * 100.0, 100.0);
    }
    
    public long getEstimatedTimeRemainingMs() {
        final long elapsed = getElapsedTimeMs();
        final double progress = getOverallProgress() / 100.0;
        
        // Returns -1 when no progress has been made yet, because the extrapolation would divide by
        // zero.
        if (progress <= 0.0 || elapsed <= 0) {
            return -1; // Unknown
        }
        
        final double remainingProgress = 1.0 - progress;
        // Example: 60000 ms elapsed at 25 percent gives 60000 / 0.25 * 0.75 = 180000 ms; at 100
        // percent the result is 0.
        return (long) (elapsed / progress * remainingProgress);
    }
    
    public String getFormattedProgress() {
        return String.format("%.1f%% complete (%d/%d tables, %d records migrated)", 
                getOverallProgress(), getCompletedTables(), getTotalTables(), getTotalRecordsMigrated());
    }
    
    public String getFormattedTimeRemaining() {
        final long remainingMs = getEstimatedTimeRemainingMs();
        
        // A negative estimate is the -1 meaning unknown.
        if (remainingMs < 0) {
            return "Calculating...";
        }
        
        // Example: 180000 ms is at least one minute but under one hour, so it prints as "3.0
        // minutes".
        if (remainingMs < 1000) {
            return "< 1 second";
        } else if (remainingMs < VillagerTradeConstants.ONE_MINUTE_MS) {
            return String.format("%.1f seconds", remainingMs / 1000.0);
        } else if (remainingMs < VillagerTradeConstants.ONE_HOUR_MS) {
            return String.format("%.1f minutes", remainingMs / 60000.0);
        } else {
            return String.format("%.1f hours", remainingMs / 3600000.0);
        }
    }
    
    @Override
    public String toString() {
        // getFormattedProgress and getFormattedTimeRemaining each compute the progress separately,
        // so the two parts may reflect slightly different moments.
        return String.format("Migration Progress: %s | %s | ETA: %s", 
                getStatus(), getFormattedProgress(), getFormattedTimeRemaining());
    }
}
