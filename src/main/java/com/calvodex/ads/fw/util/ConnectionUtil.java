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
    public static List<String> getAllLocalIPAddress() throws SocketException {
        List<String> addresses = new ArrayList<String>();
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (networkInterface.isUp()) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    addresses.add(address.getHostAddress());
                }
            }
        }
        return addresses;
    }
}
