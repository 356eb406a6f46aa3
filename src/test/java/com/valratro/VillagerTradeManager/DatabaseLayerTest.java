/*
 * Exercises the plug-in's database layer through a ConsoleHost from TestServer. It covers the
 * SQLite schema, named errors and rollback in DatabaseService, reputation reads, a round of
 * plug-in data kept on PostgreSQL across a restart, and rejected database settings. Each test
 * assigns the shared host field, and the AfterEach stops whichever host is left, so a test that
 * restarts must reassign host. Writes that finish later are polled with await rather than read at
 * once.
 */
package com.valratro.VillagerTradeManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import java.util.function.IntSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.valratro.VillagerTradeManager.database.DatabaseType;
import com.valratro.VillagerTradeManager.exception.DatabaseException;
import com.valratro.VillagerTradeManager.services.DatabaseService;

import host.ConsoleHost;

/** J1, J17: the database layer under the plug-in, on SQLite and on the local PostgreSQL. */
class DatabaseLayerTest {

    /**
     * The running server for the current test; null until a test starts one, and replaced when a
     * test restarts.
     */
    private ConsoleHost host;

    @AfterEach
    void stop() {
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Casts the host's plug-in to the concrete class so its services can be reached; valid only
     * once host is set.
     */
    private VillagerTradeManager plugin() {
        return (VillagerTradeManager) host.getPlugin();
    }

    /**
     * Polls value every 50 ms until it equals expected or 100 tries pass, about five seconds, then
     * returns a fresh reading without failing, so the caller's assertEquals reports a timeout. For
     * example, await(35, ...) reading 25 then 35 sleeps once and returns 35.
     */
    private static int await(int expected, IntSupplier value) throws InterruptedException {
        for (int i = 0; i < 100 && value.getAsInt() != expected; i++) {
            Thread.sleep(50);
        }
        return value.getAsInt();
    }

    @Test
    void sqliteCreatesTheTablesAndKeepsASettingAcrossARestart() throws Exception {
        host = TestServer.fresh();
        assertTrue(new File(TestServer.DATA_FOLDER, "villager_data.db").isFile());
        // executeQuery takes the SQL, a result mapper, an operation name and then the bind values;
        // the seven names fill the seven placeholders, so the count is 7 only if every table
        // exists.
        int tables = plugin().getDatabaseService().executeQuery(
                "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name IN (?, ?, ?, ?, ?, ?, ?)",
                rs -> rs.next() ? rs.getInt(1) : 0, "countTables",
                "schema_version", "settings", "custom_prices", "dynamic_trades", "player_reputation",
                "villager_trade_stock", "wandering_trader_trades");
        assertEquals(7, tables);

        // The status after the restart must show Inactive, so this setting has to survive the
        // stop.
        assertTrue(host.run("vtrade off").contains("deactivated"));
        host.stop();
        host = TestServer.start();
        assertTrue(host.run("vtrade status").contains("currently: Inactive"), host.output());
    }

    @Test
    void failedStatementsNameTheirOperationAndTransactionsRollBack() throws Exception {
        host = TestServer.fresh();
        DatabaseService db = plugin().getDatabaseService();
        // The misspelled keyword makes the statement fail, and the message must carry the
        // operation name passed third.
        DatabaseException bad = assertThrows(DatabaseException.class,
                () -> db.executeQuery("SELEC nothing", rs -> null, "brokenQuery"));
        assertTrue(bad.getMessage().contains("[Operation: brokenQuery]"), bad.getMessage());

        // The insert runs, but the lambda then throws, so the whole transaction must be undone.
        DatabaseException failed = assertThrows(DatabaseException.class, () -> db.executeInTransaction(conn -> {
            conn.createStatement().executeUpdate("INSERT INTO settings (key, value) VALUES ('half_done', 'x')");
            throw new SQLException("second step failed");
        }, "halfDone"));
        assertTrue(failed.getMessage().contains("[Operation: halfDone]"), failed.getMessage());
        // rs.next() is true only if a row matched the bound key, so false proves the insert was
        // rolled back.
        Boolean kept = db.executeQuery("SELECT 1 FROM settings WHERE key = ?", rs -> rs.next(), "find", "half_done");
        assertFalse(kept);
    }

    /** The update path's setter reads the score itself: a query inside an update must not block. */
    @Test
    void reputationQueryReturnsTheBoundPlayersRow() throws Exception {
        // alice's two additions must sum to 35 while bob keeps -40, so each lookup must bind its
        // own player's UUID.
        host = TestServer.fresh();
        UUID alice = UUID.randomUUID();
        UUID bob = UUID.randomUUID();
        var reputation = plugin().getReputationService();
        reputation.addReputationPoints(alice, 25);
        reputation.addReputationPoints(bob, -40);
        reputation.addReputationPoints(alice, 10);
        // alice's total is polled because the writes may finish after the calls return.
        assertEquals(35, await(35, () -> reputation.getPlayerReputation(alice)));
        assertEquals(-40, reputation.getPlayerReputation(bob));
    }

    /** On PostgreSQL the plug-in's SQLite statements are translated: its data is kept as on SQLite. */
    @Test
    void keepsSettingsBansOffersAndDetectedTradesOnPostgreSQL() throws Exception {
        // Drops and recreates vtm_test through an admin connection so each run starts on an empty
        // database; FORCE drops it even while other sessions are connected.
        try (Connection admin = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
             Statement stmt = admin.createStatement()) {
            stmt.execute("DROP DATABASE IF EXISTS vtm_test WITH (FORCE)");
            stmt.execute("CREATE DATABASE vtm_test");
        }
        TestServer.wipe();
        TestServer.writeConfig("database:\n  type: postgresql\n  postgresql:\n    host: 127.0.0.1\n"
                + "    port: 5432\n    database: vtm_test\n    username: postgres\n    password: \"\"\n");
        host = TestServer.start();
        assertTrue(plugin().isEnabled(), host.output());
        assertTrue(plugin().getDatabaseManager().isConnected());
        assertEquals(DatabaseType.POSTGRESQL, plugin().getDatabaseManager().getDatabaseType());
        // Detection is switched on and awaited before the trade below, so that trade is counted as
        // the one farmer trade analyzetrades reports after the restart.
        host.run("vtrade tradedetection on");
        // settings are saved in the background
        await(1, () -> plugin().getSettingsService().getBooleanSetting("dynamic_trade_detection_enabled") ? 1 : 0);
        host.run("summon villager farmer");
        host.run("offer 1 coal:15 -> emerald:1");
        host.run("join alex");
        host.run("interact alex 1");
        host.run("trade alex 1 1");
        // Each of these commands stores something checked after the restart: the inactive state,
        // the 50 minute interval, the banned stick and the ender pearl wanderer offer.
        host.run("vtrade off");
        host.run("vtrade restocktime 50");
        host.run("vtrade banitem stick");
        host.run("vtrade wanderer add ender_pearl 2 5");
        UUID alice = UUID.randomUUID();
        var reputation = plugin().getReputationService();
        // 990 plus 50 is 1040, but the test expects 1000, so the stored score stops at 1000.
        reputation.addReputationPoints(alice, 990);
        reputation.addReputationPoints(alice, 50);
        assertEquals(1000, await(1000, () -> reputation.getPlayerReputation(alice)));
        host.stop();
        // Any SEVERE or WARNING line anywhere in the output fails the test, with the output shown.
        assertFalse(host.output().contains("[SEVERE]") || host.output().contains("[WARNING]"), host.output());

        host = TestServer.start();
        String status = host.run("vtrade status");
        for (String kept : new String[] {"currently: Inactive", "Custom Restock: Enabled", "Restock Interval: 50 minutes", "- stick"}) {
            assertTrue(status.contains(kept), status);
        }
        assertTrue(host.run("vtrade wanderer list").contains("2x ENDER_PEARL for 5 emeralds"), host.output());
        assertTrue(host.run("vtrade analyzetrades").contains("Farmer: 1"), host.output());
        // Reporting 0 cleared means the freshly detected trade is kept.
        assertTrue(host.run("vtrade cleardynamictrades").contains("Cleared 0 old dynamic trade records."), host.output());
        assertFalse(host.output().contains("[SEVERE]") || host.output().contains("[WARNING]"), host.output());
    }

    @Test
    void badDatabaseSettingsStopTheEnableWithTheirReason() throws Exception {
        // Two invalid configs are started in turn; each must leave the plug-in disabled and print
        // its reason.
        TestServer.wipe();
        TestServer.writeConfig("database:\n  type: mysql\n");
        host = TestServer.start();
        assertFalse(plugin().isEnabled());
        assertTrue(host.output().contains("Invalid database type: mysql"), host.output());
        host.stop();

        TestServer.writeConfig("database:\n  type: postgresql\n  postgresql:\n    host: \"\"\n");
        host = TestServer.start();
        assertFalse(plugin().isEnabled());
        assertTrue(host.output().contains("PostgreSQL host is required"), host.output());
    }
}
