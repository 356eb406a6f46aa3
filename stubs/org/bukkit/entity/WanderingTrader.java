// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit.entity;

public interface WanderingTrader extends AbstractVillager {
}
