// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit.event;

/**
 * The list of an event class's handlers. The stand-in's PluginManager keeps the registrations
 * itself, so this holds nothing.
 */
public class HandlerList {
}
