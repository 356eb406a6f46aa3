/*
 * Answers the help subcommand: a bare or unknown subcommand prints a fixed command list, while
 * askquestion joins the remaining arguments into a question and looks it up in a phrase-to-answer
 * map built once in the constructor. The lookup scores every key by word overlap with the
 * question, then falls back to substring matching of key words, and returns a fixed no-match
 * sentence if neither works. A second check either shows the stored answer or passes the question
 * to GroqApiService, whose reply arrives on a CompletableFuture and is sent to the player through
 * TaskScheduler.runSync. The map is written only while the handler is constructed and is only read
 * after that.
 */
package com.valratro.VillagerTradeManager.commands;

import com.valratro.VillagerTradeManager.VillagerTradeManager;
import com.valratro.VillagerTradeManager.scheduler.TaskScheduler;
import com.valratro.VillagerTradeManager.services.GroqApiService;
import com.valratro.VillagerTradeManager.services.PluginContextService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.util.StringUtil;

/**
 * Handles the /vtrade help command and AI assistant functionality
 */
public class HelpCommandHandler implements CommandHandler {
    private final VillagerTradeManager plugin;
    /**
     * Used only to hand the AI reply, or the error message, back through runSync, because the
     * future's callbacks may run on another thread.
     */
    private final TaskScheduler taskScheduler;
    /**
     * Keys are lowercase phrases and values are the reply text. It is a HashMap, so the order in
     * which findAnswer walks the entries is not the order of the put calls, and that order decides
     * which entry wins a tie or an early partial match.
     */
    private final Map<String, String> knowledgeBase;
    /**
     * Its isAvailable result is read twice per question. It is read once when deciding whether a
     * configuration or troubleshooting question may keep its stored answer, and again before any
     * AI call is made.
     */
    private final GroqApiService groqApiService;
    private final PluginContextService pluginContextService;
    
    public HelpCommandHandler(VillagerTradeManager plugin, TaskScheduler taskScheduler) {
        this.plugin = plugin;
        this.taskScheduler = taskScheduler;
        // The map is built before the services because its contents depend on nothing else. Every
        // put call in initializeKnowledgeBase uses only string literals.
        this.knowledgeBase = initializeKnowledgeBase();
        this.groqApiService = new GroqApiService(plugin);
        this.pluginContextService = new PluginContextService(plugin);
    }
    
    @Override
    public boolean handle(CommandSender sender, String[] args) {
        // The length test comes first so that an empty argument array returns false instead of
        // throwing on args[0]. Any first word other than "help", in any letter case, also returns
        // false.
        if (args.length >= 1 && args[0].equalsIgnoreCase("help")) {
            if (args.length == 1) {
                showGeneralHelp(sender);
                return true;
            }
            
            // Lowercasing makes the subcommand case-insensitive, so "AskQuestion" works. Any other
            // word, such as "help foo", falls to the default branch and prints the general list.
            String subCommand = args[1].toLowerCase();
            switch (subCommand) {
                case "askquestion":
                    // Everything after the subcommand becomes the question. For the input "help
                    // askquestion" with nothing after it, copyOfRange(args, 2, 2) yields an empty
                    // array, and handleAskQuestion answers with the usage text.
                    return handleAskQuestion(sender, Arrays.copyOfRange(args, 2, args.length));
                default:
                    showGeneralHelp(sender);
                    return true;
            }
        }
        return false;
    }
    
    @Override
    public List<String> getTabCompletions(CommandSender sender, String[] args) {
        // Completion is offered only for the second argument, which is the word after "help". For
        // example, typing "as" yields ["askquestion"], and typing "x" yields an empty list.
        if (args.length == 2) {
            // Arrays.asList returns a fixed-size list. Bukkit's StringUtil copies the prefix
            // matches, ignoring case, into the separate mutable list, which can then be sorted.
            List<String> completions = Arrays.asList("askquestion");
            List<String> matches = new ArrayList<>();
            StringUtil.copyPartialMatches(args[1], completions, matches);
            Collections.sort(matches);
            return matches;
        }
        return null;
    }
    
    private void showGeneralHelp(CommandSender sender) {
        // The § sequences are Minecraft chat formatting codes: §6 is gold, §7 is gray, §e is
        // yellow, §f is white, §c is red and §o is italic.
        sender.sendMessage("§6=== Villager Trade Manager Help ===");
        sender.sendMessage("§7Available commands:");
        sender.sendMessage("§e/vtrade on §7- Enable trade management");
        sender.sendMessage("§e/vtrade off §7- Disable trade management");
        sender.sendMessage("§e/vtrade status §7- Show current plugin status");
        sender.sendMessage("§e/vtrade memory §7- Show memory usage statistics");
        sender.sendMessage("§e/vtrade setprice <profession> <item> <price> §7- Set custom price for a trade");
        sender.sendMessage("§e/vtrade listtrades §7- List all current custom prices");
        sender.sendMessage("§e/vtrade resetprice <profession> <item> §7- Reset price to default");
        sender.sendMessage("§e/vtrade inspectvillager §7- Inspect villager trades (look at villager)");
        sender.sendMessage("§e/vtrade analyzetrades §7- Analyze villager trade patterns");
        sender.sendMessage("§e/vtrade exporttrades §7- Export trade data to file");
        sender.sendMessage("§e/vtrade importtrades §7- Import trade data from file");
        sender.sendMessage("§e/vtrade cleardynamictrades §7- Clear all dynamically detected trades");
        sender.sendMessage("§e/vtrade tradedetection <on|off> §7- Enable/disable trade detection");
        sender.sendMessage("§e/vtrade restock §7- Manually restock villager trades");
        sender.sendMessage("§e/vtrade restocktime <minutes> §7- Set restock interval");
        sender.sendMessage("§e/vtrade restocklimit <limit> §7- Set daily restock limit");
        sender.sendMessage("§e/vtrade unlimitedrestock <on|off> §7- Enable/disable unlimited restocking");
        sender.sendMessage("§e/vtrade instantrestock <on|off> §7- Enable/disable instant restocking");
        sender.sendMessage("§e/vtrade banitem <item> §7- Ban an item from trades");
        sender.sendMessage("§e/vtrade unbanitem <item> §7- Unban an item from trades");
        sender.sendMessage("§e/vtrade listbanneditems §7- List all banned items");
        sender.sendMessage("§e/vtrade wanderer <add|list|remove|clear> §7- Manage wandering trader trades");
        sender.sendMessage("§e/vtrade help askquestion <question> §7- Ask the AI assistant a question");
        sender.sendMessage("§7For detailed help on any command, use §e/vtrade help askquestion <your question>");
    }
    
    private boolean handleAskQuestion(CommandSender sender, String[] questionArgs) {
        // An empty question shows the usage text but still returns true, so the input counts as
        // handled.
        if (questionArgs.length == 0) {
            sender.sendMessage("§cUsage: /vtrade help askquestion <question>");
            sender.sendMessage("§7Example: /vtrade help askquestion How do I set custom prices?");
            return true;
        }
        
        // The words are rejoined with single spaces. The original letter case is kept for the echo
        // and for the AI request, while the lookup and the indicator check use lowercase copies.
        String question = String.join(" ", questionArgs);
        sender.sendMessage("§6=== AI Assistant Answer ===");
        sender.sendMessage("§7Question: §f" + question);
        
        // Try to find answer in knowledge base first
        String kbAnswer = findAnswer(question.toLowerCase());
        // The answer is accepted only if it is not the no-match text and the question has none of
        // the indicator words (the configuration ones count only while an AI service is
        // configured). Otherwise the question goes to the AI.
        if (isGoodKnowledgeBaseAnswer(kbAnswer, question.toLowerCase())) {
            // The stored text is shown as it is; it is not formatted or shortened.
            sender.sendMessage("§7Answer: §f" + kbAnswer);
            sender.sendMessage("§7§o(Answered from knowledge base)");
        } else {
            // Fallback to Groq API for complex questions
            handleGroqFallback(sender, question);
        }
        
        // Both branches return true, even though the AI answer is still on its way when this line
        // runs.
        return true;
    }
    
    private void handleGroqFallback(CommandSender sender, String question) {
        // Without a configured service, this message takes the place of any answer. That includes
        // stored answers that were rejected only because the question held a word such as "why" or
        // "explain", so those users get no stored text.
        if (!groqApiService.isAvailable()) {
            sender.sendMessage("§7Answer: §fAI assistant is not configured. Please set up Groq API key in config.yml for advanced AI responses.");
            sender.sendMessage("§7§o(Knowledge base fallback)");
            return;
        }
        
        // This is sent before the request goes out, so the player sees feedback while the reply is
        // pending.
        sender.sendMessage("§7Processing with AI assistant...");
        
        // Generate response asynchronously
        groqApiService.generateResponse(question)
            .thenAccept(aiResponse -> {
                // Run on main thread
                taskScheduler.runSync(() -> {
                    // The reply is judged only by its text. It falls into this branch if it starts
                    // with "Sorry" or contains the lowercase word "error" anywhere, such as in a
                    // reply that explains an error message. Both branches print the reply, and
                    // only the footer line differs.
                    if (aiResponse.startsWith("Sorry") || aiResponse.contains("error")) {
                        sender.sendMessage("§7Answer: §f" + aiResponse);
                        sender.sendMessage("§7§o(AI service unavailable - using knowledge base)");
                    } else {
                        sender.sendMessage("§7Answer: §f" + aiResponse);
                        sender.sendMessage("§7§o(Powered by Groq AI with plugin context)");
                    }
                });
            })
            .exceptionally(throwable -> {
                // This catches a failure of generateResponse's future and also any exception
                // thrown by the thenAccept step. A dependent stage passes that failure along as a
                // CompletionException, so the logged message may include the wrapped cause's class
                // name.
                plugin.getLogger().warning("Error in Groq API call: " + throwable.getMessage());
                // Run on main thread
                taskScheduler.runSync(() -> {
                    sender.sendMessage("§7Answer: §fSorry, the AI service encountered an error. Please try again later.");
                    sender.sendMessage("§7§o(AI service error)");
                });
                // exceptionally must return a value of the future's type, here Void, so null is
                // the only possible result.
                return null;
            });
    }
    
    /**
     * The question arrives already lowercased and is normalized again here. The method makes two
     * passes over the map: the first looks for the best word-overlap score, and the second, used
     * only if the first finds nothing, looks for a substring match.
     */
    private String findAnswer(String question) {
        // Normalize the question for better matching
        String normalizedQuestion = normalizeText(question);
        
        // Try similarity matching first
        String bestMatch = null;
        // The search starts at zero so that any score above the threshold can replace it. The
        // comparison is strictly greater, so among equal scores the entry seen first in HashMap
        // order is kept.
        double bestScore = 0;
        
        for (Map.Entry<String, String> entry : knowledgeBase.entrySet()) {
            String key = entry.getKey();
            String normalizedKey = normalizeText(key);
            
            // Calculate similarity score (simple word matching)
            double score = calculateSimilarity(normalizedQuestion, normalizedKey);
            // A single-word key needs a question of at most three distinct words that includes it.
            // For "show memory" against the key "memory", the score is 1/2 = 0.5 and matches; for
            // "how much memory used", it is 1/4 = 0.25 and fails.
            if (score > bestScore && score > 0.3) { // Threshold for matching
                bestScore = score;
                bestMatch = entry.getValue();
            }
        }
        
        // Any first-pass match wins outright, even when the substring pass would have found a key
        // that fits better.
        if (bestMatch != null) {
            return bestMatch;
        }
        
        // If no good match found, try partial matching
        for (Map.Entry<String, String> entry : knowledgeBase.entrySet()) {
            String key = entry.getKey();
            String normalizedKey = normalizeText(key);
            
            // Check if the question contains key words from the knowledge base
            String[] keyWords = normalizedKey.split("\\s+");
            for (String word : keyWords) {
                // The check is a substring test on the whole question, so "cache" matches "caches"
                // and "restock" matches "restocktime". Key words of three letters or fewer, such
                // as "on", "off", "lag" and "not", never match in this pass. The first hit in
                // HashMap order is returned.
                if (normalizedQuestion.contains(word) && word.length() > 3) {
                    return entry.getValue();
                }
            }
        }
        
        // No match: this message tells the caller to use the AI assistant
        return "I'm sorry, I couldn't find a specific answer to your question in my knowledge base. Let me check with the advanced AI assistant.";
    }
    
    /**
     * Determines if the knowledge base answer is good enough or if we should use AI
     */
    private boolean isGoodKnowledgeBaseAnswer(String answer, String question) {
        // If the answer is the fallback message, use AI
        if (answer.contains("couldn't find a specific answer")) {
            // The substring tested above must stay identical to part of the no-match sentence in
            // findAnswer. If either one is edited alone, that sentence would be shown to the
            // player as if it were a real answer.
            return false;
        }
        
        // For complex technical questions, prefer AI responses
        String[] complexIndicators = {
            "how does", "why", "explain", "analyze", "function", "method", "service",
            "architecture", "performance", "optimization"
        };
        
        // These are plain substring tests on the lowercased question, so "methods", "services" and
        // "functionality" also count. A match rejects the stored answer whether or not the AI
        // service is configured.
        for (String indicator : complexIndicators) {
            if (question.contains(indicator)) {
                return false; // Use AI for complex questions
            }
        }
        
        // Configuration and troubleshooting questions also go to AI
        String[] simpleIndicators = {
            "config", "troubleshoot", "error", "problem"
        };
        
        // These checks run after the lookup and override it while an AI service is configured. A
        // question containing "error" or "config" then goes to the AI, even though entries keyed
        // "error" and "config" exist; without one, the stored answer is given. Matching is by
        // substring, so "errors" or "configuration" count too.
        for (String indicator : simpleIndicators) {
            if (question.contains(indicator) && groqApiService.isAvailable()) {
                return false; // Use AI for configuration and troubleshooting
            }
        }
        
        // Default: use knowledge base if it's a good match
        return true;
    }
    
    /**
     * Normalizes text for better matching
     */
    private String normalizeText(String text) {
        // Returning an empty string for null lets calculateSimilarity treat the text as having no
        // words and score it 0.
        if (text == null) return "";
        // Every character other than an ASCII letter, a digit or whitespace becomes a space, and
        // runs of spaces then collapse to one. For example, "set-price?" becomes "set price",
        // which shares no word with the single-token key "setprice", so such a question can only
        // be matched by the substring pass.
        return text.toLowerCase()
                   .replaceAll("[^a-zA-Z0-9\\s]", " ")
                   .replaceAll("\\s+", " ")
                   .trim();
    }
    
    /**
     * Calculates similarity between two strings using simple word overlap
     */
    private double calculateSimilarity(String text1, String text2) {
        // This guard matters because splitting an empty string gives one empty token, which would
        // otherwise count as a word. Normalized text is trimmed, so non-empty input splits into
        // real words only.
        if (text1.isEmpty() || text2.isEmpty()) return 0;
        
        String[] words1 = text1.split("\\s+");
        String[] words2 = text2.split("\\s+");
        
        // Sets count each word once, so repeating a word in the question does not raise its score.
        Set<String> set1 = new HashSet<>(Arrays.asList(words1));
        Set<String> set2 = new HashSet<>(Arrays.asList(words2));
        
        Set<String> intersection = new HashSet<>(set1);
        intersection.retainAll(set2);
        
        Set<String> union = new HashSet<>(set1);
        union.addAll(set2);
        
        if (union.isEmpty()) return 0;
        
        // The score is the shared word count divided by the total distinct word count, and it lies
        // between 0 and 1. For example, "database config" against "restock config" shares only
        // "config" out of three distinct words, giving 0.333, which just clears the 0.3 threshold.
        return (double) intersection.size() / union.size();
    }
    
    /**
     * Multi-word keys let the first pass score a close phrase highly. Most single-word keys are
     * reached through the substring pass instead, because a longer question dilutes their overlap
     * score below the threshold.
     */
    private Map<String, String> initializeKnowledgeBase() {
        Map<String, String> kb = new HashMap<>();
        
        // Basic commands
        kb.put("setprice", "Use /vtrade setprice <profession> <item> <price> to set a custom emerald price for a specific trade. For example: /vtrade setprice farmer wheat 5. Professions include: farmer, librarian, priest, blacksmith, butcher, leatherworker. Items should match Minecraft item names.");
        
        kb.put("listtrades", "Use /vtrade listtrades to see all currently set custom prices. This shows all modified trade prices with their profession and item details.");
        
        kb.put("resetprice", "Use /vtrade resetprice <profession> <item> to remove a custom price and return to the default price for that trade.");
        
        kb.put("inspectvillager", "Look at a villager and use /vtrade inspectvillager to see detailed information about their current trades, including prices, stock levels, and profession details.");
        
        kb.put("analyzetrades", "Use /vtrade analyzetrades to get statistical analysis of villager trades across the server, including most profitable trades and trade patterns.");
        
        kb.put("restock", "Use /vtrade restock to manually restock all villager trades. The plugin also has automatic restocking based on configurable intervals.");
        
        kb.put("restocktime", "Use /vtrade restocktime <minutes> to set how often villagers automatically restock their trades. Default is usually 30 minutes.");
        
        kb.put("restocklimit", "Use /vtrade restocklimit <number> to set the maximum number of times a villager can restock per day. This prevents abuse.");
        
        kb.put("unlimitedrestock", "Use /vtrade unlimitedrestock <on|off> to enable or disable unlimited restocking. When enabled, villagers can restock without daily limits.");
        
        kb.put("instantrestock", "Use /vtrade instantrestock <on|off> to enable or disable instant restocking. When enabled, trades restock immediately when used up.");
        
        kb.put("banitem", "Use /vtrade banitem <item> to prevent a specific item from appearing in villager trades. Useful for balancing or removing unwanted items.");
        
        kb.put("unbanitem", "Use /vtrade unbanitem <item> to remove an item from the banned list, allowing it to appear in trades again.");
        
        kb.put("listbanneditems", "Use /vtrade listbanneditems to see all currently banned items that cannot appear in villager trades.");
        
        kb.put("wanderer", "Use /vtrade wanderer add <item> <quantity> <price> to add custom trades for wandering traders. Use /vtrade wanderer list to see all custom trades, /vtrade wanderer remove <item> to remove trades, and /vtrade wanderer clear to remove all custom trades.");
        
        kb.put("exporttrades", "Use /vtrade exporttrades to save all trade data to a file for backup or transfer to another server.");
        
        kb.put("importtrades", "Use /vtrade importtrades to load trade data from a previously exported file.");
        
        kb.put("cleardynamictrades", "Use /vtrade cleardynamictrades to remove all dynamically detected trades, resetting to default trade detection.");
        
        kb.put("tradedetection", "Use /vtrade tradedetection <on|off> to enable or disable automatic detection of new villager trades. When enabled, the plugin learns new trades as they occur.");
        
        // Plugin management
        kb.put("on off status", "Use /vtrade on to enable the plugin, /vtrade off to disable it, and /vtrade status to check current settings and statistics.");
        
        kb.put("memory", "Use /vtrade memory to view detailed memory usage statistics for the plugin's caches and JVM memory.");
        
        // Troubleshooting
        kb.put("not working", "If the plugin isn't working: 1) Check /vtrade status to see if it's enabled. 2) Ensure you have permission (villagertrade.use). 3) Check console for errors. 4) Verify database connection if using external database. 5) Try /vtrade on to enable it.");
        
        kb.put("permission", "The plugin uses permissions: villagertrade.use (basic commands), villagertrade.admin (admin commands), villagertrade.inspect (inspection commands). Make sure you have the appropriate permissions.");
        
        kb.put("error", "Common errors: Database connection issues (check config.yml), insufficient permissions, or plugin conflicts. Check the console for detailed error messages and ensure the plugin is compatible with your server version.");
        
        kb.put("database", "Database issues: Ensure your database credentials in config.yml are correct. The plugin supports SQLite (default), PostgreSQL, and Supabase. For SQLite, no additional setup needed. For others, configure host, port, database name, username, and password.");
        
        // "lag" has only three letters, so this entry is reachable only through the first pass.
        // That needs a question of at most three distinct words that includes "lag".
        kb.put("lag", "Performance issues: The plugin is optimized for performance. If experiencing lag, check /vtrade memory for cache sizes, reduce cache sizes in config.yml, or disable features like trade detection if not needed.");
        
        // Common questions
        kb.put("trade not changing", "If custom prices aren't applying: 1) Ensure the plugin is enabled (/vtrade on). 2) Check the exact profession and item names. 3) Use /vtrade listtrades to verify the price is set. 4) Try restarting or reloading the villager's trades.");
        
        // Configuration
        kb.put("config", "Configuration is in config.yml. Key settings: database type and credentials, cache sizes, restock intervals, banned items list. After changes, restart the server for most settings to take effect.");
        
        // The question "database config" scores 1.0 here, but only 0.5 against "config" and 0.5
        // against "database", so this entry wins the first pass.
        kb.put("database config", "Database configuration in config.yml: Set 'database.type' to 'sqlite', 'postgresql', or 'supabase'. For PostgreSQL/Supabase, configure host, port, database, username, password. SQLite uses a local file and needs no additional config.");
        
        kb.put("cache", "Cache settings control memory usage. Adjust 'cache.villager_cache_size', 'cache.player_cache_size', etc. in config.yml. Larger caches improve performance but use more memory.");
        
        // A question such as "restock config" also contains "config". While an AI service is
        // configured, isGoodKnowledgeBaseAnswer rejects this entry and sends the question to the
        // AI.
        kb.put("restock config", "Restock settings: 'restock.interval_minutes' (default 30), 'restock.limit_per_day' (default 3), 'restock.unlimited' (default false), 'restock.instant' (default false).");
        
        kb.put("banned items config", "Banned items are configured in config.yml under 'banned_items' list. Add Minecraft item names to prevent them from appearing in trades.");
        
        // Wandering Trader
        kb.put("wandering trader", "Wandering traders have special trades that can be managed separately. Use /vtrade inspectvillager while looking at a wandering trader to see their trades. The plugin tracks wandering trader spawns and their trade offers.");
        
        kb.put("wandering trader spawn", "The plugin automatically detects when wandering traders spawn and logs their trade offers. Use /vtrade analyzetrades to see wandering trader statistics alongside regular villager data.");
        
        kb.put("wandering trader trades", "Wandering trader trades are handled the same as villager trades. You can set custom prices, ban items, and analyze their trade patterns. They typically offer rare items and have different restock mechanics.");
        
        // Trade Enhancement
        kb.put("trade enhancement", "Trade enhancement allows creating complex trade chains and prerequisites. Use /vtrade tradeenhancement to access enhancement features. This includes multi-step trades and conditional trade unlocks.");
        
        kb.put("trade chain", "Trade chains are sequences of trades that must be completed in order. For example, you might need to complete basic trades before unlocking advanced ones. Configure chains in the enhancement system.");
        
        kb.put("trade prerequisite", "Trade prerequisites are requirements that must be met before certain trades become available. This can include completing other trades, reaching certain levels, or having specific items.");
        
        kb.put("enhancement config", "Trade enhancement settings are configured in config.yml under 'trade_enhancement' section. Enable/disable enhancement features, set chain requirements, and configure prerequisite conditions.");
        
        // Villager Levels
        kb.put("villager level", "Villagers progress through 5 levels: Novice, Apprentice, Journeyman, Expert, Master. Higher levels unlock better trades. The plugin tracks villager progression and can influence level-up mechanics.");
        
        kb.put("level up", "Villagers level up by completing trades. The plugin can accelerate or modify level-up requirements. Use /vtrade level to manage villager leveling features.");
        
        kb.put("level progression", "Level progression is automatic but can be configured. Set experience multipliers, trade requirements per level, and special rewards for reaching higher levels.");
        
        kb.put("level command", "Use /vtrade level <villager> <level> to manually set a villager's level. Use /vtrade level info to see level progression statistics across all villagers.");
        
        // Stock Management
        kb.put("stock management", "Stock management controls how many times each trade can be used before restocking. Configure stock limits per trade, profession, or globally. Use /vtrade stock to manage stock settings.");
        
        kb.put("stock limit", "Set stock limits to prevent trade farming. Use /vtrade stock set <profession> <item> <limit> to set specific limits. Use /vtrade stock global <limit> for server-wide limits.");
        
        kb.put("stock tracking", "The plugin tracks stock levels for all trades. Use /vtrade inspectvillager to see current stock levels. Stock automatically replenishes based on restock settings.");
        
        kb.put("stock reset", "Stock resets according to restock settings. Use /vtrade restock to manually reset all stock levels. Configure automatic reset intervals and limits.");
        
        // Metrics & Monitoring
        kb.put("metrics", "The plugin provides comprehensive metrics via /vtrade metrics. Monitor trade volumes, player activity, villager statistics, and system performance. Metrics are exposed via HTTP endpoint for external monitoring.");
        
        kb.put("performance monitoring", "Performance monitoring tracks CPU usage, memory consumption, and database query times. Use /vtrade memory for memory statistics and /vtrade status for overall performance metrics.");
        
        kb.put("health check", "Health checks ensure the plugin is functioning properly. The /health endpoint provides system status. Automatic health monitoring alerts administrators to issues.");
        
        kb.put("monitoring endpoint", "The plugin exposes monitoring endpoints: /metrics for Prometheus metrics, /health for health status, and /status for detailed system information.");
        
        // Advanced Configuration
        kb.put("cache configuration", "Cache settings optimize performance: villager_cache_size (default 1000), player_cache_size (default 500), trade_cache_size (default 2000). Adjust based on server size and available memory.");
        
        kb.put("database optimization", "Database optimization: Use connection pooling, prepared statements, and proper indexing. Configure query timeouts and connection validation. Monitor slow queries in logs.");
        
        kb.put("performance tuning", "Performance tuning: Adjust cache sizes, enable/disable features, configure database settings. Use /vtrade memory to monitor impact. Consider server hardware limitations.");
        
        // Server Compatibility
        kb.put("server compatibility", "Compatible with Spigot, Paper, Purpur, and other Bukkit derivatives. Supports Minecraft 1.16+. Check plugin.yml for specific version requirements. Folia support for modern servers.");
        
        kb.put("plugin conflict", "Plugin conflicts: Disable other economy/trade plugins temporarily. Check for conflicting permissions or event handlers. Use /vtrade status to verify plugin isolation.");
        
        // Advanced Troubleshooting
        kb.put("memory leak", "Memory leaks: Monitor with /vtrade memory. Clear caches with /vtrade clearcache. Check for circular references in custom configurations. Restart server if needed.");
        
        kb.put("database corruption", "Database corruption: Backup data first, then repair with database tools. For SQLite, use sqlite3 .dump and .read commands. Consider migrating to PostgreSQL for better reliability.");
        
        kb.put("trade detection issues", "Trade detection problems: Ensure trade detection is enabled (/vtrade tradedetection on). Check for plugin conflicts. Clear dynamic trades (/vtrade cleardynamictrades) and restart detection.");
        
        kb.put("restock not working", "Restock issues: Check restock settings (/vtrade restocktime, /vtrade restocklimit). Ensure unlimited restock is disabled. Verify villager is loaded and active. Try manual restock.");
        
        kb.put("level up not working", "Level progression issues: Check level configuration. Ensure trades are being completed properly. Use /vtrade level info to debug. Verify no plugin conflicts blocking experience gain.");
        
        // Migration & Upgrades
        kb.put("database migration", "Database migration: Export data (/vtrade exporttrades), change database type in config.yml, restart server, import data (/vtrade importtrades). Test thoroughly before going live.");
        
        kb.put("config migration", "Configuration migration: Backup old config.yml, update to new format, restart server. Check for deprecated settings. Use /vtrade status to verify new configuration.");
        
        kb.put("server migration", "Server migration: Export all data, copy plugin JAR and config, import data on new server. Update database credentials if needed. Test all features before opening to players.");
        
        // Version & Updates
        kb.put("version", "Check the plugin version in plugin.yml or use /version VillagerTradeManager. Update by downloading the latest JAR from the official source.");
        
        kb.put("update", "To update: 1) Download the new JAR file. 2) Stop the server. 3) Replace the old JAR in plugins folder. 4) Start the server. 5) Check /vtrade status to verify.");
        
        kb.put("backup", "Regularly backup your data: Use /vtrade exporttrades to save trade data. Also backup config.yml and database files if using SQLite.");
        
        // Support & Help
        kb.put("support", "For support: Check the console for errors, verify configuration, ensure server compatibility. If issues persist, provide detailed error logs and server information.");
        
        kb.put("documentation", "Full documentation available in README.md. Includes setup guides, configuration reference, command reference, and troubleshooting tips.");
        
        kb.put("changelog", "Check CHANGELOG.md for version history, new features, bug fixes, and breaking changes. Always review changelog before updating.");
        
        kb.put("license", "This plugin is open source. Check LICENSE file for usage terms. Commercial use may require separate licensing.");
        
        // Creator questions
        kb.put("who created this plugin", "This plugin was created by SampleAuthor. Join our Discord community at https://community.example/invite");
        // Several phrasings map to the same reply text, so different ways of asking about the
        // creator all reach it.
        kb.put("creator", "This plugin was created by SampleAuthor. Join our Discord community at https://community.example/invite");
        kb.put("developer", "This plugin was created by SampleAuthor. Join our Discord community at https://community.example/invite");
        kb.put("author", "This plugin was created by SampleAuthor. Join our Discord community at https://community.example/invite");
        // Because "plugin" and "this" are longer than three letters, in the substring pass this
        // key and "who created this plugin" can catch unrelated questions that merely contain
        // "plugin". An example is "does this plugin support paper", which has no first-pass match.
        kb.put("who made this plugin", "This plugin was created by SampleAuthor. Join our Discord community at https://community.example/invite");
        
        // AI Assistant
        kb.put("ai assistant", "The AI assistant provides intelligent answers about plugin features. Use /vtrade help askquestion <question> to ask questions. Simple questions use the knowledge base, complex questions use Groq AI with plugin context.");
        
        // The key word "groq" has four letters, so any question containing it can select this
        // entry in the substring pass.
        kb.put("groq ai", "Groq AI integration provides advanced AI responses with plugin-specific context. Configure the API key in config.yml under ai_assistant.groq.api_key for enhanced AI capabilities.");
        
        // A question that contains "askquestion" as a word or part of a word can reach this entry
        // in the substring pass.
        kb.put("askquestion", "Use /vtrade help askquestion <your question> to get AI-powered answers about the plugin. The assistant uses both knowledge base and Groq AI for comprehensive responses.");
        
        // The mutable HashMap is stored as it is in a final field. The field fixes the reference,
        // not the contents.
        return kb;
    }
}
