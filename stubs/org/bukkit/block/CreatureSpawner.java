// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit.block;

public interface CreatureSpawner extends BlockState {
}
