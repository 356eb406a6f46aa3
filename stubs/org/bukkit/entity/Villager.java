// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.NamespacedKey;

public interface Villager extends AbstractVillager {

    enum Profession {
        NONE, ARMORER, BUTCHER, CARTOGRAPHER, CLERIC, FARMER, FISHERMAN, FLETCHER, LEATHERWORKER,
        LIBRARIAN, MASON, NITWIT, SHEPHERD, TOOLSMITH, WEAPONSMITH;

        public NamespacedKey getKey() {
            return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
        }
    }

    Profession getProfession();

    /** From 1 (novice) to 5 (master). */
    int getVillagerLevel();
}
