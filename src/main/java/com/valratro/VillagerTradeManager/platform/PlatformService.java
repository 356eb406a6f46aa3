package com.valratro.VillagerTradeManager.platform;

import org.bukkit.Location;

import com.valratro.VillagerTradeManager.scheduler.TaskScheduler;

/**
 * Tells which server the plug-in runs on, from the classes that server has.
 */
public class PlatformService {

    private final String detectedPlatform;

    public PlatformService() {
        if (hasClass("io.papermc.paper.threadedregions.RegionizedServer")) {
            detectedPlatform = "Folia";
        } else if (hasClass("io.papermc.paper.plugin.configuration.PluginMeta")) {
            detectedPlatform = "Paper";
        } else {
            detectedPlatform = "Bukkit";
        }
    }

    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public String getDetectedPlatform() {
        return detectedPlatform;
    }

    /**
     * Runs the task on the thread that owns the location: the main thread.
     */
    public void executeRegionSafe(TaskScheduler taskScheduler, Location location, Runnable task) {
        taskScheduler.runSync(task);
    }
}
