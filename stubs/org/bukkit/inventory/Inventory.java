// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit.inventory;

public interface Inventory {

    InventoryHolder getHolder();
}
