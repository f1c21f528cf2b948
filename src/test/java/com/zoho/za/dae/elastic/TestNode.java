package com.zoho.za.dae.elastic;

import com.zoho.za.dae.utils.DAEUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;

/**
 * Runs the search node of the tests under a temporary server home, on loopback ports, with
 * synchronous bulk requests so that a flush has indexed what it sent. The threat settings of the
 * server home (the log fields checked against the threat feeds) are taken along, as the record
 * pipeline reads them from the home that is set when it first checks a record.
 */
public final class TestNode {

    private static Path home = null;
    private static String savedHome = null;

    private TestNode() {
    }

    public static synchronized void start() throws IOException {
        if (home == null) {
            home = Files.createTempDirectory("dae-test");
            Files.createDirectories(home.resolve("conf/dae"));
            Files.write(home.resolve("conf/dae/dae.properties"), ("node.transport.local.port=19300-19400\n"
                    + "node.http.local.port=19200-19300\nbulk.concurrent_requests=0\ncluster.name=test-" + System.nanoTime() + "\n").getBytes(StandardCharsets.UTF_8));
            final File folder = home.toFile();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(folder)));
        }
        savedHome = System.getProperty("server.home");
        Path threatSettings = Paths.get("conf", "EventLogAnalyzer", "threat", "threatstore.properties");
        if (savedHome != null && Files.isRegularFile(Paths.get(savedHome).resolve(threatSettings))) {
            Files.createDirectories(home.resolve(threatSettings).getParent());
            Files.copy(Paths.get(savedHome).resolve(threatSettings), home.resolve(threatSettings), StandardCopyOption.REPLACE_EXISTING);
        }
        System.setProperty("server.home", home.toString());
        DAEUtils.reloadVariables();
        Node.startNode();
    }

    /**
     * Makes what was indexed searchable.
     */
    public static void refresh() {
        LogIndexer.flush();
        Node.getClient().admin().indices().prepareRefresh().get();
    }

    public static synchronized void stop() {
        Node.stopNode();
        if (savedHome != null) {
            System.setProperty("server.home", savedHome);
        }
        DAEUtils.reloadVariables();
    }
}
