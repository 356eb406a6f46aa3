// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.bukkit.entity.Entity;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * A world of air holding entities. An entity's box is its width around its location and its
 * height above it.
 */
public class World {

    public enum Environment { NORMAL, NETHER, THE_END }

    private final String name;
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * This stub always reports NORMAL, whereas Bukkit gives the world's real environment.
     */
    public Environment getEnvironment() {
        return Environment.NORMAL;
    }

    /**
     * This stub always reports NORMAL, whereas Bukkit gives the difficulty the world is set to.
     */
    public Difficulty getDifficulty() {
        return Difficulty.NORMAL;
    }

    /** The host's spawn: the entity is in this world from now on. */
    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity)) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /** Entities whose box meets the box of half-sizes x, y, z around location. */
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities) {
            Location at = entity.getLocation();
            double half = entity.getWidth() / 2;
            if (Math.abs(at.getX() - location.getX()) <= half + x
                    && Math.abs(at.getZ() - location.getZ()) <= half + z
                    && at.getY() <= location.getY() + y
                    && at.getY() + entity.getHeight() >= location.getY() - y) {
                found.add(entity);
            }
        }
        return found;
    }

    /** The nearest entity passing filter whose box the ray from start along direction meets. */
    public RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance,
            Predicate<? super Entity> filter) {
        // A zero-length direction makes every component NaN here, so no box is met and null is
        // returned; Bukkit rejects a zero direction with IllegalArgumentException.
        double length = Math.sqrt(direction.getX() * direction.getX() + direction.getY() * direction.getY()
                + direction.getZ() * direction.getZ());
        double[] from = {start.getX(), start.getY(), start.getZ()};
        double[] dir = {direction.getX() / length, direction.getY() / length, direction.getZ() / length};
        Entity nearest = null;
        double nearestDistance = maxDistance;
        for (Entity entity : entities) {
            if (filter != null && !filter.test(entity)) {
                continue;
            }
            Location at = entity.getLocation();
            double half = entity.getWidth() / 2;
            double[] min = {at.getX() - half, at.getY(), at.getZ() - half};
            double[] max = {at.getX() + half, at.getY() + entity.getHeight(), at.getZ() + half};
            double enter = 0;
            double exit = nearestDistance;
            for (int axis = 0; axis < 3 && enter <= exit; axis++) {
                if (dir[axis] == 0) {
                    if (from[axis] < min[axis] || from[axis] > max[axis]) {
                        exit = -1;
                    }
                    continue;
                }
                double t1 = (min[axis] - from[axis]) / dir[axis];
                double t2 = (max[axis] - from[axis]) / dir[axis];
                enter = Math.max(enter, Math.min(t1, t2));
                exit = Math.min(exit, Math.max(t1, t2));
            }
            if (enter <= exit) {
                nearest = entity;
                nearestDistance = enter;
            }
        }
        return nearest == null ? null : new RayTraceResult(nearest);
    }

    /** The chunks (16 by 16 columns) that hold an entity. */
    public Chunk[] getLoadedChunks() {
        // Only chunks that hold an entity are listed here; Bukkit lists every loaded chunk, with
        // or without entities.
        Set<Chunk> chunks = new LinkedHashSet<>();
        for (Entity entity : entities) {
            Location at = entity.getLocation();
            chunks.add(new Chunk(this, at.getBlockX() >> 4, at.getBlockZ() >> 4));
        }
        return chunks.toArray(new Chunk[0]);
    }
}
