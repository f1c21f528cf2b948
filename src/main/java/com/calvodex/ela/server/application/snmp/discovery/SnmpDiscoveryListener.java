/*
 * Collects the device rows reported during a discovery run into a list, which SnmpDiscovery reads
 * once the native call returns.
 */
package com.calvodex.ela.server.application.snmp.discovery;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

public class SnmpDiscoveryListener implements SnmpDiscoveryListenerInterface {

    private ArrayList<Map<String, String>> discoveredDevices = new ArrayList<>();

    @Override
    public ArrayList<Map<String, String>> getDiscoveredDevices() {
        return discoveredDevices;
    }

    public void addRow(Properties prop) {
        // Properties is a Hashtable, so the cast works, but its entries are stored unchecked as
        // Map<String, String>.
        discoveredDevices.add((Map) prop);
    }

    @Override
    public boolean isCompleted() {
        return false;
    }

    public ArrayList<String> getOUToTriggerFullSync() {
        return new ArrayList<>();
    }
}
