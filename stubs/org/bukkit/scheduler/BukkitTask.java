// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit.scheduler;

public interface BukkitTask {

    int getTaskId();

    boolean isCancelled();

    void cancel();
}
