/*
 * Runs one SQL Server Browser broadcast and records the instances that answer. startDiscovery
 * marks SQL_Discovery as 1 in SystemConfigurations. browse sends a single request and gathers
 * replies for up to five seconds, and parse turns each reply into SQLServerProperties. Each result
 * is stored unless the run has been stopped. However the run ends, the finally block marks the
 * state 2, sets completed and fires the callback when parameters exist.
 */
package com.zoho.za.ela.api.handlers.appmgmt.sqlserver.discovery;

import com.calvodex.itsf.common.discovery.BaseDiscoveryImpl;
import com.calvodex.itsf.common.discovery.DiscoveryParameters;
import com.calvodex.itsf.common.util.ITSFCommonUtil;
import com.zoho.za.ela.api.handlers.appmgmt.sqlserver.config.SQLServerInstanceConfig;
import com.zoho.za.ela.api.handlers.appmgmt.sqlserver.utils.SQLServerProperties;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds the SQL Server instances of the network through the SQL Server Browser service (UDP
 * 1434, broadcast request) and stores each as an instance without credentials, to be completed
 * by the user.
 */
public class SQLDiscovery extends BaseDiscoveryImpl {

    private static final Logger LOGGER = Logger.getLogger(SQLDiscovery.class.getName());

    private static final int BROWSER_PORT = 1434;
    private static final byte BROADCAST_REQUEST = 0x02;
    private static final int WAIT_MILLIS = 5000;

    /**
     * Written by the discovery thread and read through isCompleted by other threads; volatile
     * makes the change visible without locking.
     */
    private volatile boolean completed = false;

    public SQLDiscovery(DiscoveryParameters parameters) {
        super(parameters);
    }

    public boolean justifyParameters() {
        // Every parameter set is accepted.
        return true;
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

    public void startDiscovery() {
        ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations", "SQL_Discovery", "1", true);
        try {
            for (SQLServerProperties instance : browse()) {
                // All replies are gathered before this check, so a stop only skips storing the
                // remaining instances.
                if (isStopped) {
                    break;
                }
                LOGGER.log(Level.INFO, "SQL Server instance {0}\\{1} found", new Object[]{instance.getHostname(), instance.getInstance()});
                SQLServerInstanceConfig.addInstanceToDB(instance);
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "SQL Server discovery failed", e);
        } finally {
            // Runs on success, on a stop and on an IOException alike, so the status moves to 2
            // however the browse ends.
            completed = true;
            ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations", "SQL_Discovery", "2", true);
            if (parameters != null) {
                checkCallBack();
            }
        }
    }

    private List<SQLServerProperties> browse() throws IOException {
        List<SQLServerProperties> instances = new ArrayList<>();
        // The socket binds to any free local port, and try-with-resources closes it on every path.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.setSoTimeout(WAIT_MILLIS);
            socket.send(new DatagramPacket(new byte[]{BROADCAST_REQUEST}, 1, InetAddress.getByName("255.255.255.255"), BROWSER_PORT));
            // 65535 bytes covers the largest UDP payload. The buffer is reused because each reply
            // is parsed before the next receive.
            byte[] buf = new byte[65535];
            long end = System.currentTimeMillis() + WAIT_MILLIS;
            // Each receive waits at most five seconds, and the first silent wait ends collection
            // even if the window is not over.
            while (System.currentTimeMillis() < end) {
                DatagramPacket reply = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    break;
                }
                // A reply is 0x05, a two-byte length, then "key;value;" pairs, one instance
                // ending in ";;".
                if (reply.getLength() > 3 && buf[0] == 0x05) {
                    // Decodes from byte 3 to the end of this datagram only, so bytes left over
                    // from a longer earlier reply are ignored.
                    parse(new String(buf, 3, reply.getLength() - 3, StandardCharsets.US_ASCII), instances);
                }
            }
        }
        return instances;
    }

    static void parse(String reply, List<SQLServerProperties> instances) {
        for (String server : reply.split(";;")) {
            String[] parts = server.split(";");
            String host = null;
            String instance = null;
            int port = -1;
            // Walks the parts as key;value pairs. An odd part left over at the end is skipped.
            for (int i = 0; i + 1 < parts.length; i += 2) {
                if ("ServerName".equalsIgnoreCase(parts[i])) {
                    host = parts[i + 1];
                } else if ("InstanceName".equalsIgnoreCase(parts[i])) {
                    instance = parts[i + 1];
                } else if ("tcp".equalsIgnoreCase(parts[i])) {
                    // Keys are matched ignoring case, and only the tcp port is kept.
                    port = Integer.parseInt(parts[i + 1]);
                }
            }
            // Entries that lack a server name or a tcp port are dropped. E.g.
            // ServerName;HOST1;InstanceName;MAIN;tcp;1433 gives host HOST1, port 1433 and instance
            // MAIN.
            if (host != null && port > 0) {
                instances.add(new SQLServerProperties(host, port, -1, null, null, instance, false, null));
            }
        }
    }
}
