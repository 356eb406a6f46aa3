package com.valratro.VillagerTradeManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import host.ConsoleHost;

/**
 * The server folder of the tests is the working directory, as it is for a real server: the
 * shipped config.yml names the SQLite file relative to it.
 */
final class TestServer {

    static final File SERVER_DIR = new File(".").getAbsoluteFile();
    static final File DATA_FOLDER = new File(SERVER_DIR, "plugins/Minecraft-Villager-Trade-Manager");

    private TestServer() {
    }

    /** Removes what an earlier test left, so each test starts on a new server. */
    static void wipe() throws IOException {
        Path plugins = new File(SERVER_DIR, "plugins").toPath();
        if (Files.exists(plugins)) {
            try (Stream<Path> paths = Files.walk(plugins)) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /** Writes the plug-in's config.yml before its first start, in place of the shipped one. */
    static void writeConfig(String yaml) throws IOException {
        DATA_FOLDER.mkdirs();
        Files.writeString(new File(DATA_FOLDER, "config.yml").toPath(), yaml);
    }

    static ConsoleHost start() {
        ConsoleHost host = new ConsoleHost(SERVER_DIR);
        host.start();
        return host;
    }

    /** Starts a new server on a clean folder. */
    static ConsoleHost fresh() throws IOException {
        wipe();
        return start();
    }
}
