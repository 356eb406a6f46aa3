// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/** An entity in a world; its box is getWidth() around its location and getHeight() above it. */
public interface Entity extends CommandSender {

    UUID getUniqueId();

    EntityType getType();

    Location getLocation();

    World getWorld();

    double getWidth();

    double getHeight();

    /** The other entities whose box meets this one's box grown by x, y and z. */
    List<Entity> getNearbyEntities(double x, double y, double z);
}
