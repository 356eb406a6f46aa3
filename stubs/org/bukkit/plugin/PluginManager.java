// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads, enables and disables plug-ins and passes events to their listeners. */
public class PluginManager {

    private record Registration(Plugin plugin, Listener listener, Method method, Class<?> eventType) {
    }

    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /**
     * Creates the main class that description names, gives it its data folder under pluginsFolder
     * and registers its commands and permissions. Then onLoad runs.
     */
    public Plugin loadPlugin(PluginDescriptionFile description, File pluginsFolder)
            throws ReflectiveOperationException {
        // Bukkit's loadPlugin takes a jar file and loads the classes from it. This stub takes a
        // parsed description and finds the main class on its own class path, and it runs onLoad
        // itself, which Bukkit's server calls separately.
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMainClass())
                .getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(pluginsFolder, description.getName()));
        description.getCommands().forEach((name, properties) -> {
            Object usage = properties.get("usage");
            Object permission = properties.get("permission");
            List<String> aliases = new ArrayList<>();
            if (properties.get("aliases") instanceof List<?> list) {
                list.forEach(alias -> aliases.add(String.valueOf(alias)));
            } else if (properties.get("aliases") != null) {
                aliases.add(String.valueOf(properties.get("aliases")));
            }
            server.registerCommand(new PluginCommand(name, usage == null ? null : usage.toString(),
                    permission == null ? null : permission.toString(), plugin), aliases);
        });
        description.getPermissions().forEach((name, properties) ->
                permissionDefaults.put(name, String.valueOf(properties.getOrDefault("default", "op"))));
        plugins.put(description.getName(), plugin);
        plugin.onLoad();
        return plugin;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    /** What a sender without a permission of its own gets: the permission's default in plugin.yml. */
    public boolean hasDefaultPermission(String permission, boolean op) {
        return switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase()) {
            case "true" -> true;
            case "false" -> false;
            // Bukkit also reads notoperator, !operator, notadmin and !admin as not op; here those
            // values reach the default case and act as op.
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    /** A plug-in whose onEnable throws is logged and disabled again, as a server does. */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        String name = plugin.getPluginMeta().getName();
        plugin.getLogger().info("Enabling " + name + " v" + plugin.getPluginMeta().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + name
                    + " (Is it up to date?)", t);
            disablePlugin(plugin);
        }
    }

    /** Runs onDisable, then cancels the plug-in's tasks and drops its listeners. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        String name = plugin.getPluginMeta().getName();
        plugin.getLogger().info("Disabling " + name + " v" + plugin.getPluginMeta().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + name, t);
        }
        server.getScheduler().cancelTasks(plugin);
        registrations.removeIf(registration -> registration.plugin() == plugin);
    }

    /** Registers each method of listener marked @EventHandler that takes one event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here; this stub throws
            // IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            if (method.getAnnotation(EventHandler.class) == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                plugin.getLogger().severe(plugin.getPluginMeta().getName()
                        + " attempted to register an invalid EventHandler method signature \"" + method
                        + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            registrations.add(new Registration(plugin, listener, method, parameters[0]));
        }
    }

    /** Passes event to each registered handler of its class or a superclass, in order. */
    public void callEvent(Event event) {
        for (Registration registration : registrations) {
            // Matching by isInstance gives an event to every handler of any superclass, in
            // registration order. Bukkit dispatches through the event's own HandlerList, ordered
            // by EventPriority, and this stub has no priorities.
            if (!registration.eventType().isInstance(event)) {
                continue;
            }
            try {
                registration.method().invoke(registration.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + registration.plugin().getPluginMeta().getName() + " v"
                        + registration.plugin().getPluginMeta().getVersion(), cause);
            }
        }
    }
}
