// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit.util;

import org.bukkit.entity.Entity;

/** What a ray trace hit. */
public class RayTraceResult {

    private final Entity hitEntity;

    public RayTraceResult(Entity hitEntity) {
        this.hitEntity = hitEntity;
    }

    public Entity getHitEntity() {
        return hitEntity;
    }
}
