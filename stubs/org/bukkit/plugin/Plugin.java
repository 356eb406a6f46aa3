// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;

import io.papermc.paper.plugin.configuration.PluginMeta;

/** A plug-in; its commands run through it unless they have another executor. */
public interface Plugin extends CommandExecutor, TabCompleter {

    PluginMeta getPluginMeta();

    Server getServer();

    Logger getLogger();

    FileConfiguration getConfig();

    boolean isEnabled();
}
