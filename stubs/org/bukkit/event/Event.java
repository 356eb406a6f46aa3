// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit.event;

/** Something that happens on the server, passed to the listeners registered for its class. */
public abstract class Event {

    public abstract HandlerList getHandlers();
}
