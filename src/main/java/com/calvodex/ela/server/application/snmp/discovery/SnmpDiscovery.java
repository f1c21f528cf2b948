/*
 * Runs SNMP discovery through the native handler, with a fresh SnmpDiscoveryListener per call
 * collecting the devices. The range form resolves stored credential IDs, turns them into
 * Properties, scans FROM_ADDR to TO_ADDR and hands the devices to SnmpHandler. The list form scans
 * the given IPs and returns the raw device maps.
 */
package com.calvodex.ela.server.application.snmp.discovery;

import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ela.server.common.jni.snmp.SNMPNativeHandler;
import com.calvodex.itsf.common.settings.snmp.SnmpHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SnmpDiscovery implements com.calvodex.itsf.common.discovery.snmp.SnmpDiscovery {

    private static final Logger LOGGER = Logger.getLogger(SnmpDiscovery.class.getName());

    /**
     * Converts each JSON credential object, in order, into one Properties entry; an empty array
     * gives an empty list.
     */
    public static ArrayList<Properties> GetCredentialsList(JSONArray credentials) {
        ArrayList<Properties> userCredentials = new ArrayList<>();
        for (int i = 0; i < credentials.length(); i++) {
            userCredentials.add(JSONUtil.getProperties(credentials.getJSONObject(i)));
        }
        return userCredentials;
    }

    public JSONArray discover(JSONObject request) throws BaseStatusCode {
        try {
            // Each ID is turned into text and then parsed as a long, so JSON numbers and numeric
            // strings both work; any other value ends as status code 7683.
            List credIDs = request.getJSONArray("AUTHID_LIST").toList();
            JSONArray credentials = new JSONArray();
            for (Object authID : credIDs) {
                BaseCredential baseCredential = CredentialHandler.getCredential(Long.parseLong(String.valueOf(authID)));
                credentials.put(baseCredential.credentialObject(false));
            }
            // A missing key gives an empty string, which is passed to the native scan as is.
            String from = request.optString("FROM_ADDR");
            String to = request.optString("TO_ADDR");
            ArrayList<Properties> credentialArray = GetCredentialsList(credentials);
            SnmpDiscoveryListener snmpDiscoveryListener = new SnmpDiscoveryListener();
            if (SNMPNativeHandler.discover(from, to, credentialArray, snmpDiscoveryListener)) {
                return SnmpHandler.processDiscoveredIps(snmpDiscoveryListener.getDiscoveredDevices());
            }
        } catch (BaseStatusCode statusCode) {
            // Status codes, such as one raised during credential lookup, pass through unchanged
            // rather than becoming 7683.
            throw statusCode;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception occurred in fetchDevices: ", ex);
            throw BaseStatusCode.getBaseStatusCode(7683);
        }
        // Reached only when the native scan reports failure.
        return new JSONArray();
    }

    public ArrayList<Map<String, String>> discover(ArrayList<String> ipList) throws BaseStatusCode {
        SnmpDiscoveryListener snmpDiscoveryListener = new SnmpDiscoveryListener();
        // The native result is not checked here, so whatever the listener gathered is returned.
        SNMPNativeHandler.discover(ipList, snmpDiscoveryListener);
        return snmpDiscoveryListener.getDiscoveredDevices();
    }
}
