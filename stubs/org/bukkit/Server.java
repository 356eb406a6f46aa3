// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The server: one world, the online players, the plug-in manager, the scheduler, the plug-ins'
 * commands and a logger that prints through the host's output.
 */
public class Server {

    private final Logger logger = new Logger("Minecraft", null) { };
    private final List<World> worlds = List.of(new World("world"));
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler;
    private volatile boolean stopping;

    /** A server whose log lines go to out; its main thread starts here. */
    public Server(Consumer<String> out) {
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                StringBuilder line = new StringBuilder("[" + record.getLevel() + "] " + record.getMessage());
                for (Throwable t = record.getThrown(); t != null; t = t.getCause()) {
                    line.append(t == record.getThrown() ? "\n" : "\nCaused by: ").append(t);
                    for (StackTraceElement element : t.getStackTrace()) {
                        line.append("\n\tat ").append(element);
                    }
                }
                out.accept(line.toString());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        scheduler = new BukkitScheduler(logger);
    }

    public String getName() {
        return "ConsoleHost";
    }

    public String getVersion() {
        return "stand-in (MC: 1.21)";
    }

    public String getBukkitVersion() {
        return "1.21-R0.1-SNAPSHOT";
    }

    public Logger getLogger() {
        return logger;
    }

    public int getMaxPlayers() {
        return 20;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(players);
    }

    /** The host's join: the player is online from now on. */
    public void addPlayer(Player player) {
        players.add(player);
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public Entity getEntity(UUID id) {
        for (World world : worlds) {
            for (Entity entity : world.getEntities()) {
                if (entity.getUniqueId().equals(id)) {
                    return entity;
                }
            }
        }
        return null;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** Ticks per second over the last 1, 5 and 15 minutes. */
    public double[] getTPS() {
        return scheduler.getAverageTps();
    }

    public boolean isStopping() {
        return stopping;
    }

    /** Registers a plug-in's command under its name and aliases. */
    public void registerCommand(PluginCommand command, List<String> aliases) {
        commands.put(command.getName().toLowerCase(), command);
        aliases.forEach(alias -> commands.putIfAbsent(alias.toLowerCase(), command));
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /**
     * Runs a command line (without its slash) as sender. False when no command has that name.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            return false;
        }
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "' in plugin "
                    + command.getPlugin().getPluginMeta().getName(), t);
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** Disables the plug-ins and stops the main thread and the async pool. */
    public void shutdown() {
        stopping = true;
        try {
            scheduler.callSyncMethod(null, () -> {
                for (Plugin plugin : pluginManager.getPlugins()) {
                    pluginManager.disablePlugin(plugin);
                }
                return null;
            }).get();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not disable the plug-ins", e);
        }
        scheduler.shutdown();
    }
}
