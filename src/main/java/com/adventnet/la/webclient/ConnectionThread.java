/*
 * Probes a URL on a daemon thread that the constructor starts. run records whether the HTTP status
 * was between 200 and 399, then marks the check complete. A caller polls isActionComplete before
 * it reads the status.
 */
package com.adventnet.la.webclient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks, on a thread of its own started at once, whether a web server answers a URL.
 */
public class ConnectionThread extends Thread {

    private static final Logger LOGGER = Logger.getLogger(ConnectionThread.class.getName());

    private final String url;
    /**
     * Both flags are volatile so the polling thread sees what run writes. actionComplete is set in
     * finally, so it also turns true after a failure, with serverStatus left false.
     */
    private volatile boolean actionComplete = false;
    private volatile boolean serverStatus = false;

    public ConnectionThread(String protocol, String host, int port, String path) {
        super("ConnectionThread");
        this.url = protocol + "://" + host + ":" + port + path;
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read may each take up to three seconds, which bounds how long the probe
            // can hang.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            int code = connection.getResponseCode();
            serverStatus = code >= 200 && code < 400;
            connection.disconnect();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "{0} is not reachable: {1}", new Object[]{url, e.getMessage()});
        } finally {
            actionComplete = true;
        }
    }

    public boolean isActionComplete() {
        return actionComplete;
    }

    /**
     * True when the server answered with a success or redirect status.
     */
    public boolean getServerStatusFromConnectionThread() {
        return serverStatus;
    }
}
