/*
 * Gathers every address, IPv4 and IPv6 alike, of each network interface that reports itself up, in
 * the order the platform lists the interfaces.
 */
package com.calvodex.ads.fw.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The addresses of this machine.
 */
public class ConnectionUtil {

    /**
     * The addresses of all network interfaces that are up, loopback included.
     */
    public static List<InetAddress> getAllLocalIPAddress() throws SocketException {
        List<InetAddress> addresses = new ArrayList<InetAddress>();
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // Addresses of interfaces that are down are left out. A SocketException from isUp
            // propagates to the caller.
            if (networkInterface.isUp()) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    addresses.add(address);
                }
            }
        }
        return addresses;
    }
}
