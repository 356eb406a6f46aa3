/*
 * Database-specific exception that fixes the component to "Database" and recoverable to false, and
 * can add a table name and a query type. Its getMessage appends those two tags after the base
 * class has added the component and operation tags.
 */
package com.valratro.VillagerTradeManager.exception;

/**
 * Exception for database operations
 */
public class DatabaseException extends VillagerTradeException {
    
    /**
     * Both stay null unless one of the longer constructors supplies them, and a null value leaves
     * its tag out of the message.
     */
    private final String tableName;
    private final String queryType;
    
    public DatabaseException(String message) {
        super(message, "Database", null, false);
        this.tableName = null;
        this.queryType = null;
    }
    
    public DatabaseException(String message, Throwable cause) {
        super(message, "Database", null, false, cause);
        this.tableName = null;
        this.queryType = null;
    }
    
    public DatabaseException(String message, String operation) {
        super(message, "Database", operation, false);
        this.tableName = null;
        this.queryType = null;
    }
    
    public DatabaseException(String message, String operation, Throwable cause) {
        super(message, "Database", operation, false, cause);
        this.tableName = null;
        this.queryType = null;
    }
    
    /**
     * This and the (String, String, Throwable) overload differ only in the third parameter's type,
     * so a call with a literal null there is ambiguous and needs a cast to compile.
     */
    public DatabaseException(String message, String operation, String tableName) {
        super(message, "Database", operation, false);
        this.tableName = tableName;
        this.queryType = null;
    }
    
    public DatabaseException(String message, String operation, String tableName, Throwable cause) {
        super(message, "Database", operation, false, cause);
        this.tableName = tableName;
        this.queryType = null;
    }
    
    public DatabaseException(String message, String operation, String tableName, String queryType) {
        super(message, "Database", operation, false);
        this.tableName = tableName;
        this.queryType = queryType;
    }
    
    public DatabaseException(String message, String operation, String tableName, String queryType, Throwable cause) {
        super(message, "Database", operation, false, cause);
        this.tableName = tableName;
        this.queryType = queryType;
    }
    
    public String getTableName() {
        return tableName;
    }
    
    public String getQueryType() {
        return queryType;
    }
    
    @Override
    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.getMessage());
        if (tableName != null) {
            sb.append(" [Table: ").append(tableName).append("]");
        }
        if (queryType != null) {
            sb.append(" [Query Type: ").append(queryType).append("]");
        }
        return sb.toString();
    }
}
