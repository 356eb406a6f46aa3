// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;

/** The enchantments the plug-in names. */
public final class Enchantment {

    /**
     * This stub offers just these fifteen enchantments, and each carries nothing but its key,
     * whereas the public class also gives a maximum level, a start level and conflict checks.
     */
    public static final Enchantment AQUA_AFFINITY = new Enchantment("aqua_affinity");
    public static final Enchantment EFFICIENCY = new Enchantment("efficiency");
    public static final Enchantment FLAME = new Enchantment("flame");
    public static final Enchantment FORTUNE = new Enchantment("fortune");
    public static final Enchantment FROST_WALKER = new Enchantment("frost_walker");
    public static final Enchantment INFINITY = new Enchantment("infinity");
    public static final Enchantment LOOTING = new Enchantment("looting");
    public static final Enchantment MENDING = new Enchantment("mending");
    public static final Enchantment POWER = new Enchantment("power");
    public static final Enchantment PROTECTION = new Enchantment("protection");
    public static final Enchantment PUNCH = new Enchantment("punch");
    public static final Enchantment RESPIRATION = new Enchantment("respiration");
    public static final Enchantment SHARPNESS = new Enchantment("sharpness");
    public static final Enchantment THORNS = new Enchantment("thorns");
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking");

    private final NamespacedKey key;

    private Enchantment(String key) {
        this.key = NamespacedKey.minecraft(key);
    }

    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }
}
