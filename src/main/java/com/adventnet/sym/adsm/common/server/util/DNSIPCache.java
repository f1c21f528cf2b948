package com.adventnet.sym.adsm.common.server.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Addresses of computers by name, resolved through DNS and kept once found.
 */
public class DNSIPCache {

    private static final DNSIPCache INSTANCE = new DNSIPCache();
    private final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<String, String>();

    public static DNSIPCache getInstance() {
        return INSTANCE;
    }

    /** The address of the computer, resolved now; null when DNS does not know it. */
    public String getIP(String computerName) {
        if (computerName == null) {
            return null;
        }
        try {
            String ip = InetAddress.getByName(computerName).getHostAddress();
            cache.put(computerName.toLowerCase(), ip);
            return ip;
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /** The address found before, else resolved now. */
    public String getIPFromCache(String computerName) {
        String ip = computerName == null ? null : cache.get(computerName.toLowerCase());
        return ip != null ? ip : getIP(computerName);
    }
}
