package com.calvodex.idmf.fw.util;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Matches one address (IPv4 or IPv6) against the patterns of a conditional-access rule: a plain
 * address, a wildcard address (192.168.1.*), a network in CIDR form (10.0.0.0/8) or a host name,
 * and against ranges given by their first and last address.
 */
public class IPAddressMatcher {

    private static final Logger LOGGER = Logger.getLogger(IPAddressMatcher.class.getName());

    private final InetAddress address;

    private IPAddressMatcher(InetAddress address) {
        this.address = address;
    }

    public static IPAddressMatcher getMatcherByAddress(InetAddress address) {
        return new IPAddressMatcher(address);
    }

    public static IPAddressMatcher getMatcherByName(String host) throws UnknownHostException {
        return new IPAddressMatcher(InetAddress.getByName(host));
    }

    /** True when any of the patterns takes in the address; blank patterns are skipped. */
    public boolean matches(String[] patterns) {
        if (patterns == null || address == null) {
            return false;
        }
        for (String pattern : patterns) {
            String trimmed = pattern == null ? "" : pattern.trim();
            if (!trimmed.isEmpty() && matches(trimmed)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(String pattern) {
        try {
            if (pattern.contains("*")) {
                String regex = pattern.replace(".", "\\.").replace("*", "[0-9a-fA-F]+");
                return address.getHostAddress().matches(regex);
            }
            int slash = pattern.indexOf('/');
            if (slash > 0) {
                byte[] network = InetAddress.getByName(pattern.substring(0, slash)).getAddress();
                byte[] own = address.getAddress();
                int prefix = Integer.parseInt(pattern.substring(slash + 1).trim());
                if (network.length != own.length || prefix < 0 || prefix > own.length * 8) {
                    return false;
                }
                for (int bit = 0; bit < prefix; bit++) {
                    int mask = 0x80 >> (bit % 8);
                    if ((network[bit / 8] & mask) != (own[bit / 8] & mask)) {
                        return false;
                    }
                }
                return true;
            }
            for (InetAddress candidate : InetAddress.getAllByName(pattern)) {
                if (candidate.equals(address)) {
                    return true;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Pattern " + pattern + " not usable", e);
        }
        return false;
    }

    /** True when the address lies between the first and last address of the range, both included. */
    public boolean matchesIPRange(String rangeStart, String rangeEnd) {
        try {
            byte[] start = InetAddress.getByName(rangeStart.trim()).getAddress();
            byte[] end = InetAddress.getByName(rangeEnd.trim()).getAddress();
            byte[] own = address.getAddress();
            if (start.length != own.length || end.length != own.length) {
                return false;
            }
            BigInteger value = new BigInteger(1, own);
            return value.compareTo(new BigInteger(1, start)) >= 0 && value.compareTo(new BigInteger(1, end)) <= 0;
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Range " + rangeStart + "-" + rangeEnd + " not usable", e);
            return false;
        }
    }
}
