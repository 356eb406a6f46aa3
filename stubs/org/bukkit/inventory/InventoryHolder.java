// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit.inventory;

/** What owns an inventory (a villager owns its trading inventory). */
public interface InventoryHolder {
}
