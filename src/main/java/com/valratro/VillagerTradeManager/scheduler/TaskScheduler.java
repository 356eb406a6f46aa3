package com.valratro.VillagerTradeManager.scheduler;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs the plug-in's tasks on the server's own scheduler. Delays and periods are in ticks
 * (20 per second).
 */
public class TaskScheduler {

    private final Plugin plugin;

    public TaskScheduler(Plugin plugin) {
        this.plugin = plugin;
    }

    public BukkitTask runSync(Runnable task) {
        return plugin.getServer().getScheduler().runTask(plugin, task);
    }

    public BukkitTask runSyncLater(Runnable task, long delayTicks) {
        return plugin.getServer().getScheduler().runTaskLater(plugin, task, delayTicks);
    }

    public BukkitTask runSyncRepeating(Runnable task, long delayTicks, long periodTicks) {
        return plugin.getServer().getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks);
    }

    public BukkitTask runAsyncRepeating(Runnable task, long delayTicks, long periodTicks) {
        return plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks);
    }

    /**
     * The server's main thread owns every entity, so an entity's task runs there.
     */
    public BukkitTask runSyncForEntity(Entity entity, Runnable task) {
        return runSync(task);
    }

    public String getSchedulerName() {
        return "Bukkit";
    }
}
