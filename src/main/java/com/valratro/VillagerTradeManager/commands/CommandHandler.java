package com.valratro.VillagerTradeManager.commands;

import java.util.List;

import org.bukkit.command.CommandSender;

public interface CommandHandler {
    /**
     * Returning false signals unrecognized arguments. Handlers return true once they have replied,
     * even with an error message.
     */
    boolean handle(CommandSender sender, String[] args);

    /**
     * Gets tab completions for this command
     * @param sender The command sender
     * @param args The command arguments
     * @return List of possible completions, or null for default behavior
     */
    default List<String> getTabCompletions(CommandSender sender, String[] args) {
        return null;
    }
}
