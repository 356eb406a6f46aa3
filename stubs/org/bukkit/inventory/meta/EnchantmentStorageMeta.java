// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit.inventory.meta;

import java.util.Map;

import org.bukkit.enchantments.Enchantment;

/** The meta of an enchanted book: the enchantments it stores. */
public interface EnchantmentStorageMeta extends ItemMeta {

    boolean hasStoredEnchants();

    Map<Enchantment, Integer> getStoredEnchants();

    /** The stored level, 0 when not stored. */
    int getStoredEnchantLevel(Enchantment enchantment);

    boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);
}
