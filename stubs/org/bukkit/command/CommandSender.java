// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit.command;

/** The console or a player issuing commands and receiving messages. */
public interface CommandSender {

    void sendMessage(String message);

    String getName();

    boolean hasPermission(String permission);
}
