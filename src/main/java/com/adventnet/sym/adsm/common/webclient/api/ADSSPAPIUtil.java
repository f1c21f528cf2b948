/*
 * Builds JSON replies for the mobile API. Password properties are passed straight through to
 * SelfServiceUtil, and status entries are built one at a time and then gathered into an array.
 */
package com.adventnet.sym.adsm.common.webclient.api;

import com.calvodex.adssp.server.selfservice.SelfServiceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replies of the mobile app's API.
 */
public class ADSSPAPIUtil {

    public static JSONObject getPasswordProperties(String loginName, String domainName, long policyId, JSONObject requestObject) throws Exception {
        return SelfServiceUtil.getPasswordProperties(loginName, domainName, policyId, requestObject);
    }

    /** One status entry: message key, severity, status and the platform it concerns. */
    public static JSONObject getStatusObject(String message, String severity, String status, String platform) {
        JSONObject o = new JSONObject();
        // In org.json, put with a null value removes the key, so a null argument leaves that field
        // out of the entry.
        o.put("STATUS_MESSAGE", message);
        o.put("SEVERITY", severity);
        o.put("STATUS", status);
        o.put("PLATFORM", platform);
        return o;
    }

    /**
     * Entries keep the order of the arguments, and calling with no arguments gives an empty array.
     */
    public static JSONArray getStatusArray(JSONObject... statusObjects) {
        JSONArray a = new JSONArray();
        for (JSONObject o : statusObjects) {
            a.put(o);
        }
        return a;
    }
}
