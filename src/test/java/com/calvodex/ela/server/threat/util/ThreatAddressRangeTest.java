/*
 * Tests IPtoCIDR.ipRange2cidr, which splits an inclusive range between two addresses into CIDR
 * block strings. It also tests ip2long and long2ip, and SubnetUtils, which gives each block's low
 * and high addresses as numbers. One test sums the block sizes for a range that crosses two /24
 * boundaries and checks that the blocks tile it exactly.
 */
package com.calvodex.ela.server.threat.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * Address ranges of threat feeds as the STIX and file imports store them: a range is cut into
 * CIDR blocks, each kept as its low and high address number.
 */
public class ThreatAddressRangeTest {

    @Test
    public void rangeIsCoveredByTheFewestBlocks() {
        // Last octets 1 to 6: 1 is odd, so it stands alone as a /32; 2-3 is an aligned /31; 4-7
        // would run past 6, so 4-5 is a /31; 6 is left as a /32, giving four blocks.
        ArrayList<String> blocks = IPtoCIDR.ipRange2cidr("10.0.0.1", "10.0.0.6");
        assertEquals(Arrays.asList("10.0.0.1/32", "10.0.0.2/31", "10.0.0.4/31", "10.0.0.6/32"), blocks);
        // With the addresses reversed the range is still found, here the whole /24 from .0 to .255
        // as a single block.
        assertEquals(Arrays.asList("192.168.0.0/24"), IPtoCIDR.ipRange2cidr("192.168.0.255", "192.168.0.0"));
    }

    @Test
    public void storedBlocksCoverExactlyTheRange() {
        long covered = 0;
        long low = Long.MAX_VALUE;
        long high = Long.MIN_VALUE;
        for (String cidr : IPtoCIDR.ipRange2cidr("172.16.3.250", "172.16.5.3")) {
            SubnetUtils subnet = new SubnetUtils(cidr);
            // Inclusive counting makes the low and high addresses the network and broadcast
            // addresses, so each block's full size is counted.
            subnet.setInclusiveHostCount(true);
            SubnetUtils.SubnetInfo info = subnet.getInfo();
            long first = info.asInteger(info.getLowAddress());
            long last = info.asInteger(info.getHighAddress());
            covered += last - first + 1;
            low = Math.min(low, first);
            high = Math.max(high, last);
        }
        assertEquals(IPtoCIDR.ip2long("172.16.3.250"), low);
        assertEquals(IPtoCIDR.ip2long("172.16.5.3"), high);
        // Together with the two end checks, the total can only match if the blocks neither overlap
        // nor leave a gap.
        assertEquals(high - low + 1, covered);
        assertEquals("172.16.5.3", IPtoCIDR.long2ip(high));
    }

    @Test
    public void hostRangeLeavesOutNetworkAndBroadcastUnlessInclusive() {
        // Without setInclusiveHostCount, the low and high addresses skip the network address (.0)
        // and the broadcast address (.255).
        SubnetUtils.SubnetInfo hosts = new SubnetUtils("10.1.2.77/24").getInfo();
        assertEquals("10.1.2.1", hosts.getLowAddress());
        assertEquals("10.1.2.254", hosts.getHighAddress());
        assertEquals("10.1.2.0", hosts.getNetworkAddress());
        assertEquals("10.1.2.255", hosts.getBroadcastAddress());

        // A /32 block's single address is both its low and its high address, even without
        // inclusive counting.
        SubnetUtils single = new SubnetUtils("8.8.8.8/32");
        assertEquals("8.8.8.8", single.getInfo().getLowAddress());
        assertEquals(single.toInteger("8.8.8.8"), single.getInfo().asInteger(single.getInfo().getHighAddress()));
    }

    @Test(expected = IllegalArgumentException.class)
    public void malformedAddressIsRefused() {
        // An octet above 255 must make ip2long throw IllegalArgumentException.
        IPtoCIDR.ip2long("10.0.0.256");
    }
}
