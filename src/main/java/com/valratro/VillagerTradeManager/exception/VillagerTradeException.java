/*
 * Checked base exception that carries an optional component name, operation name and recoverable
 * flag alongside the standard message and cause. Constructors that omit a field leave it null or
 * false, and getMessage turns whatever is set into bracketed tags that subclasses can extend with
 * their own.
 */
package com.valratro.VillagerTradeManager.exception;

/**
 * Base exception class for all VillagerTradeManager exceptions
 */
public class VillagerTradeException extends Exception {
    
    private final String component;
    private final String operation;
    /**
     * False in every constructor that has no boolean parameter.
     */
    private final boolean recoverable;
    
    public VillagerTradeException(String message) {
        super(message);
        this.component = null;
        this.operation = null;
        this.recoverable = false;
    }
    
    public VillagerTradeException(String message, Throwable cause) {
        super(message, cause);
        this.component = null;
        this.operation = null;
        this.recoverable = false;
        
    }
    
    public VillagerTradeException(String message, String component, String operation) {
        super(message);
        this.component = component;
        this.operation = operation;
        this.recoverable = false;
    }
    
    public VillagerTradeException(String message, String component, String operation, Throwable cause) {
        super(message, cause);
        this.component = component;
        this.operation = operation;
        this.recoverable = false;
    }
    
    public VillagerTradeException(String message, String component, String operation, boolean recoverable) {
        super(message);
        this.component = component;
        this.operation = operation;
        this.recoverable = recoverable;
    }
    
    public VillagerTradeException(String message, String component, String operation, boolean recoverable, Throwable cause) {
        super(message, cause);
        this.component = component;
        this.operation = operation;
        this.recoverable = recoverable;
    }
    
    public String getComponent() {
        return component;
    }
    
    public String getOperation() {
        return operation;
    }
    
    public boolean isRecoverable() {
        return recoverable;
    }
    
    @Override
    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.getMessage());
        if (component != null) {
            sb.append(" [Component: ").append(component).append("]");
        }
        if (operation != null) {
            sb.append(" [Operation: ").append(operation).append("]");
        }
        if (recoverable) {
            sb.append(" [Recoverable: true]");
        }
        return sb.toString();
    }
}
