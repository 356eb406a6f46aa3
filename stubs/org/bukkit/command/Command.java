// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit.command;

/** A command with its usage line and the permission it needs. */
public abstract class Command {

    private final String name;
    private final String usage;
    private final String permission;

    protected Command(String name, String usage, String permission) {
        this.name = name;
        this.usage = usage == null ? "/" + name : usage;
        this.permission = permission;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usage;
    }

    /** True when sender may run it; otherwise tells sender so. */
    public boolean testPermission(CommandSender sender) {
        if (permission == null || permission.isEmpty()) {
            return true;
        }
        for (String p : permission.split(";")) {
            if (sender.hasPermission(p)) {
                return true;
            }
        }
        sender.sendMessage("§cI'm sorry, but you do not have permission to perform this command. "
                + "Please contact the server administrators if you believe that this is in error.");
        return false;
    }
}
