/*
 * Starts and stops the plug-in. onEnable reads the config, opens the database and runs its
 * migrations, builds the services in dependency order, registers the listeners and subcommand
 * handlers, and starts the metrics endpoint only when it is enabled. Every /vtrade call is routed
 * by its first argument through one CommandRegistry, while /vtm goes straight to the migration
 * command. A right-clicked villager has its offers processed by TradeService, and each
 * VillagerTradeEvent goes on to the trade hooks, the villager XP service and, when stock
 * management is on, the stock counter. The getters hand out the shared instances, which stay null
 * until onEnable has built them.
 */
package com.valratro.VillagerTradeManager;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Villager;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.StringUtil;

import com.valratro.VillagerTradeManager.commands.AdminCommandHandler;
import com.valratro.VillagerTradeManager.commands.AnalyzeTradesCommandHandler;
import com.valratro.VillagerTradeManager.commands.BanItemCommandHandler;
import com.valratro.VillagerTradeManager.commands.CommandHandler;
import com.valratro.VillagerTradeManager.commands.CommandRegistry;
import com.valratro.VillagerTradeManager.commands.HelpCommandHandler;
import com.valratro.VillagerTradeManager.commands.InspectVillagerCommandHandler;
import com.valratro.VillagerTradeManager.commands.MigrationCommand;
import com.valratro.VillagerTradeManager.commands.PriceCommandHandler;
import com.valratro.VillagerTradeManager.commands.RestockCommandHandler;
import com.valratro.VillagerTradeManager.commands.TradeDataCommandHandler;
import com.valratro.VillagerTradeManager.commands.TradeDetectionCommandHandler;
import com.valratro.VillagerTradeManager.commands.WanderingTraderCommandHandler;
import com.valratro.VillagerTradeManager.constants.VillagerTradeConstants;
import com.valratro.VillagerTradeManager.database.DatabaseManager;
import com.valratro.VillagerTradeManager.database.DatabaseMigrationManager;
import com.valratro.VillagerTradeManager.database.DatabaseMigrationUtils;
import com.valratro.VillagerTradeManager.events.VillagerTradeEvent;
import com.valratro.VillagerTradeManager.exception.DatabaseException;
import com.valratro.VillagerTradeManager.hooks.TradeHookManager;
import com.valratro.VillagerTradeManager.listeners.CustomEventListener;
import com.valratro.VillagerTradeManager.listeners.WanderingTraderListener;
import com.valratro.VillagerTradeManager.metrics.HealthCheckService;
import com.valratro.VillagerTradeManager.metrics.MetricsEndpoint;
import com.valratro.VillagerTradeManager.metrics.MetricsService;
import com.valratro.VillagerTradeManager.platform.PlatformService;
import com.valratro.VillagerTradeManager.scheduler.TaskScheduler;
import com.valratro.VillagerTradeManager.services.DatabaseService;
import com.valratro.VillagerTradeManager.services.DynamicTradeDetector;
import com.valratro.VillagerTradeManager.services.DynamicTradeStorageService;
import com.valratro.VillagerTradeManager.services.PerformanceMonitorService;
import com.valratro.VillagerTradeManager.services.ReputationService;
import com.valratro.VillagerTradeManager.services.RestockService;
import com.valratro.VillagerTradeManager.services.SettingsService;
import com.valratro.VillagerTradeManager.services.SimpleTradeMapper;
import com.valratro.VillagerTradeManager.services.StockService;
import com.valratro.VillagerTradeManager.services.TradeCompletionService;
import com.valratro.VillagerTradeManager.services.TradeRegistry;
import com.valratro.VillagerTradeManager.services.TradeService;
import com.valratro.VillagerTradeManager.services.VillagerLevelService;
import com.valratro.VillagerTradeManager.services.WanderingTraderService;

/**
 * The plug-in the server loads: creates the database layer, the services, listeners and commands,
 * and hands each trade on to the hooks, levels and stock.
 */
public class VillagerTradeManager extends JavaPlugin implements Listener {

    private PlatformService platformService;
    private TaskScheduler taskScheduler;
    private DatabaseManager databaseManager;
    private DatabaseService databaseService;
    private SettingsService settingsService;
    private TradeService tradeService;
    private RestockService restockService;
    private StockService stockService;
    private ReputationService reputationService;
    private VillagerLevelService villagerLevelService;
    private WanderingTraderService wanderingTraderService;
    private PerformanceMonitorService performanceMonitorService;
    private DynamicTradeDetector dynamicTradeDetector;
    private DynamicTradeStorageService dynamicTradeStorageService;
    private TradeCompletionService tradeCompletionService;
    private TradeHookManager tradeHookManager;
    private CustomEventListener customEventListener;
    private MetricsEndpoint metricsEndpoint;
    /**
     * Created with the instance, so it exists before onEnable registers handlers; it maps each
     * subcommand name to its handler.
     */
    private final CommandRegistry commandRegistry = new CommandRegistry();

    @Override
    public void onEnable() {
        // Bukkit writes the bundled config.yml only when none exists yet, so the database and
        // metrics sections read below are present on a first start.
        saveDefaultConfig();
        // The static trade tables are set up before the detector and completion service below are
        // given instances of these classes.
        TradeRegistry.initialize();
        SimpleTradeMapper.initialize();

        platformService = new PlatformService();
        // The scheduler is built before the database so the same instance can be passed to every
        // service that runs timed work.
        taskScheduler = new TaskScheduler(this);

        databaseManager = new DatabaseManager(this);
        // Any failure while initialising, wrapping or migrating the database disables the plug-in
        // and returns early, so every service field below stays null; onDisable checks for this
        // before shutting them down.
        try {
            databaseManager.initialize(getConfig().getConfigurationSection("database"));
            databaseService = new DatabaseService(this, databaseManager);
            // try-with-resources closes the migration connection once the migrations end, whether
            // they succeed or throw.
            try (Connection connection = databaseService.getConnection()) {
                new DatabaseMigrationUtils(this, connection).performMigrations();
            }
        } catch (Exception e) {
            getLogger().severe("Could not start the database: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Settings are built first because the trade, restock and stock services all take them in
        // their constructors.
        settingsService = new SettingsService(this, databaseService);
        tradeService = new TradeService(this, databaseService, settingsService);
        restockService = new RestockService(this, databaseService, settingsService, taskScheduler);
        // Restock work starts at once; the same object is registered as an event listener further
        // down.
        restockService.start();
        stockService = new StockService(this, databaseService, settingsService);
        stockService.startRestockScheduler(platformService, taskScheduler);
        reputationService = new ReputationService(this, databaseService);
        villagerLevelService = new VillagerLevelService(this, databaseService, taskScheduler);
        wanderingTraderService = new WanderingTraderService(this, databaseService, taskScheduler);
        performanceMonitorService = new PerformanceMonitorService(this, taskScheduler);
        // The detector and the completion service each get their own new TradeRegistry and
        // SimpleTradeMapper instances rather than a shared one.
        dynamicTradeDetector = new DynamicTradeDetector(new TradeRegistry(), new SimpleTradeMapper(),
                performanceMonitorService, getLogger());
        // The storage service gets the provider from the initialised manager, so it uses the same
        // backend as the rest of the plug-in.
        dynamicTradeStorageService = new DynamicTradeStorageService(this, databaseManager.getProvider(), databaseService);
        tradeCompletionService = new TradeCompletionService(this, new TradeRegistry(), new SimpleTradeMapper(),
                dynamicTradeStorageService);
        tradeHookManager = new TradeHookManager(this);

        customEventListener = new CustomEventListener(this);
        getServer().getPluginManager().registerEvents(customEventListener, this);
        getServer().getPluginManager().registerEvents(
                new WanderingTraderListener(this, wanderingTraderService, taskScheduler), this);
        getServer().getPluginManager().registerEvents(restockService, this);
        // Registering the plug-in itself is what lets onVillagerInteract and onVillagerTrade
        // receive their events.
        getServer().getPluginManager().registerEvents(this, this);

        registerCommands();

        // Metrics default to off; when metrics.enabled is false the endpoint field stays null,
        // which onDisable checks.
        if (getConfig().getBoolean("metrics.enabled", false)) {
            MetricsService metricsService = new MetricsService(this);
            HealthCheckService healthCheckService = new HealthCheckService(this, metricsService);
            metricsEndpoint = new MetricsEndpoint(this, metricsService, healthCheckService);
            metricsEndpoint.initialize();
        }

        getLogger().info("VillagerTradeManager enabled");
    }

    /**
     * A handler is registered under every subcommand it serves, so "setprice", "listtrades" and
     * "resetprice" all reach the same PriceCommandHandler, which tells them apart by args[0].
     */
    private void registerCommands() {
        register(new AdminCommandHandler(this, tradeService, restockService, settingsService),
                "on", "off", "status", "memory");
        register(new PriceCommandHandler(this, tradeService), "setprice", "listtrades", "resetprice");
        register(new InspectVillagerCommandHandler(this, tradeService), "inspectvillager");
        register(new AnalyzeTradesCommandHandler(this, tradeService), "analyzetrades");
        register(new TradeDataCommandHandler(this, tradeService), "exporttrades", "importtrades", "cleardynamictrades");
        register(new TradeDetectionCommandHandler(settingsService), "tradedetection");
        register(new BanItemCommandHandler(settingsService), "banitem", "unbanitem", "listbanneditems");
        register(new RestockCommandHandler(settingsService, restockService),
                "restock", "restocktime", "restocklimit", "unlimitedrestock", "instantrestock");
        register(new WanderingTraderCommandHandler(this, wanderingTraderService), "wanderer");
        register(new HelpCommandHandler(this, taskScheduler), "help");

        // The plug-in itself executes and completes /vtrade, dispatching through the registry in
        // onCommand and onTabComplete.
        getCommand("vtrade").setExecutor(this);
        getCommand("vtrade").setTabCompleter(this);
        MigrationCommand migrationCommand = new MigrationCommand(this, new DatabaseMigrationManager(this, databaseManager));
        getCommand("vtm").setExecutor(migrationCommand);
        getCommand("vtm").setTabCompleter(migrationCommand);
    }

    /**
     * Maps each given name to the same handler instance.
     */
    private void register(CommandHandler handler, String... names) {
        for (String name : names) {
            commandRegistry.registerHandler(name, handler);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /vtrade runs help, passing {"help"} so the handler sees the same argument shape
        // as a typed "/vtrade help".
        if (args.length == 0) {
            return commandRegistry.handleCommand(sender, "help", new String[] {"help"});
        }
        // The whole args array, subcommand included, goes on, so handlers find their subcommand at
        // args[0] and values from args[1].
        return commandRegistry.handleCommand(sender, args[0], args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // For the first argument, names starting with what was typed are offered, ignoring case;
        // typing "re" gives resetprice, restock, restocklimit, restocktime after sorting.
        if (args.length == 1) {
            List<String> matches = new ArrayList<>();
            StringUtil.copyPartialMatches(args[0], commandRegistry.getRegisteredCommands(), matches);
            // A null comparator sorts by the strings' natural order.
            matches.sort(null);
            return matches;
        }
        // Completions after the first argument come from the handler registered for args[0].
        return commandRegistry.getTabCompletions(sender, args[0], args);
    }

    /**
     * A player opening a villager sees its offers with the plug-in's prices, bans and detection.
     */
    @EventHandler
    public void onVillagerInteract(PlayerInteractEntityEvent event) {
        // Wandering traders are excluded from this path.
        if (event.getRightClicked() instanceof Villager && !(event.getRightClicked() instanceof WanderingTrader)) {
            tradeService.processVillagerTrades((Villager) event.getRightClicked());
        }
    }

    /**
     * Hands each trade to the hooks other plug-ins registered, the villager's XP and its stock.
     */
    @EventHandler
    public void onVillagerTrade(VillagerTradeEvent event) {
        Villager villager = event.getVillager();
        // The hooks run first, and they run even when the XP award below fails, since that failure
        // is only logged.
        tradeHookManager.fireTradeEvent(event.getPlayer(), villager, event.getRecipe(), event.getResult(),
                event.getTradeTier(), event.getXpAwarded());
        // A database error while awarding XP is logged as a warning and does not stop the stock
        // update below.
        try {
            villagerLevelService.awardXpForTrade(villager, event.getTradeTier());
        } catch (DatabaseException e) {
            getLogger().warning("Could not award villager XP: " + e.getMessage());
        }
        if (stockService.isStockManagementEnabled()) {
            // The profession key's path, e.g. "librarian" from "minecraft:librarian", lower-cased
            // to match the names TradeRegistry is asked with.
            String profession = villager.getProfession().getKey().getKey().toLowerCase();
            String tradeId = TradeRegistry.identifyTrade(profession, event.getResult(), event.getRecipe().getIngredients());
            // Trades TradeRegistry cannot identify come back as null and are not counted against
            // stock.
            if (tradeId != null) {
                stockService.recordTradeUsage(villager, profession, tradeId);
            }
        }
    }

    @Override
    public void onDisable() {
        // Stock and metrics stop first, then every Bukkit task of this plug-in is cancelled, and
        // only then is the database closed, so cancelled tasks are stopped before the connections
        // they may use go away.
        if (stockService != null) {
            stockService.shutdown();
        }
        if (metricsEndpoint != null) {
            metricsEndpoint.shutdown();
        }
        getServer().getScheduler().cancelTasks(this);
        if (databaseService != null) {
            databaseService.shutdown();
        }
        databaseManager.shutdown();
    }

    /**
     * Only builds the path inside the data folder; the file is neither created nor checked here.
     */
    public File getPricesFile() {
        return new File(getDataFolder(), VillagerTradeConstants.PRICES_FILE_NAME);
    }

    /**
     * Each getter returns the instance built in onEnable, or null if enabling stopped before
     * reaching it.
     */
    public PlatformService getPlatformService() { return platformService; }
    public TaskScheduler getTaskScheduler() { return taskScheduler; }
    public DatabaseManager getDatabaseManager() { return databaseManager; }
    public DatabaseService getDatabaseService() { return databaseService; }
    public SettingsService getSettingsService() { return settingsService; }
    public TradeService getTradeService() { return tradeService; }
    public StockService getStockService() { return stockService; }
    public ReputationService getReputationService() { return reputationService; }
    public VillagerLevelService getVillagerLevelService() { return villagerLevelService; }
    public PerformanceMonitorService getPerformanceMonitorService() { return performanceMonitorService; }
    public DynamicTradeDetector getDynamicTradeDetector() { return dynamicTradeDetector; }
    public DynamicTradeStorageService getDynamicTradeStorageService() { return dynamicTradeStorageService; }
    public TradeCompletionService getTradeCompletionService() { return tradeCompletionService; }
    public TradeHookManager getTradeHookManager() { return tradeHookManager; }
    public CustomEventListener getCustomEventListener() { return customEventListener; }
}
