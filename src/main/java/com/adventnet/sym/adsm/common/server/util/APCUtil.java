/*
 * Lets older callers use MFAUtil's JSON-based policy configuration through Hashtables. The two
 * private converters work in opposite directions and recurse into nested objects. toHashtable
 * drops null values, since Hashtable cannot hold them. The public methods convert their arguments,
 * call MFAUtil and convert the results back.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.domain.DomainHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Advanced policy configuration values in the older form (Hashtables); kept by MFAUtil.
 */
public class APCUtil {

    /**
     * Nested JSONObjects become nested Hashtables, while JSONArrays and other values are kept as
     * they are.
     */
    static Hashtable toHashtable(JSONObject json) {
        Hashtable h = new Hashtable();
        for (String key : json.keySet()) {
            Object v = json.opt(key);
            if (v instanceof JSONObject) {
                v = toHashtable((JSONObject) v);
            }
            // Both Java null and JSONObject.NULL are left out, so a key with a null value is
            // simply absent from the table.
            if (v != null && v != JSONObject.NULL) {
                h.put(key, v);
            }
        }
        return h;
    }

    static JSONObject toJSON(Map map) {
        JSONObject json = new JSONObject();
        for (Object e : map.entrySet()) {
            Map.Entry entry = (Map.Entry) e;
            Object v = entry.getValue();
            // Keys become text with String.valueOf, and nested Maps, Hashtables included, become
            // nested JSONObjects.
            json.put(String.valueOf(entry.getKey()), v instanceof Map ? toJSON((Map) v) : v);
        }
        return json;
    }

    /** The policy's domain as a JSON text with DOMAIN_NAME, DOMAIN_DNS_NAME and DOMAIN_FLAT_NAME. */
    public static String getDomainName(Long policyId) {
        JSONObject values = MFAUtil.getRequiredPCValues(policyId, new JSONArray().put("DOMAIN_NAME"), "PolicyConfiguration");
        String domain = values.optString("DOMAIN_NAME", null);
        // Properties start empty, so getProperty returns null when there is no domain or the
        // lookup fails.
        Properties names = new Properties();
        try {
            if (domain != null) {
                names = DomainHandler.getUnAuthenticatedDomainDetails(domain, "DOMAIN_NAME");
            }
        } catch (Exception e) {
            Logger.getLogger(APCUtil.class.getName()).log(Level.INFO, "Names of domain " + domain + " not read", e);
        }
        // org.json drops a key when it is put with a null value, so a policy without a domain
        // yields "{}" and a failed lookup yields only DOMAIN_NAME.
        return new JSONObject().put("DOMAIN_NAME", domain).put("DOMAIN_DNS_NAME", names.getProperty("DOMAIN_DNS_NAME")).put("DOMAIN_FLAT_NAME", names.getProperty("DOMAIN_FLAT_NAME")).toString();
    }

    public static Hashtable getRequiredPCValues(Long policyId, ArrayList columns, String tableName) {
        // The column list is wrapped in a JSONArray for MFAUtil, and null columns are dropped from
        // the result.
        return toHashtable(MFAUtil.getRequiredPCValues(policyId, new JSONArray(columns), tableName));
    }

    /** The policy's notification settings, by notification id. */
    public static Hashtable getPolNotVals(Long policyId, String[] notificationIds) {
        return toHashtable(MFAUtil.getPolNotVals(policyId, notificationIds));
    }

    public static void setPolNotVals(Long policyId, Hashtable values) {
        MFAUtil.setPolNotVals(policyId, toJSON(values));
    }
}
