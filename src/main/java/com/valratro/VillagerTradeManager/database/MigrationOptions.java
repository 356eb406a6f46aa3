/*
 * Holds the settings for a migration run, with defaults set in the field initializers, a
 * seven-argument constructor and a fluent Builder. The fields are public and also reachable
 * through getters and setters, so an instance stays mutable after it is built. The Builder keeps
 * its own copy of the same defaults; each builder method sets one value and returns the same
 * builder, and build passes all seven values to the full constructor. Values are stored as given,
 * with no range checks.
 */
package com.valratro.VillagerTradeManager.database;

import com.valratro.VillagerTradeManager.constants.VillagerTradeConstants;

/**
 * Configuration options for database migration operations.
 * Allows customization of migration behavior and safety features.
 */
public class MigrationOptions {
    
    /** Whether to create a backup before migration */
    public boolean createBackup = true;
    
    /** Whether to clear target database before migration */
    public boolean clearTargetTables = true;
    
    /** Whether to roll back changes if the migration fails */
    public boolean rollbackOnFailure = true;
    
    /** Whether to perform a dry run (validate without actually migrating) */
    public boolean dryRun = false;
    
    /** Number of records to process in each batch */
    public int batchSize = VillagerTradeConstants.DEFAULT_MIGRATION_BATCH_SIZE;
    
    /** Maximum time to wait for migration completion (in milliseconds) */
    public long timeoutMs = VillagerTradeConstants.ONE_HOUR_MS;
    
    /** Whether to continue migration if individual records fail to migrate */
    public boolean continueOnError = false;
    
    /**
     * Keeps the field defaults: backup, clearing and rollback on; dry run and continueOnError off.
     */
    public MigrationOptions() {}
    
    /**
     * Parameter order follows the field order, and build calls it positionally, so reordering
     * parameters would silently swap same-typed booleans.
     */
    public MigrationOptions(boolean createBackup, boolean clearTargetTables, 
                          boolean rollbackOnFailure, boolean dryRun, int batchSize, 
                          long timeoutMs, boolean continueOnError) {
        this.createBackup = createBackup;
        this.clearTargetTables = clearTargetTables;
        this.rollbackOnFailure = rollbackOnFailure;
        this.dryRun = dryRun;
        this.batchSize = batchSize;
        this.timeoutMs = timeoutMs;
        this.continueOnError = continueOnError;
    }
    
    /**
     * Creates a builder for MigrationOptions.
     */
    public static Builder builder() {
        // Each call returns a fresh builder starting from the same defaults as the no-argument
        // constructor.
        return new Builder();
    }
    
    // Getters
    public boolean isCreateBackup() { return createBackup; }
    public boolean isClearTargetTables() { return clearTargetTables; }
    public boolean isRollbackOnFailure() { return rollbackOnFailure; }
    public boolean isDryRun() { return dryRun; }
    public int getBatchSize() { return batchSize; }
    public long getTimeoutMs() { return timeoutMs; }
    public boolean isContinueOnError() { return continueOnError; }
    
    // Setters
    public void setCreateBackup(boolean createBackup) { this.createBackup = createBackup; }
    public void setClearTargetTables(boolean clearTargetTables) { this.clearTargetTables = clearTargetTables; }
    public void setRollbackOnFailure(boolean rollbackOnFailure) { this.rollbackOnFailure = rollbackOnFailure; }
    public void setDryRun(boolean dryRun) { this.dryRun = dryRun; }
    public void setBatchSize(int batchSize) { this.batchSize = batchSize; }
    public void setTimeoutMs(long timeoutMs) { this.timeoutMs = timeoutMs; }
    public void setContinueOnError(boolean continueOnError) { this.continueOnError = continueOnError; }
    
    /**
     * Builder for creating MigrationOptions instances.
     */
    public static class Builder {
        /**
         * These defaults must stay in step with the field initializers, or builder().build() and
         * new MigrationOptions() would differ.
         */
        private boolean createBackup = true;
        private boolean clearTargetTables = true;
        private boolean rollbackOnFailure = true;
        private boolean dryRun = false;
        private int batchSize = VillagerTradeConstants.DEFAULT_MIGRATION_BATCH_SIZE;
        private long timeoutMs = VillagerTradeConstants.ONE_HOUR_MS;
        private boolean continueOnError = false;
        
        /**
         * Returning this lets calls chain, as in builder().dryRun(true).batchSize(500).build().
         */
        public Builder createBackup(boolean createBackup) {
            this.createBackup = createBackup;
            return this;
        }
        
        public Builder clearTargetTables(boolean clearTargetTables) {
            this.clearTargetTables = clearTargetTables;
            return this;
        }
        
        public Builder rollbackOnFailure(boolean rollbackOnFailure) {
            this.rollbackOnFailure = rollbackOnFailure;
            return this;
        }
        
        public Builder dryRun(boolean dryRun) {
            this.dryRun = dryRun;
            return this;
        }
        
        public Builder batchSize(int batchSize) {
            this.batchSize = batchSize;
            return this;
        }
        
        public Builder timeoutMs(long timeoutMs) {
            this.timeoutMs = timeoutMs;
            return this;
        }
        
        public Builder continueOnError(boolean continueOnError) {
            this.continueOnError = continueOnError;
            return this;
        }
        
        /**
         * Builds a new instance on every call, so one builder can produce several independent
         * option sets.
         */
        public MigrationOptions build() {
            return new MigrationOptions(createBackup, clearTargetTables, rollbackOnFailure, 
                                      dryRun, batchSize, timeoutMs, continueOnError);
        }
    }
    
    @Override
    public String toString() {
        // continueOnError is not part of this string.
        return String.format("MigrationOptions{backup=%s, clear=%s, rollback=%s, dryRun=%s, batchSize=%d, timeout=%dms}", 
                createBackup, clearTargetTables, rollbackOnFailure, dryRun, batchSize, timeoutMs);
    }
}
