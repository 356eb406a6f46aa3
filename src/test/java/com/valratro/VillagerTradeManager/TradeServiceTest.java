/*
 * Drives the plug-in through a console host and checks the text of command replies, the offers of
 * summoned villagers and the files in the data folder. Each test gets its own server on a wiped
 * folder. restart stops that host and starts another on the same folder, so anything the second
 * host still shows was read back from storage. until repeats a command across ticks, for results
 * the plug-in produces asynchronously.
 */
package com.valratro.VillagerTradeManager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.ConsoleHost;

/** Prices, trade management, bans and detection on villagers (issue 4), through the console host. */
class TradeServiceTest {

    private ConsoleHost host;

    /**
     * fresh wipes the plugins folder first, so no price, ban or setting carries over from another
     * test.
     */
    @BeforeEach
    void freshServer() throws IOException {
        host = TestServer.fresh();
    }

    @AfterEach
    void stopServer() {
        host.stop();
    }

    /**
     * start rather than fresh keeps the folder, so what survives here was persisted by the first
     * host.
     */
    private void restart() {
        host.stop();
        host = TestServer.start();
    }

    /** Runs the line until its output holds the text: for work the plug-in does asynchronously. */
    private String until(String line, String text) {
        String out = host.run(line);
        // Gives up after 100 retries of one tick each and returns the last output whether or not
        // it holds the text, so callers that need the text must assert on it themselves.
        for (int i = 0; i < 100 && !out.contains(text); i++) {
            host.ticks(1);
            out = host.run(line);
        }
        return out;
    }

    /**
     * Entity number 1 gets two book offers at 10 and 5 emeralds, and alice joins so she can
     * interact with it.
     */
    private void librarianWithBooks() {
        host.run("summon villager librarian 1");
        host.run("offer 1 emerald:10,book:1 -> enchanted_book:sharpness:1");
        host.run("offer 1 emerald:5,book:1 -> enchanted_book:mending:1");
        host.run("join alice");
    }

    /**
     * Prices set while the plug-in is off are stored but not applied: sharpness stays at 10
     * emeralds until after the restart and "vtrade on", when it becomes 20.
     */
    @Test
    void pricesAndManagementFlagSurviveRestartAndApplyWhenVillagerOpened() {
        assertTrue(host.run("vtrade off").contains("deactivated"));
        assertTrue(host.run("vtrade setprice librarian sharpness_1 20").contains("Set custom price"));
        assertTrue(host.run("vtrade setprice mending 1 7").contains("Set custom price"));
        assertTrue(host.run("vtrade setprice librarian silk_touch_1 12").contains("Set custom price"));
        assertTrue(host.run("vtrade setprice armorer armorer_l1_coal_15_emerald_1 5 9").contains("Set custom price"));
        assertTrue(host.run("vtrade setprice armorer diamond_leggings 30").contains("Set custom price"));
        String list = host.run("vtrade listtrades armorer");
        assertTrue(list.contains("diamond_leggings (Custom: 30)"), list);
        assertTrue(list.contains("armorer_l1_coal_15_emerald_1: 15 coal → 1 emerald (Custom: 9)"), list);
        assertTrue(host.run("vtrade resetprice armorer armorer_l1_coal_15_emerald_1").contains("Reset price"));
        // A second reset reports nothing to reset, which shows the first one removed the price.
        assertTrue(host.run("vtrade resetprice armorer armorer_l1_coal_15_emerald_1").contains("No custom price was set"));

        librarianWithBooks();
        host.run("interact alice 1");
        assertTrue(host.run("entities").contains("emerald:10 book:1 -> enchanted_book:1[sharpness 1]"), "off: untouched");
        ((VillagerTradeManager) host.getPlugin()).getSettingsService().setProfessionEnabled("armorer", false);

        restart();
        // The profession flag set through the settings service must come back after the restart.
        assertFalse(((VillagerTradeManager) host.getPlugin()).getSettingsService().isProfessionEnabled("armorer"));
        String status = host.run("vtrade status");
        assertTrue(status.contains("currently: Inactive"), status);
        assertTrue(status.contains("mending 1 (Enchanted Book): 7 emeralds"), status);
        assertTrue(status.contains("silk touch 1 (Enchanted Book): 12 emeralds"), status);
        // No coal entry remains, because that custom price was reset before the restart.
        assertFalse(status.contains("coal"), status);
        assertTrue(host.run("vtrade listtrades armorer").contains("diamond_leggings (Custom: 30)"));
        assertTrue(host.run("vtrade on").contains("activated"));
        // The offers are set up again and applied at the interaction: sharpness goes from 10 to 20
        // emeralds and mending from 5 to 7.
        librarianWithBooks();
        host.run("interact alice 1");
        String offers = host.run("entities");
        assertTrue(offers.contains("emerald:20 book:1 -> enchanted_book:1[sharpness 1]"), offers);
        assertTrue(offers.contains("emerald:7 book:1 -> enchanted_book:1[mending 1]"), offers);
    }

    @Test
    void detectionBansInspectionAndAnalysis() {
        assertTrue(host.run("vtrade inspectvillager").contains("can only be used by players"));
        host.run("vtrade tradedetection on");
        // Waits until detection reports Enabled before any trade is offered.
        until("vtrade tradedetection status", "currently: Enabled");
        host.run("summon villager librarian 1");
        host.run("offer 1 coal:15 -> emerald:1");
        host.run("offer 1 emerald:3 -> compass:1");
        host.run("join alice");
        // alice is not yet looking at a villager, so inspection finds none.
        assertTrue(host.run("as alice vtrade inspectvillager").contains("No villager found!"));
        assertTrue(host.run("vtrade banitem not_an_item").contains("Invalid item type!"));
        host.run("vtrade banitem compass");
        until("vtrade listbanneditems", "- compass");

        host.run("interact alice 1");
        // The compass offer is dropped from the villager once compass is banned.
        assertFalse(host.run("entities").contains("compass"), "banned offer left out");
        String analysis = until("vtrade analyzetrades", "Total Detected Trades: 1");
        assertTrue(analysis.contains("Unique Trade Types: 1"), analysis);
        assertTrue(analysis.contains("Librarian: 1"), analysis);
        // Scans the whole server log, not just the last reply.
        assertFalse(host.output().contains("Failed to get custom price"), "custom_prices read by its key column");
        // Turns alice toward villager 1 so the inspection finds it.
        host.run("look alice 1");
        String inspection = host.run("as alice vtrade inspectvillager");
        assertTrue(inspection.contains("1 emerald ← 15 coal") && inspection.contains("Type: Dynamic"), inspection);

        host.run("vtrade unbanitem compass");
        until("vtrade listbanneditems", "No items are currently banned");
        host.run("interact alice 1");
        assertTrue(host.run("entities").contains("emerald:3 -> compass:1"), "unbanned offer back");
        String cleared = host.run("vtrade cleardynamictrades");
        assertTrue(cleared.contains("Cleared 0 old dynamic trade records.") && cleared.contains("cache refreshed"), cleared);
    }

    @Test
    void exportImportAndInputErrors() throws IOException {
        host.run("vtrade setprice mending 1 7");
        assertTrue(host.run("vtrade exporttrades json").contains("can only be used by players"));
        host.run("join alice");
        String json = exported(host.run("as alice vtrade exporttrades json"));
        // A tick passes between the two exports, which produce separate files.
        host.ticks(1);
        String yaml = exported(host.run("as alice vtrade exporttrades yaml"));

        // For each format, the price is moved to 9 and the export taken at 7 is imported; both the
        // status and prices.dat must show 7 again.
        for (String file : new String[] {json, yaml}) {
            host.run("vtrade setprice mending 1 9");
            assertTrue(host.run("as alice vtrade importtrades " + file).contains("Imported 1 custom prices."));
            assertTrue(host.run("vtrade status").contains("mending 1 (Enchanted Book): 7 emeralds"), file);
            assertTrue(Files.readString(new File(TestServer.DATA_FOLDER, "prices.dat").toPath()).contains("enchanted_book_mending_1=7"), file);
        }
        // The copy lies in the server folder, two levels above the data folder; importing it by a
        // relative path must still report it as not found.
        Files.copy(new File(TestServer.DATA_FOLDER, json).toPath(), new File(TestServer.SERVER_DIR, "outside.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertTrue(host.run("as alice vtrade importtrades ../../outside.json").contains("File not found"));

        assertTrue(host.run("vtrade setprice wizard some_trade 5 5").contains("Invalid profession 'wizard'"));
        assertTrue(host.run("vtrade listtrades wizard").contains("Invalid profession 'wizard'"));
        assertTrue(host.run("vtrade setprice librarian sharpness_1 abc").contains("Please enter a valid number"));
        // 65 is one over the cap of 64 on a price.
        assertTrue(host.run("vtrade setprice librarian sharpness_1 65").contains("cannot exceed 64"));
        assertTrue(host.run("vtrade setprice librarian no_such_trade 5").contains("Invalid trade 'no_such_trade'"));
    }

    /**
     * Takes the file name that follows "exported to: " and fails the test when the reply has none.
     */
    private static String exported(String out) {
        Matcher name = Pattern.compile("exported to: (\\S+)").matcher(out);
        assertTrue(name.find(), out);
        return name.group(1);
    }
}
