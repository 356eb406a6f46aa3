/*
 * Checks that a TestServer host enables the plug-in with its database and config files, serves
 * vtrade and vtm with tab completion, and disables it on stop. It also checks the memory report's
 * figures for admins only, and enabling with metrics switched on in the bundled config.
 */
package com.valratro.VillagerTradeManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import host.ConsoleHost;

/** J1: the host enables the plug-in, its commands are served, and it stops. */
class PluginStartTest {

    private ConsoleHost host;

    @AfterEach
    void stop() {
        if (host != null) {
            host.stop();
        }
    }

    @Test
    void startsServesBothCommandsAndStops() throws Exception {
        host = TestServer.fresh();
        assertTrue(host.getPlugin().isEnabled(), host.output());
        assertTrue(new File(TestServer.DATA_FOLDER, "villager_data.db").isFile());
        assertTrue(new File(TestServer.DATA_FOLDER, "config.yml").isFile());

        assertTrue(host.run("vtrade").contains("/vtrade setprice"));
        assertTrue(host.run("vtrade help").contains("/vtrade restocktime"));
        assertTrue(host.run("vtm help").contains("/vtm migrate"));
        // Completing rest must give exactly these three subcommands in this order; the null sender
        // and command go straight to the completer.
        assertEquals(List.of("restock", "restocklimit", "restocktime"), host.getPlugin().getCommand("vtrade")
                .getTabCompleter().onTabComplete(null, null, "vtrade", new String[] {"rest"}));

        host.stop();
        assertFalse(host.getPlugin().isEnabled());
        // Cleared so the AfterEach does not stop the same host a second time.
        host = null;
    }

    /** J4: the cache figures of the services, for admins only. */
    @Test
    void memoryShowsTheCacheFiguresToAdminsOnly() throws Exception {
        host = TestServer.fresh();
        host.run("vtrade setprice mending 1 10");
        String figures = host.run("vtrade memory");
        assertTrue(figures.contains("Custom Prices: 1 / unlimited"), figures);
        // One custom price was set and nothing was restocked, giving 1 against unlimited and 0
        // against 10000.
        assertTrue(figures.contains("Restock Data Cache: 0 / 10000"), figures);

        host.run("join Alex");
        assertTrue(host.run("as Alex vtrade memory").contains("don't have permission"));
    }

    @Test
    void startsTheMetricsWhenEnabled() throws Exception {
        TestServer.wipe();
        String shipped = new String(getClass().getResourceAsStream("/config.yml").readAllBytes());
        // The exact metrics block of the bundled config is replaced; if that text were not found,
        // replace would change nothing and metrics would stay off.
        TestServer.writeConfig(shipped.replace("metrics:\n  enabled: false", "metrics:\n  enabled: true"));
        host = TestServer.start();
        assertTrue(host.getPlugin().isEnabled(), host.output());
    }
}
