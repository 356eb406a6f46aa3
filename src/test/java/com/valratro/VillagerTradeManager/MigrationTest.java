/*
 * Drives the vtm migration command between the plug-in's SQLite file and a SupabaseStandIn, then
 * compares table contents on both sides. start() launches the SupabaseStandIn with chosen tables
 * and points the plug-in's database.supabase settings at it; migrate() issues a command and polls
 * the output for a result line. sqliteRows() reads the three TABLES over JDBC, and supabaseRows()
 * reads them through a separate SupabaseDatabaseProvider. Both return sorted row strings with
 * columns in name order, so the two sides compare equal whatever order either returns.
 * commandChecks covers permission, usage and option errors.
 */
package com.valratro.VillagerTradeManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.valratro.VillagerTradeManager.database.DatabaseConfig;
import com.valratro.VillagerTradeManager.database.SupabaseDatabaseProvider;

import host.ConsoleHost;
import host.SupabaseStandIn;

/** J14, J17: /vtm migrates the SQLite data to Supabase (the stand-in) and back. */
class MigrationTest {

    /**
     * Compared on both sides; tests refer to them by index, 0 settings, 1 custom_prices, 2
     * villager_restock_data.
     */
    private static final String[] TABLES = {"settings", "custom_prices", "villager_restock_data"};

    private ConsoleHost host;
    private SupabaseStandIn supabase;

    @AfterEach
    void stop() {
        if (host != null) {
            host.stop();
        }
        if (supabase != null) {
            supabase.stop();
        }
    }

    /** A new server whose database.supabase settings point at a new stand-in with these tables. */
    private void start(String... supabaseTables) throws Exception {
        // The SupabaseStandIn is given only the tables passed in, so a test can leave one out to
        // make a migration fail.
        supabase = new SupabaseStandIn(0, "test-api-key", "test-service-key", supabaseTables);
        supabase.start();
        host = TestServer.fresh();
        host.getPlugin().getConfig().set("database.supabase.url", supabase.getUrl());
        host.getPlugin().getConfig().set("database.supabase.apiKey", "test-api-key");
        host.getPlugin().getConfig().set("database.supabase.serviceKey", "test-service-key");
    }

    /** Runs a migration and returns what was printed until its result. */
    private String migrate(String command) throws InterruptedException {
        // Only output after this offset is searched, so result lines of earlier migrations are not
        // matched.
        int from = host.output().length();
        host.run(command);
        // Polls every 10 ms for up to 6000 tries, about a minute, then fails with the new output
        // if neither result line appeared.
        for (int i = 0; i < 6000; i++) {
            String out = host.output().substring(from);
            if (out.contains("Records migrated:") || out.contains("Migration failed:")) {
                return out;
            }
            Thread.sleep(10);
        }
        // fail always throws; returning it lets the method end without a separate return value.
        return fail("No migration result: " + host.output().substring(from));
    }

    private static List<String> rows(ResultSet rs) throws SQLException {
        List<String> rows = new ArrayList<>();
        while (rs.next()) {
            // A TreeMap orders columns by name, and String.valueOf turns every value into text, so
            // a row prints the same from either database; the rows are then sorted.
            Map<String, String> row = new TreeMap<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                row.put(rs.getMetaData().getColumnName(i), String.valueOf(rs.getObject(i)));
            }
            rows.add(row.toString());
        }
        Collections.sort(rows);
        return rows;
    }

    private static List<List<String>> sqliteRows() throws SQLException {
        File file = new File(TestServer.DATA_FOLDER, "villager_data.db");
        List<List<String>> tables = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file)) {
            for (String table : TABLES) {
                // The table names come from the fixed TABLES array, which is why they are joined
                // into the SQL.
                tables.add(rows(connection.createStatement().executeQuery("SELECT * FROM " + table)));
            }
        }
        return tables;
    }

    /** Settings and restock rows are written asynchronously: waits until the file shows this. */
    private static List<List<String>> awaitSqliteRows(String setting) throws Exception {
        List<List<String>> tables = sqliteRows();
        // Waits up to 500 tries of 10 ms until the settings text contains the given key and value
        // and the restock table has a row.
        for (int i = 0; i < 500 && !(tables.get(0).toString().contains(setting) && !tables.get(2).isEmpty()); i++) {
            Thread.sleep(10);
            tables = sqliteRows();
        }
        return tables;
    }

    private List<List<String>> supabaseRows() throws Exception {
        // A separate provider built from the same config section reads the SupabaseStandIn
        // directly, apart from the migration; get() yields each result set, and the provider is
        // closed afterwards.
        SupabaseDatabaseProvider provider = new SupabaseDatabaseProvider(new DatabaseConfig.SupabaseConfig(
                host.getPlugin().getConfig().getConfigurationSection("database.supabase")));
        List<List<String>> tables = new ArrayList<>();
        for (String table : TABLES) {
            tables.add(rows(provider.executeQuery(table, null).get()));
        }
        provider.close();
        return tables;
    }

    @Test
    void migratesEveryRowToSupabaseAndBack() throws Exception {
        // Puts rows in all three tables: two custom prices, the disabled setting, and restock data
        // from restocking a new farmer.
        start(TABLES);
        host.run("vtrade setprice efficiency 1 20");
        host.run("vtrade setprice armorer diamond_leggings 30");
        host.run("vtrade off");
        host.run("summon villager farmer");
        host.run("vtrade restock");
        List<List<String>> before = awaitSqliteRows("key=trade_management_enabled, value=false");
        assertTrue(before.stream().noneMatch(List::isEmpty), before.toString());
        // The total row count over the three tables, which each full migration must report.
        int count = before.stream().mapToInt(List::size).sum();

        // The first run is cancelled; a second start while it is still ending is refused, and the
        // cancelled run then reports its own failure.
        host.run("vtm migrate sqlite supabase");
        assertTrue(host.run("vtm cancel").contains("Migration cancelled successfully."));
        assertTrue(migrate("vtm migrate sqlite supabase").contains("Migration failed: Migration already in progress"));
        assertTrue(host.awaitOutput("Migration failed: Migration cancelled by user", 10000));
        // The third attempt completes, after which Supabase must hold exactly the rows read from
        // SQLite.
        String out = migrate("vtm migrate sqlite supabase");
        assertTrue(out.contains("Records migrated: " + count), out);
        assertEquals(before, supabaseRows());

        // Migrating back with --no-clear ends with the restore message; the new price and
        // re-enabling then make SQLite differ from the Supabase copy.
        assertTrue(migrate("vtm migrate supabase sqlite --no-clear").contains("SQLite database restored from backup successfully"));
        host.run("vtrade on");
        host.run("vtrade setprice efficiency 1 25");
        assertTrue(awaitSqliteRows("key=trade_management_enabled, value=true").get(1).toString().contains("price=25"));
        // A dry run reports 0 records and must leave the price of 25 in place.
        assertTrue(migrate("vtm migrate supabase sqlite --dry-run").contains("Records migrated: 0"));
        assertTrue(sqliteRows().get(1).toString().contains("price=25"));
        // A real migration back replaces the changed rows, so SQLite again matches the rows taken
        // before the first migration.
        out = migrate("vtm migrate supabase sqlite");
        assertTrue(out.contains("Records migrated: " + count), out);
        assertEquals(before, sqliteRows());
    }

    @Test
    void failedTargetIsReportedAndTheTargetRolledBack() throws Exception {
        // custom_prices is left out, so that table fails; a Supabase rollback must be requested
        // and SQLite, the source here, not restored.
        start("settings", "villager_restock_data");
        host.run("vtrade setprice efficiency 1 20");
        String out = migrate("vtm migrate sqlite supabase");
        assertTrue(out.contains("Migration failed: Failed to migrate table 'custom_prices'"), out);
        assertTrue(out.contains("Supabase rollback requested") && !out.contains("SQLite database restored"), out);

        supabase.stop();
        out = migrate("vtm migrate sqlite supabase");
        assertTrue(out.contains("Migration failed: Database connection validation failed"), out);
    }

    @Test
    void commandChecks() throws Exception {
        host = TestServer.fresh();
        host.run("join alex");
        String out = host.run("as alex vtm help");
        assertTrue(out.contains("permission") && !out.contains("Migration Commands"), out);
        assertTrue(host.run("vtm migrate sqlite").contains("Usage: /vtm migrate <source> <target> [options]"));
        assertTrue(host.run("vtm migrate sqlite mysql").contains("Invalid database type"));
        // A batch size of 50000 is echoed as 10000, and the equal source and target are then
        // rejected.
        out = host.run("vtm migrate sqlite sqlite --batch-size=50000");
        assertTrue(out.contains("batchSize=10000") && out.contains("Source and target databases must be different"), out);
        assertTrue(host.run("vtm status").contains("No migration is currently in progress."));
        assertTrue(host.run("vtm cancel").contains("No migration is currently in progress."));
        assertTrue(host.run("vtm rollback").contains("Rollback functionality is not yet implemented."));
        assertTrue(host.run("vtm help").contains("VillagerTradeManager Migration Commands:"));
    }
}
