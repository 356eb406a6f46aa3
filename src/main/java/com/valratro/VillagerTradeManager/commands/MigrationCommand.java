/*
 * Handles the admin migration command: onCommand checks the vtm.admin.migrate permission,
 * lowercases the first argument and routes it to a handler, and any unknown word falls through to
 * the help text. The migrate path parses two database type names and any trailing flags into
 * MigrationOptions, asks DatabaseMigrationManager for a CompletableFuture of the migration,
 * reports the result to the sender when it completes, and starts a repeating scheduler task that
 * stops once the manager reports no migration in progress. Status and cancel read and act on that
 * same manager state, and onTabComplete suggests sub-commands, type names and flags by prefix.
 */
package com.valratro.VillagerTradeManager.commands;

import com.valratro.VillagerTradeManager.VillagerTradeManager;
import com.valratro.VillagerTradeManager.constants.VillagerTradeConstants;
import com.valratro.VillagerTradeManager.database.DatabaseMigrationManager;
import com.valratro.VillagerTradeManager.database.DatabaseType;
import com.valratro.VillagerTradeManager.database.MigrationOptions;
import com.valratro.VillagerTradeManager.database.MigrationProgress;
import com.valratro.VillagerTradeManager.database.MigrationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Command handler for database migration operations
 */
public class MigrationCommand implements CommandExecutor, TabCompleter {
    
    /**
     * Used only to reach the server scheduler for progress polling.
     */
    private final VillagerTradeManager plugin;
    /**
     * The one source of migration state: handleStatus, handleCancel and the polling task all query
     * this manager, so they see the migration that handleMigrate started.
     */
    private final DatabaseMigrationManager migrationManager;
    
    public MigrationCommand(VillagerTradeManager plugin, DatabaseMigrationManager migrationManager) {
        this.plugin = plugin;
        this.migrationManager = migrationManager;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check comes before any parsing, so an unprivileged sender is refused even
        // for help or bad arguments. Returning true keeps Bukkit from printing the command's usage
        // line.
        if (!sender.hasPermission("vtm.admin.migrate")) {
            sender.sendMessage("§cYou don't have permission to use this command.");
            return true;
        }
        
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        
        // Lowercased so MIGRATE and Migrate route the same way; the handlers still receive the
        // remaining arguments in their original case.
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "migrate":
                // The sub-command word is stripped so handleMigrate sees the source at index 0,
                // e.g. [migrate, sqlite, supabase, --dry-run] becomes [sqlite, supabase,
                // --dry-run].
                return handleMigrate(sender, Arrays.copyOfRange(args, 1, args.length));
                
            case "status":
                return handleStatus(sender);
                
            case "cancel":
                return handleCancel(sender);
                
            case "rollback":
                return handleRollback(sender);
                
            case "help":
            // Both help and any unrecognised word land here instead of producing an error.
            default:
                sendHelp(sender);
                return true;
        }
    }
    
    /**
     * Handles the migrate command
     */
    private boolean handleMigrate(CommandSender sender, String[] args) {
        // Source and target are required; anything after them is treated as optional flags.
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /vtm migrate <source> <target> [options]");
            sender.sendMessage("§cExample: /vtm migrate sqlite supabase --backup --batch-size 500");
            return true;
        }
        
        // Parse source and target database types
        DatabaseType sourceType, targetType;
        try {
            // valueOf needs the exact constant name, so input is uppercased first, e.g. sqlite
            // becomes SQLITE. A name that matches no constant throws IllegalArgumentException, and
            // the sender gets the type list instead of a migration.
            sourceType = DatabaseType.valueOf(args[0].toUpperCase());
            targetType = DatabaseType.valueOf(args[1].toUpperCase());
        } catch (IllegalArgumentException e) {
            sender.sendMessage("§cInvalid database type. Valid types: sqlite, supabase");
            return true;
        }
        
        // Parse migration options
        MigrationOptions options = parseMigrationOptions(Arrays.copyOfRange(args, 2, args.length));
        
        // Start migration
        sender.sendMessage("§6Starting database migration: " + sourceType + " → " + targetType);
        // Shows the options as built, after flag parsing and clamping, through
        // MigrationOptions.toString.
        sender.sendMessage("§7Options: " + options.toString());
        
        // The handler never joins this future; it only attaches a callback, so onCommand returns
        // as soon as the manager hands the future back.
        CompletableFuture<MigrationResult> migrationFuture = migrationManager.migrateDatabase(
            sourceType, targetType, options
        );
        
        // Handle completion
        migrationFuture.thenAccept(result -> {
            // This callback runs on whichever thread completes the future, after the command has
            // already returned. If the future completes exceptionally, thenAccept is skipped and
            // nothing is sent, so only results delivered normally reach the sender.
            if (result.isSuccess()) {
                sender.sendMessage("§aMigration completed successfully!");
                sender.sendMessage("§aRecords migrated: " + result.getRecordsMigrated());
            } else {
                sender.sendMessage("§cMigration failed: " + result.getErrorMessage());
            }
        });
        
        // Start progress monitoring
        startProgressMonitoring(sender);
        
        return true;
    }
    
    /**
     * Handles the status command
     */
    private boolean handleStatus(CommandSender sender) {
        // Progress is only read while the manager reports an active migration.
        if (!migrationManager.isMigrationInProgress()) {
            sender.sendMessage("§7No migration is currently in progress.");
            return true;
        }
        
        MigrationProgress progress = migrationManager.getCurrentProgress();
        // A running migration may still have no progress object; that case gets its own message
        // rather than a NullPointerException.
        if (progress != null) {
            sender.sendMessage("§6Migration Status:");
            sender.sendMessage("§7" + progress.getStatus());
            sender.sendMessage("§7Progress: " + progress.getFormattedProgress());
            // Elapsed time is formatted locally by formatDuration, while progress and ETA use the
            // text MigrationProgress builds itself.
            sender.sendMessage("§7Elapsed: " + formatDuration(progress.getElapsedTimeMs()));
            sender.sendMessage("§7ETA: " + progress.getFormattedTimeRemaining());
        } else {
            sender.sendMessage("§7Migration in progress but no progress information available.");
        }
        
        return true;
    }
    
    /**
     * Handles the cancel command
     */
    private boolean handleCancel(CommandSender sender) {
        // The reply depends only on cancelMigration's result; false is reported as no migration
        // running.
        if (migrationManager.cancelMigration()) {
            sender.sendMessage("§aMigration cancelled successfully.");
        } else {
            sender.sendMessage("§cNo migration is currently in progress.");
        }
        return true;
    }
    
    /**
     * Handles the rollback command
     */
    private boolean handleRollback(CommandSender sender) {
        sender.sendMessage("§cRollback functionality is not yet implemented.");
        sender.sendMessage("§7Please restore from backup manually if needed.");
        return true;
    }
    
    /**
     * Parses migration options from command arguments
     */
    private MigrationOptions parseMigrationOptions(String[] args) {
        // Flags are applied in the order given, so a later flag overrides an earlier one: --backup
        // --no-backup leaves createBackup false. Settings no flag touches keep the builder's
        // defaults.
        MigrationOptions.Builder builder = MigrationOptions.builder();
        
        for (String arg : args) {
            // Only the --name=value form is recognised; a value given as a separate word is
            // ignored, and --batch-size without the equals sign falls to the name switch below,
            // where it matches nothing.
            if (arg.startsWith("--batch-size=")) {
                try {
                    // 13 is the length of --batch-size=, so the substring is just the number, e.g.
                    // --batch-size=500 parses to 500.
                    int batchSize = Integer.parseInt(arg.substring(13));
                    // Clamped to 1..10000: 0 or a negative value becomes 1 and 50000 becomes
                    // 10000. A number too large for an int fails parsing and leaves the default.
                    builder.batchSize(Math.max(1, Math.min(10000, batchSize)));
                } catch (NumberFormatException e) {
                    // Ignore invalid batch size
                }
            } else if (arg.startsWith("--timeout=")) {
                try {
                    // 10 is the length of --timeout=, leaving only the digits.
                    long timeoutMs = Long.parseLong(arg.substring(10));
                    // Clamped to 1000..36000000 ms, so --timeout=500 becomes 1000, one second.
                    builder.timeoutMs(Math.max(1000, Math.min(36000000, timeoutMs))); // Max 10 hours
                } catch (NumberFormatException e) {
                    // Ignore invalid timeout
                }
            } else if (arg.startsWith("--")) {
                // Other -- flags must match a name exactly; unknown names fall through the switch
                // and are ignored, as are arguments without the -- prefix.
                String option = arg.substring(2);
                
                switch (option) {
                    case "backup":
                        builder.createBackup(true);
                        break;
                    case "no-backup":
                        builder.createBackup(false);
                        break;
                    case "clear":
                        builder.clearTargetTables(true);
                        break;
                    case "no-clear":
                        builder.clearTargetTables(false);
                        break;
                    case "rollback":
                        builder.rollbackOnFailure(true);
                        break;
                    case "no-rollback":
                        builder.rollbackOnFailure(false);
                        break;
                    case "dry-run":
                        builder.dryRun(true);
                        break;
                    // No negating flag exists for continue-on-error, so it can only be switched on
                    // here.
                    case "continue-on-error":
                        builder.continueOnError(true);
                        break;
                }
            }
        }
        
        return builder.build();
    }
    
    /**
     * Starts a repeating task that polls the migration progress
     */
    private void startProgressMonitoring(CommandSender sender) {
        // Both the first run and the period are 40 ticks, which is 2 seconds at the nominal 20
        // ticks per second. The task runs on the server's main thread and ends with the migration.
        plugin.getServer().getScheduler().runTaskTimer(plugin, task -> {
            // This check is what ends the task. Each migrate command starts its own timer, and
            // every such timer cancels itself the first time it sees no migration in progress.
            if (!migrationManager.isMigrationInProgress()) {
                task.cancel();
                return;
            }
            
            MigrationProgress progress = migrationManager.getCurrentProgress();
            if (progress != null && sender instanceof Player) {
                // Could send action bar updates here if desired
            }
            
        }, 40L, 40L); // Update every 2 seconds
    }
    
    /**
     * Sends help message to the sender
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage("§6VillagerTradeManager Migration Commands:");
        sender.sendMessage("§e/vtm migrate <source> <target> [options] §7- Start database migration");
        sender.sendMessage("§e/vtm migration status §7- Check migration progress");
        sender.sendMessage("§e/vtm migration cancel §7- Cancel current migration");
        sender.sendMessage("§e/vtm migration rollback §7- Rollback completed migration");
        sender.sendMessage("§e/vtm migration help §7- Show this help");
        sender.sendMessage("");
        sender.sendMessage("§6Database Types:");
        sender.sendMessage("§7sqlite §7- SQLite database");
        sender.sendMessage("§7supabase §7- Supabase cloud database");
        sender.sendMessage("");
        sender.sendMessage("§6Migration Options:");
        sender.sendMessage("§7--backup §7- Create backup before migration (default)");
        sender.sendMessage("§7--no-backup §7- Skip backup creation");
        sender.sendMessage("§7--clear §7- Clear target tables before migration (default)");
        sender.sendMessage("§7--no-clear §7- Don't clear target tables");
        sender.sendMessage("§7--rollback §7- Rollback on failure (default)");
        sender.sendMessage("§7--no-rollback §7- Don't rollback on failure");
        sender.sendMessage("§7--dry-run §7- Preview migration without making changes");
        sender.sendMessage("§7--batch-size=<n> §7- Records per batch (default: 1000)");
        sender.sendMessage("§7--timeout=<ms> §7- Migration timeout in milliseconds");
        sender.sendMessage("§7--continue-on-error §7- Continue migration despite errors");
        sender.sendMessage("");
        sender.sendMessage("§6Examples:");
        sender.sendMessage("§e/vtm migrate sqlite supabase");
        sender.sendMessage("§e/vtm migrate supabase sqlite --no-backup --batch-size=500");
        sender.sendMessage("§e/vtm migrate sqlite supabase --dry-run");
    }
    
    /**
     * Formats duration in milliseconds to human-readable format
     */
    private String formatDuration(long ms) {
        // Below 1000 ms the raw count is shown; otherwise the value is divided by 1000, 60000 or
        // 3600000 according to which constant threshold it falls under and printed to one decimal,
        // so 1500 ms shows as 1.5s when that is below ONE_MINUTE_MS. String.format uses the
        // default locale, so the decimal separator can vary.
        if (ms < 1000) return ms + "ms";
        if (ms < VillagerTradeConstants.ONE_MINUTE_MS) return String.format("%.1fs", ms / 1000.0);
        if (ms < VillagerTradeConstants.ONE_HOUR_MS) return String.format("%.1fm", ms / 60000.0);
        return String.format("%.1fh", ms / 3600000.0);
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // args holds the words after the label, the last one being the word currently typed, so
        // length 1 means the sub-command itself is being completed.
        if (args.length == 1) {
            String[] subCommands = {"migrate", "status", "cancel", "rollback", "help"};
            for (String subCmd : subCommands) {
                if (subCmd.startsWith(args[0].toLowerCase())) {
                    completions.add(subCmd);
                }
            }
        } else if (args.length == 2 && "migrate".equals(args[0])) {
            String[] dbTypes = {"sqlite", "supabase"};
            for (String dbType : dbTypes) {
                if (dbType.startsWith(args[1].toLowerCase())) {
                    completions.add(dbType);
                }
            }
        } else if (args.length == 3 && "migrate".equals(args[0])) {
            String[] dbTypes = {"sqlite", "supabase"};
            for (String dbType : dbTypes) {
                // The type already chosen as source is left out, so after sqlite only the other
                // type is offered.
                if (!dbType.equals(args[1]) && dbType.startsWith(args[2].toLowerCase())) {
                    completions.add(dbType);
                }
            }
        } else if (args.length >= 4 && "migrate".equals(args[0])) {
            // The value flags --batch-size= and --timeout= are not offered; every position from
            // the fourth on is completed from this list by prefix of the last word.
            String[] options = {"--backup", "--no-backup", "--clear", "--no-clear", 
                              "--rollback", "--no-rollback", "--dry-run", "--continue-on-error"};
            String current = args[args.length - 1];
            for (String option : options) {
                if (option.startsWith(current)) {
                    completions.add(option);
                }
            }
        }
        
        // An empty list, not null, is returned when nothing matches, so Bukkit shows no
        // suggestions rather than falling back to player names.
        return completions;
    }
}
