package com.adventnet.sym.adsm.common.server.sms;

import com.calvodex.adssp.server.sms.SMSHandler;

import org.json.JSONObject;

/**
 * Reading of SMS provider answers; kept by the self-service part's SMSHandler.
 */
public class SMSErrorHandler {

    public static JSONObject getServerResponse(String response, String smsType) {
        return SMSHandler.getServerResponse(response, smsType);
    }

    public static String getProviderName(String providerName, String accessParams) throws Exception {
        return SMSHandler.getProviderName(providerName, accessParams);
    }
}
