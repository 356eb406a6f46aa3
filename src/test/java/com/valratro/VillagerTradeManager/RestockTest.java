/*
 * Tests the restock commands on a TestServer host: manual and instant restock resetting an offer's
 * uses, validation and persistence of the restock settings, and the daily limit on automatic
 * restock. assertOutput runs one command and requires every given text in its reply. Time passes
 * through host.ticks, at 1200 ticks per minute of restock interval.
 */
package com.valratro.VillagerTradeManager;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import host.ConsoleHost;

/** J11: /vtrade restock and its settings, the automatic restock and instant restock. */
class RestockTest {

    private ConsoleHost host;

    @AfterEach
    void stop() {
        if (host != null) {
            host.stop();
        }
    }

    private void assertOutput(String command, String... expected) {
        String out = host.run(command);
        for (String text : expected) {
            assertTrue(out.contains(text), out);
        }
    }

    @Test
    void restockAndInstantRestockRefillUsedOffers() throws Exception {
        host = TestServer.fresh();
        host.run("summon villager farmer");
        host.run("offer 1 wheat:20 -> emerald:1");
        host.run("join alex");
        host.run("trade alex 1 1");
        // One villager with one used offer, so one villager is restocked and the offer shows 0
        // uses two ticks later.
        assertOutput("vtrade restock", "Restocked 1 villagers.");
        host.ticks(2);
        assertOutput("entities", "wheat:20 -> emerald:1 uses 0/12");

        host.run("vtrade instantrestock on");
        String last = "";
        // Twelve trades use the offer up to its maximum of 12; with instant restock on, three
        // ticks later it is back to 0.
        for (int i = 0; i < 12; i++) {
            last = host.run("trade alex 1 1");
        }
        assertTrue(last.contains("(uses 12/12)"), last);
        host.ticks(3);
        assertOutput("entities", "wheat:20 -> emerald:1 uses 0/12");
    }

    @Test
    void settingsAreValidatedShownAndKept() throws Exception {
        host = TestServer.fresh();
        assertOutput("vtrade restocktime 0", "restock interval must be a positive number");
        assertOutput("vtrade restocktime 1441", "cannot exceed 1440 minutes");
        assertOutput("vtrade restocklimit ten", "Please enter a valid number.");
        assertOutput("vtrade restocklimit 1001", "Restock limit cannot exceed 1000");
        assertOutput("vtrade unlimitedrestock maybe", "Use 'on' or 'off'.");
        // The defaults on a fresh server: restock off, 30 minutes, 3 per day, unlimited and
        // instant off.
        assertOutput("vtrade status", "Custom Restock: Disabled", "Restock Interval: 30 minutes", "Restock Limit: 3 per day",
                "Unlimited Restock: Disabled", "Instant Restock: Disabled");

        // Setting an interval also turns custom restock on, which status then shows as Enabled.
        assertOutput("vtrade restocktime 45", "Automatic restock is on.");
        host.run("vtrade restocklimit 5");
        host.run("vtrade unlimitedrestock on");
        host.run("vtrade instantrestock on");
        String[] saved = {"Custom Restock: Enabled", "Restock Interval: 45 minutes", "Restock Limit: 5 per day",
                "Unlimited Restock: Enabled", "Instant Restock: Enabled"};
        assertOutput("vtrade status", saved);
        host.stop();
        host = TestServer.start();
        assertOutput("vtrade status", saved);
    }

    /** Takes two minutes: the shortest restock interval is one minute. */
    @Test
    void dailyLimitStopsAutomaticRestockAndUnlimitedLiftsIt() throws Exception {
        host = TestServer.fresh();
        // A one-minute interval and one restock per day; the manual restock below spends the first
        // farmer's allowance.
        host.run("vtrade restocktime 1");
        host.run("vtrade restocklimit 1");
        host.run("summon villager farmer");
        host.run("offer 1 wheat:20 -> emerald:1");
        host.run("vtrade restock");
        host.ticks(2);
        host.run("summon villager farmer");
        host.run("offer 2 carrot:22 -> emerald:1");
        host.run("join alex");
        host.run("trade alex 1 1");
        host.run("trade alex 2 1");

        // 1202 ticks is one minute plus two: the second farmer is back to 0 uses, while the first
        // stays at 1 use, its daily restock spent.
        host.ticks(1202);
        assertOutput("entities", "wheat:20 -> emerald:1 uses 1/12", "carrot:22 -> emerald:1 uses 0/12");
        // With the limit lifted, the next minute also resets the first farmer's offer.
        host.run("vtrade unlimitedrestock on");
        host.ticks(1200);
        assertOutput("entities", "wheat:20 -> emerald:1 uses 0/12");
    }
}
