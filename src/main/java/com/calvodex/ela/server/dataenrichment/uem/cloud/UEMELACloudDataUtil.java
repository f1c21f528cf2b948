/*
 * Supplies cloud-specific data for the UEM integration. It builds the bearer header from the OAuth
 * credential configured for the cloud log format and lists the selectable data centres as client
 * labels paired with server values.
 */
package com.calvodex.ela.server.dataenrichment.uem.cloud;

import com.calvodex.ads.fw.oauth.util.OAuthUtil;
import com.calvodex.ela.server.dataenrichment.uem.common.UEMELACommonDataUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;

import org.json.JSONArray;
import org.json.JSONObject;

public class UEMELACloudDataUtil extends UEMELACommonDataUtil {

    public String getAuthToken() throws Exception {
        Long authId = getAuthenticationID(LogFormats.UEM_CLOUD);
        // The credential id is looked up for the UEM_CLOUD format, and the OAuth token for that id
        // is prefixed with the Bearer scheme for an Authorization header.
        return "Bearer " + OAuthUtil.getTokenUsingCredentialId(authId).getAccessToken();
    }


    /**
     * Each entry pairs a client-side label key with the suffix-like server value stored for that
     * region. A new list is built on every call.
     */
    public static JSONArray getRegions (){
        return new JSONArray()
                .put(new JSONObject().put("CLIENT_VALUE", "ember.data_center.us").put("SERVER_VALUE", ".com"))
                .put(new JSONObject().put("CLIENT_VALUE", "ember.data_center.eu").put("SERVER_VALUE", ".eu"))
                .put(new JSONObject().put("CLIENT_VALUE", "ember.data_center.in").put("SERVER_VALUE", ".in"))
                .put(new JSONObject().put("CLIENT_VALUE", "ember.data_center.au").put("SERVER_VALUE", ".com.au"))
                .put(new JSONObject().put("CLIENT_VALUE", "ember.data_center.cn").put("SERVER_VALUE", ".cn"))
                .put(new JSONObject().put("CLIENT_VALUE", "ember.data_center.jp").put("SERVER_VALUE", ".jp"))
                .put(new JSONObject().put("CLIENT_VALUE", "ember.data_center.ca").put("SERVER_VALUE", ".ca"))
                .put(new JSONObject().put("CLIENT_VALUE", "ember.data_center.uk").put("SERVER_VALUE", ".uk"));
    }

}
