/*
 * Holds a fixed trade offer of a quantity of one item type for an emerald price, stamped with its
 * creation time in epoch milliseconds, and derives a text id from item type and quantity.
 */
package com.valratro.VillagerTradeManager.model;

/**
 * Represents the definition of a custom trade
 */
public class CustomTradeDefinition {
    
    private final String itemType;
    private final int quantity;
    private final int emeraldCost;
    private final long createdAt;
    
    public CustomTradeDefinition(String itemType, int quantity, int emeraldCost, long createdAt) {
        this.itemType = itemType;
        this.quantity = quantity;
        this.emeraldCost = emeraldCost;
        this.createdAt = createdAt;
    }
    
    /**
     * Stamps the creation time with the current wall-clock time in milliseconds.
     */
    public CustomTradeDefinition(String itemType, int quantity, int emeraldCost) {
        this(itemType, quantity, emeraldCost, System.currentTimeMillis());
    }
    
    public String getItemType() {
        return itemType;
    }
    
    public int getQuantity() {
        return quantity;
    }
    
    public int getEmeraldCost() {
        return emeraldCost;
    }
    
    public long getCreatedAt() {
        return createdAt;
    }
    
    /**
     * The id uses only the lowercased item type and the quantity, so "Bread" with 6 gives
     * "bread_6", and two definitions that differ only in cost or creation time get the same id.
     */
    public String getTradeId() {
        return itemType.toLowerCase() + "_" + quantity;
    }
    
    @Override
    public String toString() {
        return quantity + "x " + itemType + " for " + emeraldCost + " emeralds";
    }
}
