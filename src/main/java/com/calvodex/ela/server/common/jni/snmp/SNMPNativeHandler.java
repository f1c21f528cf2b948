package com.calvodex.ela.server.common.jni.snmp;

import com.calvodex.ela.server.application.snmp.discovery.SnmpDiscoveryListener;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SNMP device discovery through the product's native library. Each device that answers is passed
 * to the listener's addRow. Without the library nothing is discovered.
 */
public class SNMPNativeHandler {

    private static final Logger LOGGER = Logger.getLogger(SNMPNativeHandler.class.getName());

    private static boolean isLibLoaded = false;

    static {
        try {
            System.loadLibrary("SnmpDiscovery");
            isLibLoaded = true;
        } catch (Throwable exp) {
            LOGGER.log(Level.SEVERE, "Unable to load SNMP discovery library: {0}", exp.toString());
        }
    }

    private SNMPNativeHandler() {
    }

    private static native int discoverRange(String fromAddress, String toAddress, ArrayList<Properties> credentials, SnmpDiscoveryListener listener);

    private static native int discoverAddresses(ArrayList<String> addresses, SnmpDiscoveryListener listener);

    /**
     * Scans the address range with each credential; true when at least one device answered.
     */
    public static boolean discover(String fromAddress, String toAddress, ArrayList<Properties> credentials, SnmpDiscoveryListener listener) {
        return isLibLoaded && discoverRange(fromAddress, toAddress, credentials, listener) > 0;
    }

    /**
     * Queries the given addresses; true when at least one device answered.
     */
    public static boolean discover(ArrayList<String> addresses, SnmpDiscoveryListener listener) {
        return isLibLoaded && discoverAddresses(addresses, listener) > 0;
    }
}
