/*
 * Keeps at most one Elasticsearch child process per server in a static field, and both public
 * methods synchronize on the class. Start checks first for its own live process, then for any node
 * answering HTTP on the configured port, and launches the platform's start script only when
 * neither is found. Stop acts only on the process it holds.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;

/**
 * Starts and stops the framework's own Elasticsearch node (${server.home}/elasticsearch) as a child
 * process of the server.
 */
public class ESHandler {

    private static final Logger LOGGER = Logger.getLogger(ESHandler.class.getName());

    /**
     * Null until a node is started here, and reset to null once that process is found dead.
     */
    private static Process esProcess;

    /**
     * Starts the node unless it is already running (started here or answering on its port).
     */
    public static synchronized void startESNode() throws Exception {
        if (esProcess != null && esProcess.isAlive()) {
            LOGGER.log(Level.INFO, "Elasticsearch node already started");
            return;
        }
        // A node started outside this server is left running and esProcess stays null, so
        // stopElasticsearch will not stop it.
        if (isNodeReachable()) {
            LOGGER.log(Level.INFO, "Elasticsearch node already running on port {0}", ESUtils.getHttpPort());
            return;
        }
        File home = ESUtils.getESHome();
        boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
        File executable = new File(home, "bin" + File.separator + (windows ? "elasticsearch.bat" : "elasticsearch"));
        if (!executable.isFile()) {
            throw new IllegalStateException("Elasticsearch is not installed at " + home.getAbsolutePath());
        }
        // On Windows, the batch script is run through cmd.exe /c.
        ProcessBuilder builder = windows ? new ProcessBuilder("cmd.exe", "/c", executable.getAbsolutePath()) : new ProcessBuilder(executable.getAbsolutePath());
        builder.directory(home);
        File logDir = new File(System.getProperty("server.home", "."), "logs");
        logDir.mkdirs();
        builder.redirectErrorStream(true);
        // Output and errors are appended to one console log under server.home/logs. Redirecting
        // them also stops the child from blocking on a full output pipe.
        builder.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(logDir, "elasticsearch-console.log")));
        esProcess = builder.start();
        LOGGER.log(Level.INFO, "Elasticsearch node {0} started", ESUtils.getMasterNodeName());
    }

    /**
     * Stops the node started by this server. With force the process is killed when it has not
     * stopped within 30 seconds.
     */
    public static synchronized void stopElasticsearch(boolean force) throws Exception {
        if (esProcess == null || !esProcess.isAlive()) {
            LOGGER.log(Level.INFO, "No Elasticsearch node started by this server to stop");
            esProcess = null;
            return;
        }
        esProcess.destroy();
        // destroy asks for a normal stop. Without force, a process still running after 30 seconds
        // stays in esProcess, so a later call can try again.
        if (!esProcess.waitFor(30, TimeUnit.SECONDS) && force) {
            esProcess.destroyForcibly();
            esProcess.waitFor(10, TimeUnit.SECONDS);
        }
        LOGGER.log(Level.INFO, "Elasticsearch node stopped: {0}", !esProcess.isAlive());
        if (!esProcess.isAlive()) {
            esProcess = null;
        }
    }

    static boolean isNodeReachable() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + ESUtils.getHttpPort() + "/").openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            int code = connection.getResponseCode();
            connection.disconnect();
            // Any HTTP status, even an error, counts as reachable. Connection failures and the
            // 2-second timeouts give false.
            return code > 0;
        } catch (Exception e) {
            return false;
        }
    }
}
