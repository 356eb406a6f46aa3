// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit.event.inventory;

public enum InventoryType {
    MERCHANT;

    public enum SlotType { RESULT }
}
