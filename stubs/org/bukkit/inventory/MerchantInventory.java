// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit.inventory;

/** A merchant's trading inventory, open for a player. */
public interface MerchantInventory extends Inventory {

    /** The offer the player has selected, or null. */
    MerchantRecipe getSelectedRecipe();
}
