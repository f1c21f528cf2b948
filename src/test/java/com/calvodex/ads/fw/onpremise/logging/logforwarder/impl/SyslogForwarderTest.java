/*
 * Sends log entries through SyslogForwarder.sendMessage to a UDP socket bound on loopback, then
 * reads what arrives. The config map gives the host, port, protocol and a severity ceiling. An
 * error entry must arrive as one syslog line. A debug entry must still be accepted by sendMessage
 * but must produce no datagram.
 */
package com.calvodex.ads.fw.onpremise.logging.logforwarder.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Test;

/** Forwarding log entries to a syslog server. */
public class SyslogForwarderTest {

    @Test
    public void entriesUpToTheProfilesSeverityAreSentAsSyslogLines() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port, which is read back with getLocalPort for the
        // config.
        try (DatagramSocket server = new DatagramSocket(0, loopback)) {
            server.setSoTimeout(3000);
            HashMap<String, Object> config = new HashMap<>();
            config.put("HOST", loopback.getHostAddress());
            config.put("PORT", String.valueOf(server.getLocalPort()));
            config.put("protocol", "udp");
            // Entries whose severity number is above 4 are expected to be dropped; debug, sent as
            // 7, is the case checked below.
            config.put("severity", "4");

            HashMap<String, Object> error = new HashMap<>();
            error.put("SEVERITY", "error");
            error.put("HOSTNAME", "dc1");
            error.put("SOURCE", "ADSSP");
            // The line break inside the message is expected to come out as a space, so the entry
            // stays on one syslog line.
            error.put("MESSAGE", "reset\nfailed");
            assertTrue(new SyslogForwarder().sendMessage(error, config));

            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            server.receive(packet);
            String line = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            // The expected prefix follows the syslog priority rule facility*8+severity, here 1*8+3
            // = 11 for an error entry.
            assertTrue(line, line.startsWith("<11>"));
            assertTrue(line, line.contains(" dc1 ADSSP: "));
            assertTrue(line, line.contains("MESSAGE=reset failed"));

            HashMap<String, Object> debug = new HashMap<>();
            debug.put("SEVERITY", "7");
            debug.put("MESSAGE", "noise");
            assertTrue(new SyslogForwarder().sendMessage(debug, config));
            try {
                // A short timeout turns silence into a SocketTimeoutException, which is the
                // outcome the test wants.
                server.setSoTimeout(500);
                server.receive(new DatagramPacket(new byte[2048], 2048));
                assertFalse("a debug entry passed a warning profile", true);
            } catch (SocketTimeoutException expected) {
                // nothing was sent
            }
        }
    }
}
