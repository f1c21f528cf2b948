/*
 * Checks static helpers of InetAddressHandler: cutting a name down to its host part, recognising
 * this machine by several names, and telling address text from host names. The local-machine test
 * depends on this host resolving localhost and its own name.
 */
package com.calvodex.itsf.common.network.dns.inet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InetAddressHandlerTest {

    @Test
    public void hostPartOfANameButAnAddressUnchanged() {
        assertEquals("srv1", InetAddressHandler.getNameFromFQDN("srv1.corp.local"));
        assertEquals("srv1", InetAddressHandler.getNameFromFQDN("srv1"));
        assertEquals("10.1.2.3", InetAddressHandler.getNameFromFQDN("10.1.2.3"));
        assertEquals("fe80::1", InetAddressHandler.getNameFromFQDN("fe80::1"));
    }

    @Test
    public void thisMachineIsKnownByLoopbackItsNameAndItsShortName() {
        assertTrue(InetAddressHandler.isLocalMachine("127.0.0.1"));
        assertTrue(InetAddressHandler.isLocalMachine("localhost"));
        assertTrue(InetAddressHandler.isLocalMachine(InetAddressHandler.getHostName()));
        // The upper-cased device name still counts as local, so the name match ignores case.
        assertTrue(InetAddressHandler.isLocalMachine(InetAddressHandler.getLocalDeviceName().toUpperCase()));
        assertFalse(InetAddressHandler.isLocalMachine("192.0.2.10"));
        assertFalse(InetAddressHandler.verifyHostname(null, "localhost"));
    }

    @Test
    public void onlyAddressTextCountsAsAnAddress() {
        assertTrue(InetAddressHandler.isInetAddress("10.0.0.1"));
        assertTrue(InetAddressHandler.isValidInet4Address("10.0.0.1"));
        assertFalse(InetAddressHandler.isValidInet4Address("::1"));
        assertFalse(InetAddressHandler.isInetAddress("srv1.corp.local"));
        // A null argument yields null rather than an exception.
        assertNull(InetAddressHandler.getInetAddress(null));
    }
}
