// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit.event;

/** A class whose @EventHandler methods receive events. */
public interface Listener {
}
