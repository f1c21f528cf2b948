/*
 * Checks how IPAddressMatcher matches one address against the patterns of a rule and against an
 * inclusive start-to-end range. A matcher is made for the address under test. matches returns true
 * when at least one entry of the pattern array fits it.
 */
package com.calvodex.idmf.fw.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.Test;

/** The address rules of conditional access: trusted IPs, networks, wildcards and ranges. */
public class IPAddressMatcherTest {

    private static IPAddressMatcher matcher(String address) throws Exception {
        // For an address literal, getByName only parses the text and does no name lookup.
        return IPAddressMatcher.getMatcherByAddress(InetAddress.getByName(address));
    }

    @Test
    public void patternsOfARule() throws Exception {
        IPAddressMatcher matcher = matcher("10.20.30.40");
        // Blank entries are skipped, and surrounding spaces are trimmed before comparing.
        assertTrue(matcher.matches(new String[] {" ", "192.168.1.1", " 10.20.30.40 "}));
        assertTrue(matcher.matches(new String[] {"10.20.*.*"}));
        assertTrue(matcher.matches(new String[] {"10.16.0.0/12"}));
        assertFalse(matcher.matches(new String[] {"10.32.0.0/12", "10.20.31.*", "10.20.30.41"}));
        // An empty pattern matches nothing.
        assertFalse(matcher.matches(new String[] {""}));
        assertTrue(matcher("2001:db8::5").matches(new String[] {"2001:db8::/32"}));
        // The IPv4 network does not match this IPv6 address.
        assertFalse(matcher("2001:db9::5").matches(new String[] {"2001:db8::/32", "10.0.0.0/8"}));
    }

    @Test
    public void rangesIncludeBothEnds() throws Exception {
        assertTrue(matcher("192.168.1.10").matchesIPRange("192.168.1.10", "192.168.1.20"));
        assertTrue(matcher("192.168.1.20").matchesIPRange("192.168.1.10", "192.168.1.20"));
        assertFalse(matcher("192.168.1.21").matchesIPRange("192.168.1.10", "192.168.1.20"));
        assertTrue(matcher("192.168.2.1").matchesIPRange("192.168.1.250", "192.168.3.0"));
        assertFalse(matcher("::1").matchesIPRange("0.0.0.0", "255.255.255.255"));
        // A bound that is not an address gives false instead of an exception.
        assertFalse(matcher("10.0.0.1").matchesIPRange("not an address", "10.0.0.9"));
    }
}
