package com.calvodex.ela.server.threat.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An IPv4 subnet given in CIDR notation ("192.168.0.0/24") or as address and mask.
 * <p>
 * Addresses are handled as unsigned 32-bit numbers in a long. The low and high addresses are the
 * first and last usable host; with {@link #setInclusiveHostCount(boolean)} true they are the
 * network and broadcast addresses themselves. A /31 or /32 block has no separate network and
 * broadcast address, so its low and high addresses are always its bounds.
 */
public class SubnetUtils {

    private static final Pattern CIDR = Pattern.compile("^\\s*(\\d{1,3}(?:\\.\\d{1,3}){3})\\s*/\\s*(\\d{1,2})\\s*$");
    private static final long ALL = 0xFFFFFFFFL;

    private final long address;
    private final long netmask;
    private final long network;
    private final long broadcast;
    private boolean inclusiveHostCount = false;

    /**
     * @param cidrNotation e.g. "10.1.2.3/16"
     * @throws IllegalArgumentException when it is not IPv4 CIDR notation
     */
    public SubnetUtils(String cidrNotation) {
        Matcher matcher = CIDR.matcher(cidrNotation == null ? "" : cidrNotation);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Could not parse [" + cidrNotation + "]");
        }
        int bits = Integer.parseInt(matcher.group(2));
        if (bits > 32) {
            throw new IllegalArgumentException("Prefix length out of range: " + cidrNotation);
        }
        this.address = IPtoCIDR.ip2long(matcher.group(1));
        this.netmask = bits == 0 ? 0L : (ALL << (32 - bits)) & ALL;
        this.network = address & netmask;
        this.broadcast = network | (~netmask & ALL);
    }

    /** True to count the network and broadcast addresses as hosts. */
    public void setInclusiveHostCount(boolean inclusiveHostCount) {
        this.inclusiveHostCount = inclusiveHostCount;
    }

    public SubnetInfo getInfo() {
        return new SubnetInfo();
    }

    /** The dotted address as a number (see {@link IPtoCIDR#ip2long}). */
    public long toInteger(String address) {
        return IPtoCIDR.ip2long(address);
    }

    /** Facts about the subnet. */
    public final class SubnetInfo {

        private SubnetInfo() {
        }

        private boolean hasHostRange() {
            return !inclusiveHostCount && broadcast - network > 1;
        }

        private long low() {
            return hasHostRange() ? network + 1 : network;
        }

        private long high() {
            return hasHostRange() ? broadcast - 1 : broadcast;
        }

        public String getNetworkAddress() {
            return IPtoCIDR.long2ip(network);
        }

        public String getBroadcastAddress() {
            return IPtoCIDR.long2ip(broadcast);
        }

        public String getLowAddress() {
            return IPtoCIDR.long2ip(low());
        }

        public String getHighAddress() {
            return IPtoCIDR.long2ip(high());
        }

        public long asInteger(String address) {
            return IPtoCIDR.ip2long(address);
        }
    }
}
