/*
 * Runs one server for the whole class, started from the shipped config.yml with three edits: level
 * 2 needs 10 XP instead of 100, stock management is on, and each trade's default stock is 1. Tests
 * drive trades with console commands and check the outcome through the public API, TradeManager,
 * Bukkit events and registered hooks. Hooks and listeners registered by one test stay active for
 * the rest, so some hooks filter on their own villager and counts compare only what a test itself
 * added. Helpers summon entities, read the entity number from the reply and fetch the newest
 * matching entity.
 */
package com.valratro.VillagerTradeManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valratro.VillagerTradeManager.api.TradeManager;
import com.valratro.VillagerTradeManager.api.VillagerTradeAPI;
import com.valratro.VillagerTradeManager.events.VillagerLevelUpEvent;
import com.valratro.VillagerTradeManager.events.VillagerTradeEvent;

import host.ConsoleHost;

/**
 * Trades, levels, stock and hooks (J15), wandering traders (J12) and the public API (J16). One
 * server for all: the API keeps the plug-in it first finds.
 */
class VillagerTradesTest {

    /**
     * Trade id of the sharpness book offer that summonLibrarian adds, used for every stock lookup.
     */
    static final String BOOK = "librarian_l1_enchanted_book_sharpness_1";

    static ConsoleHost host;
    static VillagerTradeAPI api;

    @BeforeAll
    static void startServer() throws IOException {
        TestServer.wipe();
        // With level 2 at 10 XP, two 5-XP book trades reach level 2, and a default stock of 1 lets
        // one trade empty an offer.
        String config = new String(VillagerTradesTest.class.getResourceAsStream("/config.yml").readAllBytes(),
                StandardCharsets.UTF_8).replace("level_2: 100", "level_2: 10")
                .replace("stock_management_enabled: false", "stock_management_enabled: true")
                .replace("default_max_stock: 0", "default_max_stock: 1");
        TestServer.writeConfig(config);
        host = TestServer.start();
        // The API is taken only after the server has started, so it holds this server's plug-in.
        api = VillagerTradeAPI.getInstance();
        host.run("join alice");
    }

    @AfterAll
    static void stopServer() {
        host.stop();
    }

    @Test
    void tradeFiresEventRunsHooksAndLevelsTheVillagerUp() {
        // Entries are sorted before each comparison, so the test does not fix the order of events
        // and hooks.
        List<String> seen = new CopyOnWriteArrayList<>();
        host.getServer().getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onTrade(VillagerTradeEvent event) {
                seen.add("event tier " + event.getTradeTier());
            }

            @EventHandler
            public void onLevelUp(VillagerLevelUpEvent event) {
                seen.add("event level " + event.getOldLevel() + ">" + event.getNewLevel());
            }
        }, host.getPlugin());
        api.registerTradeHook(data -> seen.add("hook " + data.getResult().getType()));
        api.registerLevelUpHook(data -> seen.add("hook level " + data.getNewLevel()));
        int librarian = summonLibrarian();
        Villager villager = last(Villager.class);

        // The first trade gives 5 XP and one event and one hook, with no level change.
        host.run("trade alice " + librarian + " 1");
        host.ticks(2);
        assertEquals(List.of("event tier 1", "hook ENCHANTED_BOOK"), seen.stream().sorted().toList());
        assertEquals(5, api.getVillagerXP(villager));
        assertEquals(1, api.getVillagerLevel(villager));

        // The second trade brings XP to 10, the lowered level-2 threshold, so one level-up event
        // and one level-up hook join the second pair of trade entries.
        host.run("trade alice " + librarian + " 1");
        host.ticks(2);
        assertEquals(List.of("event level 1>2", "event tier 1", "event tier 1", "hook ENCHANTED_BOOK",
                "hook ENCHANTED_BOOK", "hook level 2"), seen.stream().sorted().toList());
        assertEquals(10, api.getVillagerXP(villager));
        assertEquals(2, api.getVillagerLevel(villager));

        // a click that a later listener cancels makes no trade
        host.getServer().getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onClick(InventoryClickEvent event) {
                // Cancels only clicks in this villager's inventory, which leaves other villagers
                // in later tests unaffected.
                event.setCancelled(event.getInventory().getHolder() == villager);
            }
        }, host.getPlugin());
        assertTrue(host.run("trade alice " + librarian + " 1").contains("The trade was cancelled"));
        host.ticks(2);
        // The six entries from before remain six and XP stays 10, so the cancelled click fired
        // nothing.
        assertEquals(6, seen.size());
        assertEquals(10, api.getVillagerXP(villager));
    }

    @Test
    void tradeUsesStockAndRunsStockHookUntilOutOfStock() {
        int librarian = summonLibrarian();
        Villager villager = last(Villager.class);
        List<String> changes = new CopyOnWriteArrayList<>();
        api.registerStockHook(data -> {
            // Hooks outlive this test and see every villager, so only this villager's changes are
            // recorded.
            if (data.getVillager() == villager) {
                changes.add(data.getTradeId() + " " + data.getOldStock() + ">" + data.getNewStock() + " " + data.getChangeReason());
            }
        });
        assertTrue(api.isTradeAvailable(villager, "librarian", BOOK));

        // With a stock of 1, one trade takes the book from 1 to 0 with reason "trade".
        host.run("trade alice " + librarian + " 1");
        host.ticks(2);
        assertEquals(List.of(BOOK + " 1>0 trade"), changes);
        assertEquals(0, api.getTradeStock(villager, "librarian", BOOK));
        assertFalse(api.isTradeAvailable(villager, "librarian", BOOK));

        // A second trade on the empty offer records no change and leaves the stock at 0.
        host.run("trade alice " + librarian + " 1");
        host.ticks(2);
        assertEquals(1, changes.size());
        assertEquals(0, api.getTradeStock(villager, "librarian", BOOK));

        int farmer = summon("villager farmer");
        host.run("offer " + farmer + " wheat:20 -> emerald:1");
        host.run("trade alice " + farmer + " 1");
        host.ticks(2);
        // The id is built from the offer: profession, level 1, 20 wheat, 1 emerald. One trade
        // empties its stock of 1.
        assertEquals(0, api.getTradeStock(last(Villager.class), "farmer", "farmer_l1_wheat_20_emerald_1"));
    }

    @Test
    void wandererCommandsAddListRemoveClearAndCheckTheirArguments() {
        // Clears first, because earlier tests on this shared server may have left wanderer trades.
        host.run("vtrade wanderer clear");
        assertTrue(host.run("vtrade wanderer add ender_pearl 5 32").contains("Added wandering trader trade: 5x ENDER_PEARL for 32 emeralds"));
        host.run("vtrade wanderer add bread 3 2");
        String list = host.run("vtrade wanderer list");
        assertTrue(list.contains("Wandering Trader Custom Trades (2)") && list.contains("5x ENDER_PEARL for 32 emeralds")
                && list.contains("3x BREAD for 2 emeralds"), list);
        assertTrue(host.run("vtrade wanderer remove ender_pearl").contains("Removed all trades for: ENDER_PEARL"));
        assertTrue(host.run("vtrade wanderer remove ender_pearl").contains("No trades found for: ENDER_PEARL"));
        // Only bread remains after the removal, so one trade is cleared.
        assertTrue(host.run("vtrade wanderer clear").contains("Cleared 1 wandering trader trade(s)"));

        assertTrue(host.run("vtrade wanderer add notanitem 5 32").contains("Invalid item: notanitem"));
        // Quantity and price must both lie between 1 and 64.
        assertTrue(host.run("vtrade wanderer add ender_pearl 65 32").contains("Quantity must be between 1 and 64"));
        assertTrue(host.run("vtrade wanderer add ender_pearl 5 0").contains("Price must be between 1 and 64 emeralds"));
        assertTrue(host.run("vtrade wanderer add ender_pearl 5").contains("Usage: /vtrade wanderer add <item> <quantity> <price>"));
        assertTrue(host.run("vtrade wanderer remove").contains("Usage: /vtrade wanderer remove <item>"));
        assertTrue(host.run("vtrade wanderer list").contains("No custom wandering trader trades defined"));
    }

    @Test
    void wanderingTraderCarriesTheCustomOffersOnceAfterRightClicks() {
        host.run("vtrade wanderer clear");
        host.run("vtrade wanderer add ender_pearl 5 32");
        host.run("vtrade wanderer add bread 3 2");
        int trader = summon("wandering_trader");
        // Three ticks give the new trader time to receive the custom offers.
        host.ticks(3);
        WanderingTrader wanderingTrader = last(WanderingTrader.class);
        assertEquals(List.of("3 BREAD for 2", "5 ENDER_PEARL for 32"), offers(wanderingTrader));

        host.run("offer " + trader + " emerald:1 -> apple:4");
        // Three right-clicks and an extra apple offer must leave each custom offer present exactly
        // once.
        for (int i = 0; i < 3; i++) {
            host.run("interact alice " + trader);
        }
        host.ticks(3);
        assertEquals(List.of("3 BREAD for 2", "4 APPLE for 1", "5 ENDER_PEARL for 32"), offers(wanderingTrader));
    }

    @Test
    void apiServesPricesLevelsStockReputationBansAndNearbyVillagers() throws Exception {
        TradeManager manager = TradeManager.getInstance();
        // The API reports version 11.0.
        assertEquals("11.0", api.getVersion());
        // Custom price keys are the profession, an underscore, then the trade id.
        api.setCustomPrice("librarian_" + BOOK, 3);
        assertEquals(3, api.getCustomPrices().get("librarian_" + BOOK));
        api.removeCustomPrice("librarian_" + BOOK);
        assertNull(api.getCustomPrices().get("librarian_" + BOOK));

        host.run("look alice " + summonLibrarian());
        Villager librarian = last(Villager.class);
        summon("villager farmer");
        Villager farmer = last(Villager.class);

        // Under this config, 120 XP reaches level 2 but not level 3.
        api.awardVillagerXP(librarian, 120);
        assertEquals(2, api.getVillagerLevel(librarian));
        assertEquals(120, api.getVillagerXP(librarian));
        api.setVillagerLevel(librarian, 4);
        TradeManager.VillagerTradeInfo info = manager.getVillagerTradeInfo(librarian);
        // Setting level 4 also sets XP to 500.
        assertEquals("librarian 4 500", info.getProfession() + " " + info.getLevel() + " " + info.getXP());

        List<String> changes = new CopyOnWriteArrayList<>();
        // This hook has no villager filter, yet it must record exactly one change: the 1 to 0 set
        // below.
        api.registerStockHook(data -> changes.add(data.getOldStock() + ">" + data.getNewStock()));
        assertEquals(1, api.getTradeStock(librarian, "librarian", BOOK));
        api.setTradeStock(librarian, "librarian", BOOK, 0);
        assertEquals(0, api.getTradeStock(librarian, "librarian", BOOK));
        assertFalse(api.isTradeAvailable(librarian, "librarian", BOOK));
        assertEquals(List.of("1>0"), changes);

        Player alice = host.getServer().getOnlinePlayers().iterator().next();
        api.adjustPlayerReputation(alice, 60);
        // Polls, because the new score is not visible at once; 60 puts alice in the friendly tier.
        await(() -> api.getPlayerReputationScore(alice) == 60);
        assertEquals("friendly", api.getPlayerReputationTier(alice));

        manager.banItemGlobally(Material.WHEAT);
        await(() -> host.run("vtrade listbanneditems").contains("- wheat"));
        manager.unbanItemGlobally(Material.WHEAT);
        await(() -> !host.run("vtrade listbanneditems").contains("- wheat"));

        // Within radius 5 only the librarian is found, while radius 10 also reaches the farmer.
        assertEquals(List.of(librarian), manager.findVillagersNearby(librarian.getLocation(), 5));
        assertTrue(manager.findVillagersNearby(librarian.getLocation(), 10).contains(farmer));

        // Pricing the book at 4 changes the first ingredient of the librarian's first offer and
        // writes the key with the value 4 to the prices file.
        manager.applyProfessionPricing("librarian", Map.of(BOOK, 4));
        assertEquals(4, librarian.getRecipes().get(0).getIngredients().get(0).getAmount());
        File prices = ((VillagerTradeManager) host.getPlugin()).getPricesFile();
        assertTrue(Files.readString(prices.toPath()).contains("librarian_" + BOOK + "=4"));
    }

    private static int summon(String what) {
        // Reads the entity number that follows "#" in the summon reply.
        Matcher number = Pattern.compile("#(\\d+)").matcher(host.run("summon " + what));
        assertTrue(number.find());
        return Integer.parseInt(number.group(1));
    }

    private static int summonLibrarian() {
        int librarian = summon("villager librarian");
        host.run("offer " + librarian + " emerald:5,book:1 -> enchanted_book:sharpness:1");
        return librarian;
    }

    private static <T> T last(Class<T> type) {
        List<Entity> entities = host.getServer().getWorlds().get(0).getEntities();
        // Keeps the last matching entity in the first world's list, which the tests take to be the
        // one just summoned.
        return type.cast(entities.stream().filter(type::isInstance).reduce((a, b) -> b).orElseThrow());
    }

    private static List<String> offers(WanderingTrader trader) {
        // Each offer becomes "amount type for first-ingredient amount", and the list is sorted so
        // offer order does not matter.
        return trader.getRecipes().stream().map(recipe -> recipe.getResult().getAmount() + " "
                + recipe.getResult().getType() + " for " + recipe.getIngredients().get(0).getAmount()).sorted().toList();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Waits up to 100 × 50 ms, five seconds of real time with no ticks advanced, then asserts
        // once more.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
