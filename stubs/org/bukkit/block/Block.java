// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** A block of the world. The stand-in's worlds are air throughout, in one plains biome. */
public class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return Material.AIR;
    }

    public BlockState getState() {
        return new BlockState() { };
    }

    public Biome getBiome() {
        return Biome.PLAINS;
    }
}
