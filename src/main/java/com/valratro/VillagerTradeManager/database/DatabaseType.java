package com.valratro.VillagerTradeManager.database;

/**
 * The supported database backends. DatabaseConfig maps database.type to a constant by its
 * upper-case name.
 */
public enum DatabaseType {
    SQLITE("SQLite"),
    SUPABASE("Supabase"),
    POSTGRESQL("PostgreSQL");
    
    private final String displayName;
    
    DatabaseType(String displayName) {
        this.displayName = displayName;
    }
    
    public String getDisplayName() {
        return displayName;
    }
}
