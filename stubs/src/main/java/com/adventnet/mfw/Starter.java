/* Stand-in for the platform's launcher: sets the home properties, starts the listed services in order, stops them in reverse order on a shutdown command. */
package com.adventnet.mfw;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.WritableDataObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class Starter {

    private static final Logger LOGGER = Logger.getLogger(Starter.class.getName());

    /** Started services by name, in start order. */
    private static final Map<String, Service> SERVICES = Collections.synchronizedMap(new LinkedHashMap<String, Service>());

    private static DiskSpaceMonitor diskSpaceMonitor;

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && System.getProperty("server.home") == null) {
            System.setProperty("server.home", args[0]);
        }
        loadSystemProperties();
        if (!checkShutdownListenerPort()) {
            ConsoleOut.println("Server seems to be running already.");
            System.exit(1);
        }
        initializeDiskSpaceMonitor();
        Runtime.getRuntime().addShutdownHook(new Thread(Starter::stopServices, "StopServices"));
        File serviceList = new File(System.getProperty("server.home"), "conf" + File.separator + "services.conf");
        try (InputStream list = new FileInputStream(serviceList)) {
            startServices(new InputStreamReader(list, StandardCharsets.UTF_8));
        }
        ConsoleOut.println("Server started.");
        awaitShutdown();
        stopServices();
        shutDownDiskSpaceMonitor();
        System.exit(0);
    }

    /**
     * Sets server.home (from the HOME_DIR environment variable, else the working directory) and
     * server.dir when they are not given, then adds each entry of
     * ${server.home}/conf/system_properties.conf that is not already set.
     */
    public static void loadSystemProperties() throws IOException {
        String home = System.getProperty("server.home");
        if (home == null) {
            home = System.getenv("HOME_DIR") != null ? System.getenv("HOME_DIR") : ".";
        }
        home = new File(home).getCanonicalPath();
        System.setProperty("server.home", home);
        if (System.getProperty("server.dir") == null) {
            System.setProperty("server.dir", home);
        }
        File file = new File(home, "conf" + File.separator + "system_properties.conf");
        if (file.isFile()) {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
            for (String name : props.stringPropertyNames()) {
                if (System.getProperty(name) == null) {
                    System.setProperty(name, props.getProperty(name).trim());
                }
            }
        }
    }

    /**
     * Reads "name=class" lines ('#' starts a comment) and, in that order, creates each service,
     * calls create and start, and registers it under its name. A service whose class is not in
     * the build, or whose create or start fails, is logged and left out; the others still start.
     */
    public static void startServices(Reader serviceList) throws IOException {
        BufferedReader reader = new BufferedReader(serviceList);
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.isEmpty() || line.startsWith("#") || eq < 0) {
                continue;
            }
            String name = line.substring(0, eq).trim();
            String className = line.substring(eq + 1).trim();
            try {
                Service service = (Service) Class.forName(className).getDeclaredConstructor().newInstance();
                LOGGER.log(Level.INFO, "Starting service {0} ({1})", new Object[]{name, className});
                service.create(new WritableDataObject());
                service.start();
                SERVICES.put(name, service);
            } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, "Service " + name + " (" + className + ") did not start", e);
            }
        }
    }

    /** Calls stop and then destroy on each started service, the last started first. */
    public static void stopServices() {
        List<Map.Entry<String, Service>> started;
        synchronized (SERVICES) {
            started = new ArrayList<Map.Entry<String, Service>>(SERVICES.entrySet());
            SERVICES.clear();
        }
        Collections.reverse(started);
        for (Map.Entry<String, Service> entry : started) {
            try {
                entry.getValue().stop();
                entry.getValue().destroy();
            } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, "Service " + entry.getKey() + " did not stop cleanly", e);
            }
        }
    }

    public static Service getService(String name) {
        return SERVICES.get(name);
    }

    /**
     * True when the shutdown port of conf/server.xml (the Server element's port, 8005 by default)
     * is free on this machine, that is when no server is running.
     */
    public static boolean checkShutdownListenerPort() {
        int port = getShutdownPort();
        if (port < 0) {
            return true;
        }
        try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Server-wide tools that expect a running platform call this; the monitor logs a warning when
     * the disk holding server.home runs low (below the diskspace.threshold.mb property, 100 MB by
     * default).
     */
    public static synchronized void initializeDiskSpaceMonitor() {
        if (diskSpaceMonitor == null) {
            diskSpaceMonitor = new DiskSpaceMonitor();
            diskSpaceMonitor.start();
        }
    }

    public static synchronized void shutDownDiskSpaceMonitor() {
        if (diskSpaceMonitor != null) {
            diskSpaceMonitor.interrupt();
            diskSpaceMonitor = null;
        }
    }

    public static ServerInterface getNewServerClassInstance() {
        return new ServerInterface() {
            @Override
            public int restoreDB(String backupFile, String password) throws Exception {
                return RestoreDB.restore(backupFile, password);
            }
        };
    }

    /** Root element of ${server.home}/conf/server.xml, or null when there is none. */
    public static Element getServerXml() {
        File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "server.xml");
        if (!file.isFile()) {
            return null;
        }
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read " + file, e);
            return null;
        }
    }

    static int getShutdownPort() {
        Element server = getServerXml();
        String port = server == null ? "" : server.getAttribute("port");
        return port.isEmpty() ? 8005 : Integer.parseInt(port);
    }

    static String getShutdownCommand() {
        Element server = getServerXml();
        String command = server == null ? "" : server.getAttribute("shutdown");
        return command.isEmpty() ? "SHUTDOWN" : command;
    }

    /** Waits on the loopback shutdown port until a client sends the shutdown command. */
    private static void awaitShutdown() throws IOException {
        int port = getShutdownPort();
        if (port < 0) {
            try {
                Thread.currentThread().join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return;
        }
        String command = getShutdownCommand();
        try (ServerSocket listener = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            while (true) {
                try (Socket client = listener.accept()) {
                    client.setSoTimeout(10000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                    if (command.equals(in.readLine())) {
                        LOGGER.info("Shutdown command received");
                        return;
                    }
                } catch (IOException e) {
                    LOGGER.log(Level.FINE, "Ignored a bad shutdown request", e);
                }
            }
        }
    }

    private static final class DiskSpaceMonitor extends Thread {

        private DiskSpaceMonitor() {
            super("DiskSpaceMonitor");
            setDaemon(true);
        }

        @Override
        public void run() {
            long thresholdMb = Long.getLong("diskspace.threshold.mb", 100L);
            File home = new File(System.getProperty("server.home", "."));
            while (!isInterrupted()) {
                long freeMb = home.getUsableSpace() / (1024 * 1024);
                if (freeMb < thresholdMb) {
                    LOGGER.log(Level.WARNING, "Only {0} MB free on the disk of {1}", new Object[]{freeMb, home});
                }
                try {
                    Thread.sleep(60000L);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
