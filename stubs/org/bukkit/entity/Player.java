// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Statistic;
import org.bukkit.block.Block;

public interface Player extends HumanEntity {

    Location getEyeLocation();

    /** The first solid block along the line of sight within maxDistance, or null. */
    Block getTargetBlockExact(int maxDistance);

    /** The experience level. */
    int getLevel();

    int getStatistic(Statistic statistic);
}
