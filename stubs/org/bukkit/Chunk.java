// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit;

/** A 16 by 16 column of a world. */
public record Chunk(World world, int x, int z) {
}
