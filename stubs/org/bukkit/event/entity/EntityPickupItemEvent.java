// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** An entity picking up an item from the ground (the stand-in's worlds have none lying about). */
public class EntityPickupItemEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();
    private final Entity entity;

    public EntityPickupItemEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
}
