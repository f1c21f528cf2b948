/*
 * Adds a getter for the devices discovered so far to the native listener contract.
 */
package com.calvodex.ela.server.application.snmp.discovery;

import com.calvodex.ela.server.common.jni.listner.ELANativeListner;

import java.util.ArrayList;
import java.util.Map;

interface SnmpDiscoveryListenerInterface extends ELANativeListner {
    ArrayList<Map<String, String>> getDiscoveredDevices();
}
