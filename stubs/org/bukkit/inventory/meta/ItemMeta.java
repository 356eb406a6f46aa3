// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit.inventory.meta;

import java.util.Map;

import org.bukkit.enchantments.Enchantment;

public interface ItemMeta {

    boolean hasEnchants();

    Map<Enchantment, Integer> getEnchants();
}
