// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit.block;

/** The state of a block (a spawner's is a CreatureSpawner). */
public interface BlockState {
}
