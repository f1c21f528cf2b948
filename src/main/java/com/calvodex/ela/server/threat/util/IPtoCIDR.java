package com.calvodex.ela.server.threat.util;

import java.util.ArrayList;

/**
 * IPv4 addresses as numbers, and address ranges as CIDR blocks.
 */
public final class IPtoCIDR {

    private static final long MAX_IP = 0xFFFFFFFFL;

    private IPtoCIDR() {
    }

    /**
     * The dotted IPv4 address as an unsigned 32-bit number, e.g. "10.0.0.1" gives 167772161.
     *
     * @throws IllegalArgumentException for anything that is not a dotted IPv4 address
     */
    public static long ip2long(String ip) {
        if (ip == null) {
            throw new IllegalArgumentException("No IP address");
        }
        String[] parts = ip.trim().split("\\.", -1);
        if (parts.length != 4) {
            throw new IllegalArgumentException("Not an IPv4 address: " + ip);
        }
        long value = 0;
        for (String part : parts) {
            int octet;
            try {
                octet = Integer.parseInt(part);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Not an IPv4 address: " + ip, e);
            }
            if (octet < 0 || octet > 255 || part.isEmpty()) {
                throw new IllegalArgumentException("Not an IPv4 address: " + ip);
            }
            value = (value << 8) | octet;
        }
        return value;
    }

    /** The dotted form of an unsigned 32-bit address number. */
    public static String long2ip(long ip) {
        if (ip < 0 || ip > MAX_IP) {
            throw new IllegalArgumentException("Not an IPv4 address number: " + ip);
        }
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    /**
     * The fewest CIDR blocks that exactly cover start..end (both included), in address order;
     * e.g. 10.0.0.1 - 10.0.0.6 gives 10.0.0.1/32, 10.0.0.2/31, 10.0.0.4/31, 10.0.0.6/32. The two
     * ends may be given in either order.
     */
    public static ArrayList<String> ipRange2cidr(String startIp, String endIp) {
        long start = ip2long(startIp);
        long end = ip2long(endIp);
        if (start > end) {
            long tmp = start;
            start = end;
            end = tmp;
        }
        ArrayList<String> blocks = new ArrayList<>();
        while (start <= end) {
            // largest block aligned at start
            int size = start == 0 ? 32 : Long.numberOfTrailingZeros(start);
            size = Math.min(size, 32);
            // shrink until it fits in the range
            while (size > 0 && start + (1L << size) - 1 > end) {
                size--;
            }
            blocks.add(long2ip(start) + "/" + (32 - size));
            start += 1L << size;
        }
        return blocks;
    }
}
