package com.valratro.VillagerTradeManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.SQLException;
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

    private ConsoleHost host;

    @AfterEach
    void stop() {
        if (host != null) {
            host.stop();
        }
    }

    private VillagerTradeManager plugin() {
        return (VillagerTradeManager) host.getPlugin();
    }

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
        int tables = plugin().getDatabaseService().executeQuery(
                "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name IN (?, ?, ?, ?, ?, ?, ?)",
                rs -> rs.next() ? rs.getInt(1) : 0, "countTables",
                "schema_version", "settings", "custom_prices", "dynamic_trades", "player_reputation",
                "villager_trade_stock", "wandering_trader_trades");
        assertEquals(7, tables);

        assertTrue(host.run("vtrade off").contains("deactivated"));
        host.stop();
        host = TestServer.start();
        assertTrue(host.run("vtrade status").contains("currently: Inactive"), host.output());
    }

    @Test
    void failedStatementsNameTheirOperationAndTransactionsRollBack() throws Exception {
        host = TestServer.fresh();
        DatabaseService db = plugin().getDatabaseService();
        DatabaseException bad = assertThrows(DatabaseException.class,
                () -> db.executeQuery("SELEC nothing", rs -> null, "brokenQuery"));
        assertTrue(bad.getMessage().contains("[Operation: brokenQuery]"), bad.getMessage());

        DatabaseException failed = assertThrows(DatabaseException.class, () -> db.executeInTransaction(conn -> {
            conn.createStatement().executeUpdate("INSERT INTO settings (key, value) VALUES ('half_done', 'x')");
            throw new SQLException("second step failed");
        }, "halfDone"));
        assertTrue(failed.getMessage().contains("[Operation: halfDone]"), failed.getMessage());
        Boolean kept = db.executeQuery("SELECT 1 FROM settings WHERE key = ?", rs -> rs.next(), "find", "half_done");
        assertFalse(kept);
    }

    /** The update path's setter reads the score itself: a query inside an update must not block. */
    @Test
    void reputationQueryReturnsTheBoundPlayersRow() throws Exception {
        host = TestServer.fresh();
        UUID alice = UUID.randomUUID();
        UUID bob = UUID.randomUUID();
        var reputation = plugin().getReputationService();
        reputation.addReputationPoints(alice, 25);
        reputation.addReputationPoints(bob, -40);
        reputation.addReputationPoints(alice, 10);
        assertEquals(35, await(35, () -> reputation.getPlayerReputation(alice)));
        assertEquals(-40, reputation.getPlayerReputation(bob));
    }

    @Test
    void startsOnPostgreSQLAndReadsBackASetting() throws Exception {
        TestServer.wipe();
        TestServer.writeConfig("database:\n  type: postgresql\n  postgresql:\n    host: 127.0.0.1\n"
                + "    port: 5432\n    database: test\n    username: postgres\n    password: \"\"\n");
        host = TestServer.start();
        assertTrue(plugin().isEnabled(), host.output());
        assertTrue(plugin().getDatabaseManager().isConnected());
        assertEquals(DatabaseType.POSTGRESQL, plugin().getDatabaseManager().getDatabaseType());

        DatabaseService db = plugin().getDatabaseService();
        db.executeUpdate("DELETE FROM settings WHERE key = ?", pstmt -> pstmt.setString(1, "pg_check"), "clear");
        db.executeUpdate("INSERT INTO settings (key, value) VALUES (?, ?)", pstmt -> {
            pstmt.setString(1, "pg_check");
            pstmt.setString(2, "true");
        }, "write");
        assertTrue(plugin().getSettingsService().getBooleanSetting("pg_check"));
    }

    @Test
    void badDatabaseSettingsStopTheEnableWithTheirReason() throws Exception {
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
