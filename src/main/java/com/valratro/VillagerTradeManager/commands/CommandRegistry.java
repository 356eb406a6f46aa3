package com.valratro.VillagerTradeManager.commands;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.CommandSender;

/**
 * Registry for command handlers that manages all command handling
 */
public class CommandRegistry {
    /**
     * Names are lower-cased on both registration and lookup, so commands match case-insensitively.
     * Registering a name again replaces the earlier handler.
     */
    private final Map<String, CommandHandler> handlers = new HashMap<>();

    /**
     * Registers a command handler
     * @param command The command name
     * @param handler The command handler
     */
    public void registerHandler(String command, CommandHandler handler) {
        handlers.put(command.toLowerCase(), handler);
    }

    /**
     * Handles a command by delegating to the appropriate handler
     * @param sender The command sender
     * @param command The command name
     * @param args The command arguments
     * @return true if the command was handled, false otherwise
     */
    public boolean handleCommand(CommandSender sender, String command, String[] args) {
        CommandHandler handler = handlers.get(command.toLowerCase());
        if (handler != null) {
            return handler.handle(sender, args);
        }
        // An unregistered command returns false rather than throwing.
        return false;
    }

    /**
     * Gets tab completions for a command
     * @param sender The command sender
     * @param command The command name
     * @param args The command arguments
     * @return List of tab completions, or null for default behavior
     */
    public List<String> getTabCompletions(CommandSender sender, String command, String[] args) {
        CommandHandler handler = handlers.get(command.toLowerCase());
        if (handler != null) {
            return handler.getTabCompletions(sender, args);
        }
        // Returning null for an unknown command falls back to default completion behavior.
        return null;
    }

    /**
     * Checks if a command is registered
     * @param command The command name
     * @return true if the command is registered
     */
    public boolean isCommandRegistered(String command) {
        return handlers.containsKey(command.toLowerCase());
    }

    /**
     * Gets all registered commands
     * @return Set of registered command names
     */
    public Set<String> getRegisteredCommands() {
        // This is the live key view of the map. Later registrations appear in it, and removing a
        // name from it unregisters that handler.
        return handlers.keySet();
    }
}
