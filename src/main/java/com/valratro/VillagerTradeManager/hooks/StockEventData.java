/*
 * Snapshot of one change to a villager trade's stock, with the profession and trade id given as
 * plain strings by the caller. Besides the raw values it derives the signed change and three
 * checks on its direction and on the new level.
 */
package com.valratro.VillagerTradeManager.hooks;

import org.bukkit.entity.Villager;

/**
 * Event data for villager trade stock events
 */
public class StockEventData {
    
    private final Villager villager;
    private final String profession;
    private final String tradeId;
    private final int oldStock;
    private final int newStock;
    private final String changeReason;
    private final long timestamp;
    
    public StockEventData(Villager villager, String profession, String tradeId, int oldStock, int newStock, String changeReason) {
        this.villager = villager;
        this.profession = profession;
        this.tradeId = tradeId;
        this.oldStock = oldStock;
        this.newStock = newStock;
        this.changeReason = changeReason;
        this.timestamp = System.currentTimeMillis();
    }
    
    public Villager getVillager() {
        return villager;
    }
    
    public String getProfession() {
        return profession;
    }
    
    public String getTradeId() {
        return tradeId;
    }
    
    public int getOldStock() {
        return oldStock;
    }
    
    public int getNewStock() {
        return newStock;
    }
    
    public int getStockChange() {
        // Signed difference: old 12, new 9 gives -3, while isStockDecrease is true and
        // isStockIncrease false.
        return newStock - oldStock;
    }
    
    public String getChangeReason() {
        return changeReason;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    public String getVillagerId() {
        return villager.getUniqueId().toString();
    }
    
    public boolean isStockIncrease() {
        // Both direction checks are false when the stock is unchanged.
        return newStock > oldStock;
    }
    
    public boolean isStockDecrease() {
        return newStock < oldStock;
    }
    
    public boolean isOutOfStock() {
        // Counts zero and any negative new value as out of stock, whatever the old value was.
        return newStock <= 0;
    }
}
