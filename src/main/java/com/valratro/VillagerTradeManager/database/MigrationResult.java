/*
 * Immutable outcome of a migration, built only through two factories because the constructor is
 * private: success carries a record count with a null error, and failure carries a message with
 * zero records. Both factories set the duration to 0.
 */
package com.valratro.VillagerTradeManager.database;

/**
 * Represents the result of a database migration operation.
 */
public class MigrationResult {
    
    private final boolean success;
    private final String errorMessage;
    private final int recordsMigrated;
    private final long durationMs;
    
    private MigrationResult(boolean success, String errorMessage, int recordsMigrated, long durationMs) {
        this.success = success;
        this.errorMessage = errorMessage;
        this.recordsMigrated = recordsMigrated;
        this.durationMs = durationMs;
    }
    
    public static MigrationResult success(int recordsMigrated) {
        // Duration is always 0 here, so getDurationMs never reports real timing for results made
        // through these factories.
        return new MigrationResult(true, null, recordsMigrated, 0);
    }
    
    /**
     * The message is stored as given and may be null, which toString would print as "null".
     */
    public static MigrationResult failure(String errorMessage) {
        return new MigrationResult(false, errorMessage, 0, 0);
    }
    
    public boolean isSuccess() {
        return success;
    }
    
    public String getErrorMessage() {
        return errorMessage;
    }
    
    public int getRecordsMigrated() {
        return recordsMigrated;
    }
    
    public long getDurationMs() {
        return durationMs;
    }
    
    @Override
    public String toString() {
        // The success flag alone picks the format; a failure never shows a record count.
        if (success) {
            return String.format("Migration successful: %d records migrated", recordsMigrated);
        } else {
            return String.format("Migration failed: %s", errorMessage);
        }
    }
}
